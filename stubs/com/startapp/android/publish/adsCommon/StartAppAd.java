/* Stand-in for the second ad network's ads; the ad service is not rebuilt here, so no splash or ad is shown. */
package com.startapp.android.publish.adsCommon;

public class StartAppAd {

	public static void disableSplash() {
	}
}
