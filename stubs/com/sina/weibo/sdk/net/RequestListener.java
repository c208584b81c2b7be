/*
 * Stand-in for the Weibo SDK's RequestListener: the real SDK can't be had here. Receives the
 * answer of an open-API call such as UsersAPI.show.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
