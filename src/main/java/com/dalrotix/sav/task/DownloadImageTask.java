/*
 * Background image downloader with two modes. Built with an ImageView, it fetches the single URL
 * passed to execute and sets the bitmap on the view in onPostExecute. Built with a LoadImageState,
 * it ignores that URL and downloads each pending state's own filename in turn. For each one it
 * stores the bitmap and a success or fail state and calls the listener, and callers may append
 * more states with addImageState while the loop runs. The list is the lock shared by the loop,
 * addImageState, the cleanup and onCancelled.
 */
package com.dalrotix.sav.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.dalrotix.sav.bean.LoadImageState;
import com.dalrotix.sav.log.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imgView;
    List<LoadImageState> imgStateList ;
    DownloadImageTaskListener listener;
    /**
     * True only from the start of doInBackground until the list has no pending entry or the task
     * ends; addImageState refuses entries outside that window.
     */
    boolean isRunning = false;
    
    public DownloadImageTask(ImageView imgView,DownloadImageTaskListener listener) {
        this.imgView = imgView;
        this.listener = listener;
    }
    
    public DownloadImageTask(LoadImageState imgState,DownloadImageTaskListener listener) {
        this.imgStateList = new ArrayList<LoadImageState>();
        synchronized (imgStateList) {
        	this.imgStateList.add(imgState);
        	this.listener = listener;
		}
    }

    /**
     * Returns false when the task is in single-image mode, cancelled, or not running (not started
     * yet or already drained), so the caller must start a new task for that image.
     */
    public boolean addImageState(LoadImageState imgState){
    	if (imgStateList != null){
	    	synchronized (imgStateList) {
	    		if (!this.isCancelled() && this.isRunning){
	    			imgStateList.add(imgState);
	    			return true;
	    		}
			}
    	}
    	return false;
    }
    
    // etats d'image : 0 = a telecharger, 1 = telechargee, 2 = echec, 3 = annulee
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        HttpURLConnection con = null;
        
        isRunning = true;
        if (imgStateList != null && imgStateList.size()>0){
	        // Each pass takes the first pending entry, and unless cancelled every attempt ends it
	        // in success or fail, so the loop advances.
	        while(!this.isCancelled() && this.hasImageToDownload()) {
	        	LoadImageState imgState = getNextImageStateToDownload();
	        	if (imgState!= null && imgState.getState() == LoadImageState.DOWNLOAD_PENDING){
		            try {
		            	URL url = new URL(imgState.getFilename() );
		            	con = (HttpURLConnection) url
		            	.openConnection();
		            	// Connecting times out after 5 s and reading after 30 s; either timeout
		            	// throws into the fail branch.
		            	con.setConnectTimeout( 5 * 1000 );
		            	con.setReadTimeout( 30 * 1000 );
		            	InputStream in = con.getInputStream();
		            	bitmap = BitmapFactory.decodeStream(in);
		            	synchronized (imgStateList) {
			            	// A cancel seen after the download leaves the entry pending and exits
			            	// the loop, so the block below marks it cancelled.
			            	if (this.isCancelled()){
			            		break;
			            	}
			            	if (bitmap !=null){
			            		if (imgState != null){
			            			imgState.setImage(bitmap);
			            			imgState.setState(LoadImageState.DOWNLOAD_SUCCESS);
			            		}
			            	}
			            	else {
				        		if (imgState != null){
			            			imgState.setState(LoadImageState.DOWNLOAD_FAIL);
				        		}
			            	}
			            	listener.onDownloadImageFinish();
			            }
		            } catch (Exception e) {
		            	Logger.e("DownloadImageTask", "[DownloadImageTask] " + e.getMessage());
		                e.printStackTrace();
		            	synchronized (imgStateList) {
		            		if (this.isCancelled()){
			            		break;
			            	}
		            		if (imgState != null){
		            			imgState.setState(LoadImageState.DOWNLOAD_FAIL);
		            		}
			        		listener.onDownloadImageFinish();
		            	}
		            }finally {
		            	if (con != null){
		            		con.disconnect();
		            		con = null;
		            	}
		            }
	        	}
	        } 
	        // On cancel, entries still pending are marked cancelled rather than left pending.
	        if (this.isCancelled()){
	        	Logger.v("DownloadImageTask", "["+this+"]" + "end cancel" + " (" + imgStateList.size() + ") ");
	        	synchronized (imgStateList) {
	            	for(LoadImageState imgState : imgStateList) {
	            		if (imgState.getState() == LoadImageState.DOWNLOAD_PENDING){
	            			imgState.setState(LoadImageState.DOWNLOAD_CANCEL);
	            		}
	        		}
				}
	        }
        }
        else{
			try {
				if (!this.isCancelled()){
					URL url = new URL(urldisplay);
					con = (HttpURLConnection) url
							.openConnection();
					con.setConnectTimeout( 5 * 1000 );
					con.setReadTimeout( 30 * 1000 );
					InputStream in = con.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
				Logger.e("DownloadImageTask", "[DownloadImageTask] " + e.getMessage());
				e.printStackTrace();
			}finally {
				if (con != null){
					con.disconnect();
					con = null;
				}
			}
        }
        return bitmap;
    }
    
    private boolean hasImageToDownload() {
    	//nettoyage de la liste des images deja traitees
		synchronized (imgStateList) {
			// Removes processed entries going backwards, so a removal does not shift indexes still
			// to be visited.
			for (int i = imgStateList.size()-1;i>=0;i--){
				LoadImageState imgState = imgStateList.get(i);
				if (imgState.getState() != LoadImageState.DOWNLOAD_PENDING){
					imgStateList.remove(i);
				}
			}
			for(LoadImageState imgState : imgStateList) {
				if (imgState.getState() == LoadImageState.DOWNLOAD_PENDING){
					return true;
				}
			}
			// Under the same lock as addImageState, so an image added from now on goes to a new task.
			isRunning = false;
			return false;
		}
	}
    
	private LoadImageState getNextImageStateToDownload() {
    	synchronized (imgStateList) {
    		for(LoadImageState imgState : imgStateList) {
    			if (imgState.getState() == LoadImageState.DOWNLOAD_PENDING){
    				return imgState;
    			}
    		}
		}
		return null;
	}

	protected void onPostExecute(Bitmap result) {
    	isRunning = false;
    	// In list mode, results were already delivered per image, so only single-image mode sets
    	// the view and notifies here.
    	if (imgStateList == null){
	    	if (result != null){
	    		if (imgView != null)
	    			imgView.setImageBitmap(result);
	    	}
	    	listener.onDownloadImageFinish();
    	}
    }

    protected void onCancelled() {
    	if (imgStateList == null){
    		isRunning = false;
    		super.onCancelled();
    		return;
    	}
    	// Clearing isRunning under the list lock keeps it ordered with the check in addImageState.
    	synchronized (imgStateList) {
        	isRunning = false;
        	super.onCancelled();
		}
    	
    }

	public void executeWithThreadPool(String filename) {
		// From Honeycomb on, the pool executor lets several of these tasks download in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,filename);
		}else{
			execute(filename);
		}
	}
	
    public boolean getIsRunning(){
    	return isRunning;
    }
}
