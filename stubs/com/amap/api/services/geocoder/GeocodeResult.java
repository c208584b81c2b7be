/*
 * Stand-in for the AMap search SDK's GeocodeResult: the real SDK can't be had here. The places
 * found for a query; empty when none.
 */
package com.amap.api.services.geocoder;

import java.util.List;

public class GeocodeResult {

	private List<GeocodeAddress> addressList;

	GeocodeResult(List<GeocodeAddress> addressList) {
		this.addressList = addressList;
	}

	public List<GeocodeAddress> getGeocodeAddressList() {
		return addressList;
	}
}
