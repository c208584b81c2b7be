/*
 * Stand-in for the AMap search SDK's GeocodeSearch: the real SDK can't be had here. It places
 * only the area names held in places.txt next to this class (lines "name,lat,lng"): the longest
 * name found in the query's address text, else the longest found in its city. Otherwise the
 * answer is rCode 0 with an empty list. The answer reaches the listener later, on the main looper.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationNameAsyn(GeocodeQuery query) {
		List<String[]> places = new ArrayList<String[]>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					GeocodeSearch.class.getResourceAsStream("places.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() != 0) {
					places.add(line.trim().split(","));
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		String[] place = find(places, query.locationName);
		if (place == null) {
			place = find(places, query.city);
		}
		final List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
		if (place != null) {
			list.add(new GeocodeAddress(new LatLonPoint(Double.parseDouble(place[1]),
					Double.parseDouble(place[2]))));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGeocodeSearched(new GeocodeResult(list), 0);
			}
		});
	}

	private String[] find(List<String[]> places, String text) {
		String[] found = null;
		if (text != null) {
			for (String[] place : places) {
				if (text.contains(place[0]) && (found == null || place[0].length() > found[0].length())) {
					found = place;
				}
			}
		}
		return found;
	}
}
