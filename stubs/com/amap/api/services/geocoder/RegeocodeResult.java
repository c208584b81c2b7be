package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap search SDK's RegeocodeResult: the real SDK can't be had here. The app
 * makes no reverse lookups; the type is only named by OnGeocodeSearchListener.
 */
public class RegeocodeResult {
}
