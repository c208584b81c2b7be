/*
 * Stand-in for the AMap search SDK's RegeocodeResult: the real SDK can't be had here. The app
 * makes no reverse lookups; the type is only named by OnGeocodeSearchListener.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
