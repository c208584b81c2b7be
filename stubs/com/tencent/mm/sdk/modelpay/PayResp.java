/*
 * Stand-in for the WeChat Pay SDK's PayResp: the real SDK can't be had here. The stand-in always
 * answers a payment as not paid (errCode ERR_COMM).
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	public String extData;
}
