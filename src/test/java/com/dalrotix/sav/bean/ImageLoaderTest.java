/*
 * Walks ImageLoader through its cache against the local picto server. A first request returns null
 * and starts a download; later ones return the same state object once Host.settle has let the
 * download finish. A failed download stays cached as DOWNLOAD_FAIL, a 26th name drops the oldest
 * entry, and cleanCache empties it all.
 */
package com.dalrotix.sav.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalrotix.sav.AppTestBase;
import com.dalrotix.sav.host.Host;
import com.dalrotix.sav.server.SavServer;
import com.dalrotix.sav.task.DownloadImageTaskListener;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** ImageLoader's cache: download once, failures kept, the oldest of 25 dropped and fetched again, emptied and filled again. */
public class ImageLoaderTest extends AppTestBase {

	@Test
	public void cacheDownloadsOnceKeepsFailuresAndDropsTheOldest() throws Exception {
		String pictos = "http://127.0.0.1:" + SavServer.appPort() + "/picto/";
		// An AtomicInteger, because the anonymous listener can change an object the test holds but
		// not a local int.
		final AtomicInteger finished = new AtomicInteger();
		DownloadImageTaskListener listener = new DownloadImageTaskListener() {
			public void onDownloadImageFinish() {
				finished.incrementAndGet();
			}
		};
		ImageLoader loader = new ImageLoader();
		assertNull(loader.loadImgWithName(pictos + "tv_66x60.png", listener));
		assertNull(loader.loadImgWithName(pictos + "absent_66x60.png", listener));
		Host.settle();
		LoadImageState tv = loader.loadImgWithName(pictos + "tv_66x60.png", listener);
		assertEquals(LoadImageState.DOWNLOAD_SUCCESS, tv.getState());
		assertNotNull(tv.getImage());
		assertSame(tv, loader.loadImgWithName(pictos + "tv_66x60.png", listener));
		assertEquals(LoadImageState.DOWNLOAD_FAIL, loader.loadImgWithName(pictos + "absent_66x60.png", listener).getState());
		// At least the first two downloads reported their end to the listener.
		assertTrue(finished.get() >= 2);

		// tv, absent and these 23 make 25 entries, so tv is still cached just after.
		for (int i = 0; i < 23; i++) {
			loader.loadImgWithName(pictos + "autre" + i + "_66x60.png", listener);
		}
		Host.settle();
		assertSame(tv, loader.loadImgWithName(pictos + "tv_66x60.png", listener));
		// box is the 26th name. It evicts tv, the first one added, even though tv was read just
		// before, so age goes by insertion. tv's state turns to DOWNLOAD_CANCEL with its image
		// released, and asking for it again starts a new download.
		assertNull(loader.loadImgWithName(pictos + "box_66x60.png", listener));
		assertEquals(LoadImageState.DOWNLOAD_CANCEL, tv.getState());
		assertNull(tv.getImage());
		assertNull(loader.loadImgWithName(pictos + "tv_66x60.png", listener));
		Host.settle();
		assertEquals(LoadImageState.DOWNLOAD_SUCCESS, loader.loadImgWithName(pictos + "box_66x60.png", listener).getState());

		// After cleanCache even the recent box is downloaded again.
		loader.cleanCache();
		assertNull(loader.loadImgWithName(pictos + "box_66x60.png", listener));
		Host.settle();
		assertEquals(LoadImageState.DOWNLOAD_SUCCESS, loader.loadImgWithName(pictos + "box_66x60.png", listener).getState());
	}
}
