/*
 * A serializable value object filled from a string map. init reads status, message, three integer
 * durations and a comma-separated colour list. A missing key keeps the field default: 5 for
 * duration, 500 for each display duration. An unparseable value restores that default. Status and
 * message become "" when absent, and the colour list gets the single entry "#ff0000" when no
 * colour is given.
 */
package com.dalrotix.sav.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class DringResult implements Serializable {
	/**
	 * Status de la ring
	 * Json : "status"
	 */
	private String status;
	/**
	 * Durée des icônes Drings
	 * Json : "duration"
	 */
	private int duration = 5;
	/**
	 * Tableau des couleurs du contour à afficher (une par défaut)
	 * Json : "color"
	 */
	private ArrayList<String> listColor = new ArrayList<String>();

	/**
	 * Message à afficher
	 * Json : "message"
	 */
	private String message;
	/**
	 * Durée de l'icône à afficher
	 * Json : "display_duration_off"
	 */
	private int displayDurationOff = 500;
	/**
	 * Read from "display_duration_on" and kept at 500 when that key is absent or unparseable.
	 */
	private int displayDurationOn = 500;
	
	private static final long serialVersionUID = 4374334920121830024L;

	public DringResult(){
	}

	public DringResult(Map<String, String> maps) {
		init(maps);
	}

	public void init(Map<String, String> maps) {

		// instanceof String is false for a null value, so a key mapped to null also yields "".
		status = maps.containsKey("status") && maps.get("status") instanceof String ? maps.get("status") : "";
		message = maps.containsKey("message") && maps.get("message") instanceof String ? maps.get("message") : "";
		
		if(maps.containsKey("duration") && maps.get("duration") instanceof String){

			try {
				// For example, "12" gives 12, while "12s" throws and falls back to 5. A missing
				// key leaves whatever the field already holds, which matters if init is called a
				// second time.
				duration = Integer.parseInt(maps.get("duration"));
			} catch (NumberFormatException e) {
				duration = 5;
			}
		}
		
		if(maps.containsKey("display_duration_on") && maps.get("display_duration_on") instanceof String){

			try {
				displayDurationOn = Integer.parseInt(maps.get("display_duration_on"));
			} catch (NumberFormatException e) {
				displayDurationOn = 500;
			}
		}
		
		if(maps.containsKey("display_duration_off") && maps.get("display_duration_off") instanceof String){

			try {
				displayDurationOff = Integer.parseInt(maps.get("display_duration_off"));
			} catch (NumberFormatException e) {
				displayDurationOff = 500;
			}
		}
		
		String color = maps.containsKey("color") && maps.get("color") instanceof String ? maps.get("color") : "";

		// The color variable is never null here, because the ternary above gives "" instead, so
		// the length test covers both a missing key and an empty value.
		if(color == null || color.length() == 0){
			listColor.add("#ff0000");
		}else{
			// split drops trailing empty strings, so "#fff,#000," yields two entries, and items
			// are not trimmed, so "#fff, #000" keeps a leading space. init appends to the existing
			// list rather than replacing it.
			String colors[] = color.split(",");
			for (String string : colors) {
				listColor.add(string);
			}
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public ArrayList<String> getListColor() {
		return listColor;
	}

	public void setListColor(ArrayList<String> listColor) {
		this.listColor = listColor;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getDisplayDurationOff() {
		return displayDurationOff;
	}

	public void setDisplayDurationOff(int displayDurationOff) {
		this.displayDurationOff = displayDurationOff;
	}

	public int getDisplayDurationOn() {
		return displayDurationOn;
	}

	public void setDisplayDurationOn(int displayDurationOn) {
		this.displayDurationOn = displayDurationOn;
	}
}
