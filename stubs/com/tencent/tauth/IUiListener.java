/*
 * Stand-in for the QQ Connect SDK's IUiListener: the real SDK can't be had here. Receives the
 * results of sign-in, profile and share calls made through the stand-in Tencent and UserInfo.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
