/*
 * Looks up the camera size lists by reflection, so this class loads even where Camera.Parameters
 * lacks those getters. Both public methods share one lookup, and any failure there gives null.
 */
package com.belvenor.lbs.camera;

import android.hardware.Camera;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 旧系统上 Camera.Parameters 可能没有这两个方法，此时返回 null
 */
public class SupportedSizesReflect {

	public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters p) {
		return getSupportedSizes(p, "getSupportedPictureSizes");
	}

	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters p) {
		return getSupportedSizes(p, "getSupportedPreviewSizes");
	}

	@SuppressWarnings("unchecked")
	private static List<Camera.Size> getSupportedSizes(Camera.Parameters p, String name) {
		try {
			// getMethod finds only public methods; a missing one throws NoSuchMethodException,
			// which is caught below.
			Method m = Camera.Parameters.class.getMethod(name);
			return (List<Camera.Size>) m.invoke(p);
		} catch (Exception e) {
			// Any exception ends here, including one thrown inside the invoked getter.
			return null;
		}
	}
}
