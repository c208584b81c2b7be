/*
 * Stand-in for the Weibo SDK's IWeiboHandler: the real SDK can't be had here. The sharing
 * activity implements Response to receive the answer from IWeiboShareAPI.handleWeiboResponse.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse baseResponse);
	}
}
