/*
 * The README's start command: the host (Robolectric) launches the manifest's launcher activity
 * with the web service stand-in running, lets the splash's two seconds pass, prints the screens
 * it went through and saves the screen it reached as target/start-screen.png. See stubs/README.md.
 */
package com.dalrotix.sav.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.startServer();
		Host host = new Host();
		Activity splash = host.launch(Host.launcherIntent());
		System.out.println("Started: " + splash.getClass().getSimpleName());
		Activity reached = host.advance(Duration.ofSeconds(2));
		StringBuilder path = new StringBuilder();
		for (Activity screen : host.screens()) {
			path.append(path.length() == 0 ? "" : " > ").append(screen.getClass().getSimpleName());
		}
		System.out.println("Screens now open: " + path);
		System.out.println("Screen reached: " + reached.getClass().getSimpleName());
		File png = Host.drawPng(reached, new File("target/start-screen.png"));
		System.out.println("Saved: " + png.getPath());
	}
}
