/*
 * Stand-in for the QQ Connect SDK's UiError: the real SDK can't be had here. Carries the message
 * that the app's listeners show.
 */
package com.tencent.tauth;

public class UiError {

	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
