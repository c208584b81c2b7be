/*
 * Stand-in for the AMap search SDK's GeocodeAddress: the real SDK can't be had here. One place
 * found for a query.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {

	private LatLonPoint latLonPoint;

	GeocodeAddress(LatLonPoint latLonPoint) {
		this.latLonPoint = latLonPoint;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}
}
