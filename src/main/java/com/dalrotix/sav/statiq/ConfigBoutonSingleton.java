/*
 * Lazily created shared holder for a previous configuration (WEP flag, SSID, password) plus two
 * failure counters, read and written through plain getters and setters. Strings start empty and
 * counters at zero, and nothing here changes the counters by itself.
 */
package com.dalrotix.sav.statiq;

public class ConfigBoutonSingleton {

	private static ConfigBoutonSingleton _instance = null;
	
	private boolean isWEP = false;
	private String ssidConfig = "";
	private String passwordConfig = "";
	private int failedTriesConfig = 0;
	private int failedTriesThisConfig = 0;
	
	public static ConfigBoutonSingleton getInstance(){
		if(_instance == null)
			_instance = new ConfigBoutonSingleton();
		return _instance;
	}
	
	public boolean getIsWEP(){
		return isWEP;
	}
	
	public String getSSIDConfig(){
		return ssidConfig;
	}
	
	public String getPasswordConfig(){
		return passwordConfig;
	}
	
	public int getFailedTriesConfig(){
		return failedTriesConfig;
	}
	
	public void setFailedTriesConfig(int nbr){
		failedTriesConfig = nbr;
	}
	
	public int getFailedTriesThisConfig(){
		return failedTriesThisConfig;
	}
	
	public void setFailedTriesThisConfig(int failedTriesThisConfig){
		this.failedTriesThisConfig = failedTriesThisConfig;
	}
	
	public void setIsWEP(boolean bool){
		isWEP = bool;
	}
	
	/**
	 * Sets the WEP flag, SSID and password together, so the three describe one configuration.
	 */
	public void setPreviousConfig(boolean isWEP, String ssid, String password){
		this.isWEP = isWEP;
		ssidConfig = ssid;
		passwordConfig = password;
	}
	
}
