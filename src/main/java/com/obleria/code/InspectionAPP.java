/*
 * Keeps one Location in a static field, cleared in onCreate and then read or replaced through the
 * getter and setter.
 */
package com.obleria.code;

import android.app.Application;
import android.location.Location;

public class InspectionAPP extends Application {
	
	private static Location bestLocation =null;
    @Override
	public void onCreate() {
		super.onCreate();
		bestLocation = null;
	}

	public Location getGestLocation()
    {
		return bestLocation;
    }
	public void setBestLocation(Location l)
    {
		bestLocation = l;
    }
}
