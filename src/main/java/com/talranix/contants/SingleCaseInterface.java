/*
 * A lazily created singleton holding one boolean flag. getInstance is synchronized, but the getter
 * and setter of the flag are not.
 */
package com.talranix.contants;

/**
 * 全局标记：分享是否已成功发送
 */
public class SingleCaseInterface {
	private static SingleCaseInterface singleCaseInterface;
	/**
	 * False until setSendOK(true) is called, and it stays set until changed.
	 */
	private boolean sendOK;

	public static synchronized SingleCaseInterface getInstance() {
		if (singleCaseInterface == null) {
			singleCaseInterface = new SingleCaseInterface();
		}
		return singleCaseInterface;
	}

	public boolean isSendOK() {
		return sendOK;
	}

	public void setSendOK(boolean sendOK) {
		this.sendOK = sendOK;
	}
}
