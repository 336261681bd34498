/*
 * Callback a DownloadImageTask calls when a download attempt finishes.
 */
package com.dalrotix.sav.task;

public interface DownloadImageTaskListener {
	void onDownloadImageFinish();
}
