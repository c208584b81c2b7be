/*
 * Stand-in for the QQ Connect SDK's HttpUtils: the real SDK can't be had here. Only the two
 * exception types that IRequestListener names are needed.
 */
package com.tencent.open.utils;

public class HttpUtils {

	public static class NetworkUnavailableException extends Exception {
		public NetworkUnavailableException(String message) {
			super(message);
		}
	}

	public static class HttpStatusException extends Exception {
		public HttpStatusException(String message) {
			super(message);
		}
	}
}
