/*
 * Stand-in for an ad service's API: showing an interstitial ad does nothing here.
 */
package xavier.lib;

import android.app.Activity;

public class XavierAPI {
	public static void showInterstitial(Activity activity) {
	}
}
