/*
 * Stand-in for the WeChat SDK's SendAuth (sign-in): the real SDK can't be had here, nor the
 * WeChat web API that turns the code into a profile. So the answer carries, besides the code and
 * the openid (BaseResp.openId) of the local account, that account's profile: nickname, sex
 * (1 male, 2 female, 0 unknown) and head image url.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String code;
		public String state;
		public String nickname;
		public int sex;
		public String headimgurl;
	}
}
