/* Stand-in for the second ad network's set-up; the ad service is not rebuilt here. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

	public static void init(Context context, String appId, boolean returnAds) {
	}
}
