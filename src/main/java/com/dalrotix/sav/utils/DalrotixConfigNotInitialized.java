package com.dalrotix.sav.utils;

/**
 * Thrown when a setting is read before DalrotixConfig.init has loaded the settings file.
 */
public class DalrotixConfigNotInitialized extends Exception {

	/**
	 * This is a checked exception, so every caller of getPropString must catch or declare it.
	 */
	public DalrotixConfigNotInitialized() {
		super("DalrotixConfig.init must be called before reading a setting");
	}
}
