/*
 * Stand-in for the AMap location SDK's LocationManagerProxy: the real SDK can't be had here. It
 * reports the fix that the Java system property "amap.location" gives, formatted
 * "lat,lng,province,city,district", and a failure (error code 1) when the property is not set.
 * The fix reaches the listener later, on the main looper.
 */
package com.amap.api.location;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {

	private Handler handler = new Handler(Looper.getMainLooper());

	public static LocationManagerProxy getInstance(Activity activity) {
		return new LocationManagerProxy();
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		String setting = System.getProperty("amap.location");
		final AMapLocation location;
		if (setting == null) {
			location = new AMapLocation(provider, null, new AMapLocException(1, "定位失败"));
		} else {
			String[] parts = setting.split(",");
			location = new AMapLocation(provider, parts[3], new AMapLocException(0, "success"));
			location.setLatitude(Double.parseDouble(parts[0]));
			location.setLongitude(Double.parseDouble(parts[1]));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLocationChanged(location);
			}
		});
	}

	/**
	 * The stand-in reads no GPS, so there is nothing to switch.
	 */
	public void setGpsEnable(boolean enable) {
	}

	public void removeUpdates(AMapLocationListener listener) {
		handler.removeCallbacksAndMessages(null);
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
