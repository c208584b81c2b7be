/*
 * Stand-in for the AMap location SDK's error holder: the real SDK can't be had here. Error code 0
 * means the fix is good.
 */
package com.amap.api.location;

public class AMapLocException extends Exception {

	private int errorCode;

	AMapLocException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
