/*
 * Stand-in for the map SDK's location listener (the SDK can't be had): a platform
 * LocationListener that is also handed the SDK's fixes, or null when there is no fix.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation aLocation);
}
