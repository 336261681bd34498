/*
 * Serializable startup settings built from a string map: the video app package name, which
 * defaults to com.dalrotix.sav.pvs, and the legal mentions text. When the "mentions" entry is
 * missing or empty, initDefault reads the text from a bundled HTML asset through
 * DalrotixSavApplication.getContext(). That context is only set once the application's onCreate
 * has run.
 */
package com.dalrotix.sav.bean;

import com.dalrotix.sav.application.DalrotixSavApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Map;

public class InitParameters implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Package de l'application video (par defaut : com.dalrotix.sav.pvs)
	 */
	private String appVideoPackageName;
	/**
	 * mentions legales sur la video
	 */
	private String mentionsLegales;
	
	public InitParameters(){
		super();
	}
	
	public InitParameters(Map<String, String> maps){
		super();
		init(maps);
	}
	
	public void init(Map<String, String> maps){
		// The instanceof test already rejects null, so a null or non-String value gives the
		// default package.
		setAppVideoPackageName(maps.containsKey("appVideoPackageName") && maps.get("appVideoPackageName") != null && maps.get("appVideoPackageName") instanceof String ? maps.get("appVideoPackageName") : "com.dalrotix.sav.pvs");
		this.mentionsLegales = maps.containsKey("mentions") && maps.get("mentions") != null && maps.get("mentions") instanceof String ? maps.get("mentions") : "";
		if(this.mentionsLegales.isEmpty()){
			initDefault();
		}
	}
	
	// Charge les mentions legales depuis les assets
	public void initDefault(){
		StringBuilder buf = new StringBuilder();
		InputStream asset = null;
		try {
			asset = DalrotixSavApplication.getContext().getAssets().open("cgs_mon_bouton_dalrotix.htm");
			// readLine strips line breaks and the loop appends without them, so the asset's lines
			// end up joined into one string.
			BufferedReader in = new BufferedReader(new InputStreamReader(asset, "UTF-8"));
			String str;

			while ((str = in.readLine()) != null) {
				buf.append(str);
			}

			in.close();
		} catch (IOException e) {
			// On an I/O error, whatever was read before it, possibly nothing, becomes the mentions
			// text.
			e.printStackTrace();
		}
		this.mentionsLegales = buf.toString();
	}
	
	public String getMentionsLegales() {
		return mentionsLegales;
	}
	public void setMentionsLegales(String mentionsLegales) {
		this.mentionsLegales = mentionsLegales;
	}
	public String getAppVideoPackageName() {
		return appVideoPackageName;
	}
	public void setAppVideoPackageName(String appVideoPackageName) {
		this.appVideoPackageName = appVideoPackageName;
	}
}
