package com.belvenor.lbs;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
