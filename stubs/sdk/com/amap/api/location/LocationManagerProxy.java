/*
 * Stand-in for the map SDK's location service (the SDK and its positioning can't be had): every
 * minTime ms it hands each listener the newest fix the platform's LocationManager knows, with
 * the address the platform's Geocoder gives for it, or null while there is no fix.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	private static LocationManagerProxy instance;

	private final LocationManager locationManager;
	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> updates = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy(Context context) {
		Context app = context.getApplicationContext();
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(app);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy(context);
		}
		return instance;
	}

	/** provider is the SDK's ("lbs"); minDistance is not used: every poll hands its fix. */
	public void requestLocationUpdates(String provider, final long minTime, float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable poll = new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(this, minTime);
				listener.onLocationChanged(currentLocation());
			}
		};
		updates.put(listener, poll);
		handler.post(poll);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable poll = updates.remove(listener);
		if (poll != null) {
			handler.removeCallbacks(poll);
		}
	}

	public void destory() {
		for (Runnable poll : updates.values()) {
			handler.removeCallbacks(poll);
		}
		updates.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private AMapLocation currentLocation() {
		Location best = null;
		for (String name : locationManager.getProviders(true)) {
			Location fix = locationManager.getLastKnownLocation(name);
			if (fix != null && (best == null || fix.getTime() > best.getTime())) {
				best = fix;
			}
		}
		if (best == null) {
			return null;
		}
		Address address = null;
		try {
			List<Address> found = geocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				address = found.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new AMapLocation(best, address);
	}
}
