/*
 * Keeps one lazily created instance whose properties come from the assets file that init loads;
 * until init has run, getPropString throws DalrotixConfigNotInitialized.
 */
package com.dalrotix.sav.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the build, read once from the properties file shipped in the assets.
 */
public class DalrotixConfig {

	public static final String CONFIG_FILE_NAME = "dalrotix.properties";
	private static DalrotixConfig instance = null;
	private Properties properties = null;

	public static DalrotixConfig getInstance() {
		if (instance == null) {
			instance = new DalrotixConfig();
		}
		return instance;
	}

	public void init(Context context) {
		Properties loaded = new Properties();
		try {
			InputStream in = context.getAssets().open(CONFIG_FILE_NAME);
			try {
				loaded.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		properties = loaded;
	}

	public String getPropString(String key) throws DalrotixConfigNotInitialized {
		if (properties == null) {
			throw new DalrotixConfigNotInitialized();
		}
		return properties.getProperty(key);
	}
}
