/*
 * Stand-in for the AMap location SDK's AMapLocation: the real SDK can't be had here. A fix with
 * its coordinates and city, or a failure told by getAMapException().getErrorCode() != 0.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private String city;
	private AMapLocException exception;

	AMapLocation(String provider, String city, AMapLocException exception) {
		super(provider);
		this.city = city;
		this.exception = exception;
	}

	public String getCity() {
		return city;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
