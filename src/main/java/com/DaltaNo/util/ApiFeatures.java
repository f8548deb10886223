package com.DaltaNo.util;

/**
 * Hands out the platform adapter of this device.
 */
public class ApiFeatures {
	private static ApiFeatures mThis = null;
	private final ApiPlatformAdapter mAdapter = new ApiPlatformAdapter();

	public static synchronized ApiFeatures getInstance() {
		if (mThis == null)
			mThis = new ApiFeatures();
		return mThis;
	}

	public ApiPlatformAdapter getApiPlatformAdapter() {
		return mAdapter;
	}
}
