/*
 * A cache of up to 25 image download states keyed by file name. keyList keeps insertion order so
 * the oldest entry can be evicted first. loadImgWithName returns the cached state, or on a miss or
 * a cancelled entry it starts a download and returns null. Downloads share one DownloadImageTask
 * while it accepts more states through addImageState; otherwise a fresh task is started.
 * cleanCache and cleanPendingImage cancel the current task, then drop every entry or only those
 * still pending.
 */
package com.dalrotix.sav.bean;

import com.dalrotix.sav.task.DownloadImageTask;
import com.dalrotix.sav.task.DownloadImageTaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {

	private Map<String, LoadImageState> imageCache = new HashMap<String, LoadImageState>();
	private DownloadImageTask imageTask;
	private List<String> keyList = new ArrayList<String>();
	
	public LoadImageState loadImgWithName(String filename, DownloadImageTaskListener listener){
		
		LoadImageState img = imageCache.get(filename);
		// A null return means no usable state yet. A state that is returned may still be pending
		// or may have failed.
		if(img == null || img.getState() == LoadImageState.DOWNLOAD_CANCEL){
			addImage(filename, listener);
			img = null;
		}
		return img;
	}
	
	private void addImage(String filename, DownloadImageTaskListener listener){

		LoadImageState img = new LoadImageState(filename);
		
		// Cache plein : on retire l'image la plus ancienne
		if(imageCache.size() >= 25){
			String olderKey = keyList.get(0);
			LoadImageState oldImg = imageCache.get(olderKey);
			oldImg.cancelDownload();
			oldImg.setImage(null);
			imageCache.remove(olderKey);
			keyList.remove(0);
		}
		
		if(imageTask == null){
			imageTask = new DownloadImageTask(img, listener);
			imageTask.executeWithThreadPool(filename);
		}else{
			// When the running task refuses the new state, a new task is started for this image
			// and replaces the stored reference.
			if(!imageTask.addImageState(img)){
				imageTask = new DownloadImageTask(img, listener);
				imageTask.executeWithThreadPool(filename);
			}
		}
		
		imageCache.put(filename, img);
		keyList.add(filename);
	}

	public void cleanCache(){

		if(imageTask != null)
			imageTask.cancel(true);
		
		// Removing map entries inside this loop is allowed because the loop walks keyList, not the
		// map.
		for (String key : keyList) {
			LoadImageState imgState = imageCache.get(key);
			imgState.setImage(null);
			imageCache.remove(key);
		}

		keyList.clear();
	}
	
	public void cleanPendingImage(){

		if(imageTask != null)
			imageTask.cancel(true);
		
		// The loop iterates the original list while removing from a copy, which avoids a
		// ConcurrentModificationException. The copy then becomes the new key order.
		List<String> keytmp = new ArrayList<String>();
		keytmp.addAll(keyList);
		for (String key : keyList) {
			LoadImageState img = imageCache.get(key);

			if(img.getState() == LoadImageState.DOWNLOAD_PENDING){
					img.setImage(null);
					imageCache.remove(key);
					keytmp.remove(key);
				}
		}
		keyList = keytmp;
	}
}
