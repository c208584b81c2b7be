/*
 * Stand-in for the AMap search SDK's GeocodeQuery: the real SDK can't be had here. The address
 * text to place and the city it lies in.
 */
package com.amap.api.services.geocoder;

public class GeocodeQuery {

	String locationName;
	String city;

	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
		this.city = city;
	}
}
