/*
 * Stand-in for the Appodeal ad SDK, an ad service that is not rebuilt here: it has only the two
 * members that Vision calls, and shows no ad.
 */
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {

	public static void initialize(Activity activity, String appKey) {
	}

	public static boolean show(Activity activity, int adTypes) {
		return false;
	}
}
