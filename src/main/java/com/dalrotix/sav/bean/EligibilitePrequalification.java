/*
 * A serializable tree node parsed from JSON. init reads a category id, competence, label, picture
 * URL and video URL from one object. It then recursively builds a child node for each element of
 * that object's "subcontent" array. Missing or mistyped fields fall back to 0 or "". The exception
 * is urlVideo, which becomes null when absent or empty, so a null check tells whether there is a
 * video. A JSONException stops parsing where it occurs and is only printed; fields already read
 * and children already added are kept.
 */
package com.dalrotix.sav.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EligibilitePrequalification implements Serializable{
	private static final long serialVersionUID = 478390532740958350L;
	/**
	 * préqualifs enfants
	 * Json : "subcontent"
	 */
	private ArrayList<EligibilitePrequalification> prequalifsChilds;
	/**
	 * Identifiant de la catégorie
	 * Json : "categorie"
	 */
	private int idCategorie;
	/**
	 * competence
	 * Json : "competence"
	 */
	private String competence;
	/**
	 * Label category
	 * Json : "label"
	 */
	private String label;
	
	/**
	 * url du pictograme
	 * Json : "urlpicto"
	 */
	private String urlPicto;	
	
	/**
	 * url de la video
	 * Json : "urlVideo"
	 */
	private String urlVideo;
	
	/**
	 * Creates the children list up front so a node has an empty list even without init.
	 */
	public EligibilitePrequalification(){
		super();
		prequalifsChilds = new ArrayList<EligibilitePrequalification>();
	}
	
	/**
	 * The list must exist before init, because init adds the parsed children to it.
	 */
	public EligibilitePrequalification(JSONObject jobPrequalifsChild){
		super();
		prequalifsChilds = new ArrayList<EligibilitePrequalification>();
		init(jobPrequalifsChild);
	}
	
	public void init(JSONObject jobPrequalifsChild){
		try {
			
			JSONArray jsChilds = null;
			
			// Only an Integer value counts. A number that org.json holds as Long or Double, or a
			// numeric string such as "3", gives 0.
			this.idCategorie = jobPrequalifsChild.has("categorie") && jobPrequalifsChild.get("categorie") instanceof Integer ? (Integer)jobPrequalifsChild.get("categorie") : 0;
			this.competence = jobPrequalifsChild.has("competence") && jobPrequalifsChild.get("competence") instanceof String ? (String)jobPrequalifsChild.get("competence") : "";
			
			// A missing key gives null, and an empty string is turned into null just below.
			this.urlVideo = jobPrequalifsChild.has("urlVideo") && jobPrequalifsChild.get("urlVideo") instanceof String ? (String)jobPrequalifsChild.get("urlVideo") : null;
			if(urlVideo != null && urlVideo.length() == 0)
				urlVideo = null;
			this.label = jobPrequalifsChild.has("label") && jobPrequalifsChild.get("label") instanceof String ? (String)jobPrequalifsChild.get("label") : "";
			this.urlPicto = jobPrequalifsChild.has("urlpicto") && jobPrequalifsChild.get("urlpicto") instanceof String ? (String)jobPrequalifsChild.get("urlpicto") : "";
			
			// A "subcontent" value that is an object rather than an array is ignored, leaving no
			// children.
			if(jobPrequalifsChild.has("subcontent") && jobPrequalifsChild.get("subcontent") instanceof JSONArray)
				jsChilds = (JSONArray)jobPrequalifsChild.get("subcontent");

			if(jsChilds != null){
				for (int i = 0; i < jsChilds.length(); i++) {
					// getJSONObject throws if an element is not an object, which ends this loop
					// and the rest of init through the catch. Children added before that element
					// stay. Recursion depth follows the nesting depth of subcontent.
					this.prequalifsChilds.add(new EligibilitePrequalification(jsChilds.getJSONObject(i)));
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getIdCategorie() {
		return idCategorie;
	}

	public void setIdCategorie(int idCategorie) {
		this.idCategorie = idCategorie;
	}

	public String getCompetence() {
		return competence;
	}

	public void setCompetence(String competence) {
		this.competence = competence;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrlPicto() {
		return urlPicto;
	}

	public void setUrlPicto(String urlPicto) {
		this.urlPicto = urlPicto;
	}
	
	public String getUrlVideo() {
		return urlVideo;
	}

	public void setUrlVideo(String urlVideo) {
		this.urlVideo = urlVideo;
	}

	public ArrayList<EligibilitePrequalification> getPrequalifsChilds() {
		return prequalifsChilds;
	}

	/**
	 * Replaces the children list with the caller's list, which getPrequalifsChilds then returns as
	 * is.
	 */
	public void setPrequalifs(ArrayList<EligibilitePrequalification> prequalifs) {
		this.prequalifsChilds = prequalifs;
	}
}
