package com.talranix.contants;

/**
 * ShowBuilderDialog 的按钮回调
 */
public interface OnClickListenerDialog {
	/** 确定 */
	void determine();

	/** 取消 */
	void cancel();
}
