/*
 * Holds a user's profile and login details and persists the current user in a private shared
 * preferences file. A User comes from one of three sources: explicit values, a JSON object holding
 * only profile fields, or loadCurrentUser. loadCurrentUser reads back what saveAsCurrentUser
 * stored. The JSON path leaves email, password and physical button unset, while the preference
 * path leaves the profile fields unset. Static helpers also clear the stored user and record
 * whether the physical button has been configured.
 */
package com.dalrotix.sav.bean;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalrotix.sav.R;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	/**
	 * Every preference read or write in this class uses this file, opened with mode 0, which is
	 * MODE_PRIVATE.
	 */
	private static final String PREFS_NAME = "ECI_BOUTON_DALROTIX";
	
    private String prenom;
    private String nom;
    private String dateNaissance;
    private String idSybel;
    private String lastPassword;
    private String lastEmail;
    private String telephoneBouton;
    private String bouton_physique;
    
    /**
     * The profile fields nom, prenom and dateNaissance stay null, and the physical button is
     * explicitly null.
     */
    public User(String idSybel, String lastEmail, String lastPassword, String telephoneBouton) {
        this.idSybel = idSybel;
        this.lastEmail = lastEmail;
        this.lastPassword = lastPassword;
        this.telephoneBouton = telephoneBouton;
        this.bouton_physique = null;
    }

    public User(String idSybel, String lastEmail, String lastPassword, String telephoneBouton, String bouton_physique) {
        this.idSybel = idSybel;
        this.lastEmail = lastEmail;
        this.lastPassword = lastPassword;
        this.telephoneBouton = telephoneBouton;
        this.bouton_physique = bouton_physique;
    }

    /**
     * Fields absent from the JSON path, namely lastEmail, lastPassword and bouton_physique, stay
     * null.
     */
    public User(JSONObject jsonUser) {
        initialisation(jsonUser);
    }

    private void initialisation(JSONObject jsonUser) {
        try {
            // A missing or non-string value becomes "", so a JSON-built user starts with "" rather
            // than null in these five fields.
            this.nom = jsonUser.has("nom") && jsonUser.get("nom") instanceof String ? (String) jsonUser.get("nom") : "";
            this.prenom = jsonUser.has("prenom") && jsonUser.get("prenom") instanceof String ? (String) jsonUser.get("prenom") : "";
            this.dateNaissance = jsonUser.has("dateNaissance") && jsonUser.get("dateNaissance") instanceof String ? (String) jsonUser.get("dateNaissance") : "";
            // The JSON key "id" is what fills idSybel.
            this.idSybel = jsonUser.has("id") && jsonUser.get("id") instanceof String ? (String) jsonUser.get("id") : "";
            this.telephoneBouton = jsonUser.has("telephoneBouton") && jsonUser.get("telephoneBouton") instanceof String ? (String) jsonUser.get("telephoneBouton") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to clear the current user.
     * @param activity
     */
    public static void clearCurrentUser(Activity activity) {
    	SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);	          
	    SharedPreferences.Editor editor = settings.edit();
	    // Writing null with putString removes the key just like remove() does. loadCurrentUser
	    // then returns null for idSybel and lastPassword, while email, button and telephone
	    // survive.
	    editor.putString("idSybel", null);
	    editor.remove("lastPassword");
	    // commit writes synchronously, blocking the calling thread until the change is stored; its
	    // boolean result is ignored.
	    editor.commit();		    
    }
    
    /**
     * Method to check if the bouton physique has already been configured for EC.
     * @param activity
     * @return
     */
    public static boolean getClientButtonAlreadyConfigured(Activity activity) {
    	SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
    	// The key name comes from a string resource, and the result is false when the flag was
    	// never written.
    	return settings.getBoolean(activity.getString(R.string.saved_id_bouton_physique_ec), false);
    }
    
    /**
     * Method to set if the bouton physique has already been configured for EC.
     * @param activity
     * @param alreadyConfigured
     */
    public static void setClientButtonAlreadyConfigured(Activity activity, boolean alreadyConfigured) {
    	SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean(activity.getString(R.string.saved_id_bouton_physique_ec), alreadyConfigured);
    	editor.commit();
    }
    
    /**
     * Method to save the current user in the shared preferences.
     * @param context
     * @param lastEmail
     * @param lastPassword
     * @param lastIdSybel
     * @param telephoneBouton
     * @param bouton_physique
     */
    public static void saveAsCurrentUser(Context context, String lastEmail, String lastPassword, String lastIdSybel, String telephoneBouton, String bouton_physique) {
    	
    	// Each value, null included, goes under its own key. The telephone number uses a
    	// resource-defined key, the same one loadCurrentUser reads.
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);	          
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("lastEmail", lastEmail);
	    editor.putString("lastPassword", lastPassword);
	    editor.putString("idSybel", lastIdSybel);
		editor.putString("bouton_physique", bouton_physique);
	    editor.putString(context.getString(R.string.saved_telephone_bouton), telephoneBouton);
	    // commit blocks until the write finishes, and its success result is not checked.
	    editor.commit();
    }
    
    /**
     * Method to load the current user from the shared preferences.
     * @param context
     * @return
     */
    public static User loadCurrentUser(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    // Each value defaults to null, so with nothing stored this still returns a User, just one
	    // whose getters return null.
	    String idSybel = settings.getString("idSybel", null);
	    String lastEmail = settings.getString("lastEmail", null);
	    String lastPassword = settings.getString("lastPassword", null);
		String bouton_physique = settings.getString("bouton_physique", null);
	    String telephoneBouton = settings.getString(context.getString(R.string.saved_telephone_bouton), null);
	    // nom, prenom and dateNaissance are not persisted, so they are null on the loaded user.
	    return new User(idSybel, lastEmail, lastPassword, telephoneBouton, bouton_physique);
    }
    
    public void setTelephoneBouton(String telephoneBouton) {
    	this.telephoneBouton = telephoneBouton;
    }

    public String getTelephoneBouton() {
        return telephoneBouton;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getNom() {
        return nom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setDateNaissance(String dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    /**
     * @return the idSybel
     */
    public String getIdSybel() {
        return idSybel;
    }

    /**
     * @param idSybel the idSybel to set
     */
    public void setIdSybel(String idSybel) {
        this.idSybel = idSybel;
    }
    
    /**
     * @return the lastPassword
     */
    public String getLastPassword() {
        return lastPassword;
    }

    /**
     * @param lastPassword the lastPassword to set
     */
    public void setLastPassword(String lastPassword) {
        this.lastPassword = lastPassword;
    }

    /**
     * @return the lastEmail
     */
    public String getLastEmail() {
        return lastEmail;
    }

    /**
     * @param lastEmail the lastEmail to set
     */
    public void setLastEmail(String lastEmail) {
        this.lastEmail = lastEmail;
    }

    @Override
    public String toString() {
        // Only the profile fields appear here; email, password and ids are left out.
        return "user : " + this.getNom() + ", " + this.getPrenom() + ", " +this.getDateNaissance();
    }
    
    public String getBoutonPhysique() {
		return bouton_physique;
	}

	public void setBoutonPhysique(String bouton_physique) {
		this.bouton_physique = bouton_physique;
	}
}
