/*
 * Keeps one process-wide location cache and serves it to callers, falling back to the AMap
 * location SDK when the cached address is empty. getLocationInfo either answers at once from
 * mBLocation or registers a listener on the "lbs" provider; the first non-null fix is copied into
 * mBLocation, reported to the latest callback, and the updates are removed. setLocationInfo fills
 * the same cache from outside, startLocation opens the map screen with a title, and
 * getLantitude2Address geocodes free text through the AMap REST service on a background task.
 */
package com.evterio.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.evterio.map.activity.GaodeMapActivity;
import com.evterio.map.entity.BLocation;
import com.evterio.net.manager.RequestTask;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GaodeMapInstance {
	
	private static GaodeMapInstance instance;
	/**
	 * Mutated in place and never replaced, so a reference handed to a callback reflects later
	 * updates.
	 */
	public BLocation mBLocation = new BLocation();
	public LocationCallBack mLocationCallBack;

	private GaodeMapInstance() {

	}

	/**
	 * Lazily created under a double-checked lock on the class, so concurrent first calls share one
	 * instance.
	 */
	public static GaodeMapInstance getInstance() {
		if (instance == null) {
			synchronized (GaodeMapInstance.class) {
				if (instance == null) {
					instance = new GaodeMapInstance();
				}
			}
		}
		return instance;
	}

	/**
	 * Copies field by field into the existing cache instead of keeping bLocation, so later changes
	 * to the caller's object do not reach the cache.
	 */
	public void setLocationInfo(BLocation bLocation) {
		this.mBLocation.lantitude = bLocation.lantitude;
		this.mBLocation.longitude = bLocation.longitude;
		this.mBLocation.addStrAll = bLocation.addStrAll;
		this.mBLocation.province = bLocation.province;
		this.mBLocation.city = bLocation.city;
		this.mBLocation.district = bLocation.district;
		this.mBLocation.street = bLocation.street;
		this.mBLocation.streetNumber = bLocation.streetNumber;
	}

	public void startLocation(Context context, String title) {
		Intent intent = new Intent(context, GaodeMapActivity.class);
		intent.putExtra("titleTxt", title);
		context.startActivity(intent);
	}

	public void getLocationInfo(Context context, LocationCallBack callBack) {
		mLocationCallBack = callBack;
		// A location request starts only when the cached address is null or empty; otherwise the
		// callback gets the cached value synchronously with isDone true.
		if (checkBLocation()) {
			// The listener exists only while a request is pending (stopLocation clears it), so a
			// second call during a pending request just swaps the callback, and only the newest
			// caller is notified.
			if (aMapLocationListener == null) {
				aMapLocationListener = new MyAMapLocationListener();
				mLocationManagerProxy = LocationManagerProxy.getInstance(context);
				// Updates come from the "lbs" provider with a 2000 ms minimum interval and a 10 m
				// minimum distance.
				mLocationManagerProxy.requestLocationUpdates("lbs",  2000, 10, aMapLocationListener);
			}
		} else {
			mLocationCallBack.result(true, mBLocation);
		}
	}

	public void getLantitude2Address(Context context, final String addrStr,
			final RequestTask.RequestListener requestListener) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				try {

					HttpGet httpGet = new HttpGet(
							"http://restapi.amap.com/v3/geocode/geo?key=YOUR_AMAP_KEY&s=rsv3&city=028&address="
									+ URLEncoder.encode(addrStr, HTTP.UTF_8));

					HttpResponse res = RequestTask.getHttpClient().execute(
							httpGet);

					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						String entity = EntityUtils.toString(res.getEntity());

						return new JSONObject(entity);
					}

				} catch (Exception e) {

					e.printStackTrace();
				}

				// Reached on a non-200 status or any network or parse exception, so onPostExecute
				// reports failure.
				return null;

			}

			@Override
			protected void onPostExecute(JSONObject result) {

				if (result != null) {

					try {

						JSONArray geocodes = result.getJSONArray("geocodes");
						
						// Only the first geocode match is passed on; an empty array, a missing
						// geocodes key or a JSON error each go to responseException with an empty
						// message.
						if(0==geocodes.length()) {
							
							requestListener.responseException("");
							
						} else {
							
							JSONObject trueAddress=geocodes.getJSONObject(0);
							
							requestListener.responseResult(trueAddress);
						}
						

					} catch (Exception e) {

						e.printStackTrace();
						
						requestListener.responseException("");
						
					}

				} else {
					
					requestListener.responseException("");
					
				}
			}

		}.execute();
	}

	private MyAMapLocationListener aMapLocationListener;
	private LocationManagerProxy mLocationManagerProxy;

	private class MyAMapLocationListener implements AMapLocationListener {

		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			if (aLocation != null) {
				
				mBLocation.lantitude = aLocation.getLatitude();
				mBLocation.longitude = aLocation.getLongitude();
				mBLocation.addStrAll = aLocation.getAddress();
				mBLocation.province = aLocation.getProvince();
				mBLocation.city = aLocation.getCity();
				mBLocation.district = aLocation.getDistrict();
				mBLocation.street = aLocation.getStreet();
				// streetNumber takes the ad code value.
				mBLocation.streetNumber = aLocation.getAdCode();
				
			 mLocationCallBack.result(true, mBLocation);
				// The proxy is destroyed and the listener cleared here, so a later call with an
				// empty address requests updates again.
				stopLocation();
				
			}else{
				 // A null fix reports failure but leaves the listener registered, so updates
				 // continue and a later fix can still succeed.
				 mLocationCallBack.result(false, mBLocation);
			}
		}

		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
	}

	private boolean checkBLocation() {
		// True when the cached address is null or empty, meaning a new fix is needed.
		return TextUtils.isEmpty(mBLocation.addStrAll);
	}

	private void stopLocation() {
		// The proxy reference is set only once getLocationInfo has made a request, so this does
		// nothing before the first request.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(aMapLocationListener);
			mLocationManagerProxy.destory();
			aMapLocationListener = null;
		}
	}

	public interface LocationCallBack {
		public void result(boolean isDone, BLocation bLocation);
	}

}
