/*
 * Tracks one image download: its URL, a state among the four DOWNLOAD_ constants, the task doing
 * the download and the resulting bitmap. A new instance starts as pending. cancelDownload stops
 * the task only while the state is pending, and ImageLoader treats a cancelled state as a cache
 * miss and downloads the image again.
 */
package com.dalrotix.sav.bean;

import android.graphics.Bitmap;

import com.dalrotix.sav.task.DownloadImageTask;

public class LoadImageState {

	/**
	 * PENDING is set at creation and CANCEL by cancelDownload; SUCCESS and FAIL are only set
	 * through setState.
	 */
	public static final int DOWNLOAD_PENDING = 0;
	public static final int DOWNLOAD_SUCCESS = 1;
	public static final int DOWNLOAD_FAIL = 2;
	public static final int DOWNLOAD_CANCEL = 3;
	
	/**
	 * external URL of the image.
	 */
	private String filename;
	/**
	 * status of the current download process of the image.
	 */
	private int state;
	/**
	 * the current downloadTask.
	 */
	private DownloadImageTask downloadtask;
	/**
	 * the image.
	 */
	private Bitmap image;

	public LoadImageState(String filename) {
		super();
		this.filename = filename;
		state = DOWNLOAD_PENDING;
	}
	
	public void cancelDownload(){
		
		if(downloadtask != null && state == DOWNLOAD_PENDING){
			downloadtask.cancel(true);
		}
		
		// Set even when nothing was running, so an image that already succeeded becomes cancelled
		// and ImageLoader will reload it.
		state = DOWNLOAD_CANCEL;
	}
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public DownloadImageTask getDownloadtask() {
		return downloadtask;
	}

	public void setDownloadtask(DownloadImageTask downloadtask) {
		this.downloadtask = downloadtask;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
