/*
 * Tracks whether the app has gone to the background and holds app-wide flags plus a static
 * Context. startActivityTransitionTimer arms a one-shot two-second timer, and
 * stopActivityTransitionTimer cancels it. wasInBackground therefore becomes true only if no stop
 * call arrives within that delay. When the timer fires, it also clears the call state in
 * PrequalificationActivity and resets exitApplication. The static context is stored in onCreate
 * and lets code without a Context reach app resources, as InitParameters does for assets.
 */
package com.dalrotix.sav.application;

import android.app.Application;
import android.content.Context;

import com.dalrotix.sav.activity.PrequalificationActivity;

import java.util.Timer;
import java.util.TimerTask;

public class DalrotixSavApplication extends Application {

    /**
     * Volatile because the timer task writes it on the Timer's own thread while other threads read
     * it.
     */
    public volatile boolean wasInBackground;
    public boolean videoCallFromDeeplink = false;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Volatile for the same reason: the timer task resets it off the main thread.
     */
    public volatile boolean exitApplication=false;
    /**
     * Static, so getContext returns null until onCreate has run.
     */
    private static Context context;

    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Force le chargement de la classe AsyncTask depuis le thread principal
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) { }

    }

    // Considere l'application en arriere-plan si aucune activite ne reprend avant le delai
    public void startActivityTransitionTimer() {
        // Each call creates a new Timer and overwrites both fields, so stopActivityTransitionTimer
        // cancels only the most recent pair.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasInBackground = true;
                PrequalificationActivity.clearCall();
                exitApplication = false;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();

        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        // Reset even when no timer was started, so a stop call marks the app as in the foreground.
        this.wasInBackground = false;
    }

    public boolean shouldExitApplication(){
        return this.exitApplication;
    }

    public void exitApplication(){
        this.exitApplication = true;
    }

    public static Context getContext(){
        return context;
    }
}
