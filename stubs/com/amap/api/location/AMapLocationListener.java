/*
 * Stand-in for the AMap location SDK's AMapLocationListener: the real SDK can't be had here.
 * Receives the fix from LocationManagerProxy.requestLocationData.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
