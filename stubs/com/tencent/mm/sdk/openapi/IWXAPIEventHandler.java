/*
 * Stand-in for the WeChat SDK's IWXAPIEventHandler: the real SDK can't be had here. Implemented
 * by the app's wxapi entry activities; IWXAPI.handleIntent calls it.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
