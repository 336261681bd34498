/*
 * Saves and reads one InitParameters object as a Java-serialized file in the app's private
 * storage, and keeps the last saved or read value in memory. Both methods take their Context from
 * MainActivity.me, so that field must be set before either is called. Reads hit the file only
 * while the cache is empty. A save replaces the cache, and a failed read leaves default parameters
 * cached, so the file is not read again in that process.
 */
package com.dalrotix.sav.provider;

import android.content.Context;

import com.dalrotix.sav.activity.MainActivity;
import com.dalrotix.sav.bean.InitParameters;
import com.dalrotix.sav.log.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * @brief Enregistre et lit un fichier InitParameters
 *
 */
public class InitParametersProvider {

	private final String INITPARAMETERS_FILE_NAME = "save_initparameters";
	/**
	 * Shared instance built lazily by getInstance. The constructor is public too, so other
	 * instances, each with its own cache, can exist.
	 */
	public static InitParametersProvider me = null;
	private InitParameters initParametersCache;
	
	public InitParametersProvider(){
	}
	
	public static InitParametersProvider getInstance(){
		if (me == null){
			me = new InitParametersProvider();
		}
		return me;
	}
	
	// **************************************************************
	// Initparameters
	// **************************************************************
	public boolean saveInitParameters (InitParameters initParameterToSave){
		
		boolean result=false;
		// A null argument is replaced by defaults, so it writes and caches default parameters.
		if (initParameterToSave==null){
			//then default parameters
			initParameterToSave= new InitParameters();
			initParameterToSave.initDefault();
		}
	    	
		// Sérialisation objet
		ObjectOutputStream objectOutputStream = null;
		Context context = MainActivity.me;
		
        try {
            // MODE_PRIVATE replaces any previous file content with this object.
            FileOutputStream fileOutputStream = context.openFileOutput( this.INITPARAMETERS_FILE_NAME, Context.MODE_PRIVATE  );
            objectOutputStream = new ObjectOutputStream( fileOutputStream );
            objectOutputStream.writeObject( initParameterToSave );
            objectOutputStream.flush();
            result = true;
        } 
        catch ( Exception e ) {
        	Logger.e("Dalrotix", "[InitParametersProviderImpl] ERROR lors de l'enregistrement dans le fichier ["+this.INITPARAMETERS_FILE_NAME+"] des parametres d'initialisations. erreur=["+e.toString()+"]" );
        }
        finally {
            try { if ( objectOutputStream != null ) objectOutputStream.close(); } catch ( IOException e ) {;}
            // This runs in finally, so the cache takes the passed object even when the write
            // failed and the method returns false.
            this.initParametersCache = initParameterToSave;
        }	
		return result;
	}
	
	/**
	 * Si le fichier ne peut etre lu, on renvoie les parametres d'initialisation par défaut
	 */
	public InitParameters getInitParameters (){
		
    	if (this.initParametersCache != null){
    		return this.initParametersCache;
    	}
		
		// Désérialisation objet
		ObjectInputStream objectInputStream = null;
		FileInputStream fileInputStream = null;
		Context context = MainActivity.me;
		
        try {
            fileInputStream = context.openFileInput( this.INITPARAMETERS_FILE_NAME );
            objectInputStream = new ObjectInputStream( fileInputStream );
            this.initParametersCache = (InitParameters) objectInputStream.readObject();
            
            // A stored null falls through to the defaults below instead of being returned.
            if (this.initParametersCache != null){
            	return this.initParametersCache;
            }
        } 
        catch ( Exception e ) {
        	Logger.w("Dalrotix", "[InitParametersProviderImpl] ERROR lors de la lecture dans le fichier ["+this.INITPARAMETERS_FILE_NAME+"] des parametres d'initialisations. erreur=["+e.toString()+"]" );
        	// on renvoie les parametres par défaut
        }
        finally {
        	try { if ( objectInputStream != null ) objectInputStream.close(); } catch ( IOException e ) {;}
        	try { if ( fileInputStream != null ) fileInputStream.close(); } catch ( IOException e ) {;}
        }
        
        // renvoie des parametres par defaut si problemes de recuperation du fichier
		this.initParametersCache= new InitParameters();
    	this.initParametersCache.initDefault();
        return this.initParametersCache;
	}	
	
	
}
