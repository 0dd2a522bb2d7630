/*
 * Builds the shared forum manager, preferences, theme and selection holder once, when the process
 * starts.
 */
package com.appyet.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.data.ForumManager;

/** The app's shared state, reached by every screen through getApplicationContext(). */
public class ApplicationContext extends Application {
	public ForumManager forumManager;
	public Preferences preferences;
	public ThemeManager themeManager;
	public SelectionHolder selectionHolder;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs in Application.onCreate, so Fresco is ready before any screen loads an image with
		// it.
		Fresco.initialize(this);
		forumManager = new ForumManager(this);
		preferences = new Preferences(this);
		themeManager = new ThemeManager(this);
		selectionHolder = new SelectionHolder();
	}
}
