/*
 * Stand-in for the WeChat SDK's BaseReq: the real SDK can't be had here. A request sent with
 * IWXAPI.sendReq; its transaction comes back in the answer.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
}
