package com.garbevia.bestring.app;

import android.app.Application;

import dagger.ObjectGraph;

/**
 * The application: holds the Dagger graph that the activities, services and tabs inject from.
 */
public class BestRingApp extends Application {

	private ObjectGraph mObjectGraph;

	@Override
	public void onCreate() {
		super.onCreate();
		// The graph is built here, so inject works only once the application has been created.
		mObjectGraph = ObjectGraph.create(new BestRingModule(this));
	}

	public void inject(Object object) {
		// Dagger injects only the types listed in BestRingModule's injects.
		mObjectGraph.inject(object);
	}
}
