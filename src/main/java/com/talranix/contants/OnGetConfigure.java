package com.talranix.contants;

import java.util.Map;

/**
 * MyApplication.getConfigure 的回调，都在主线程调用
 */
public interface OnGetConfigure {
	/** 配置数据（列表 "item"，每行 title、date、text） */
	void onGetConfigure(Map<String, Map<String, Object>> configure);

	/** 数据异常 */
	void onDataException();

	/** 网络异常 */
	void onNetworkExecption();
}
