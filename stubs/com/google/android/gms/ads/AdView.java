/* Stand-in for the banner ad view; the ad service is not rebuilt here and no banner is shown. */
package com.google.android.gms.ads;

public class AdView {
}
