package com.talranix.waibao;

public final class BuildConfig {
	/** Whether it is a Debug Version */
	public static final boolean DEBUG = true;
}
