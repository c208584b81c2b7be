/*
 * Stand-in for the WeChat Pay SDK's PayReq: the real SDK can't be had here. A payment request;
 * extData comes back unchanged in the PayResp.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

	public String appId;
	public String extData;
}
