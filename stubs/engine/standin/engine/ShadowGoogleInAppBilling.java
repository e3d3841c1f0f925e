/*
 * Under Robolectric these replace the four callbacks, so each call only lands in Engine's record.
 */
package standin.engine;

import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: GoogleInAppBilling's natives, the billing service's answers. */
@Implements(className = "com.king.googleiab.GoogleInAppBilling")
public class ShadowGoogleInAppBilling {
	@Implementation
	protected static void onGetSkuDetails(Exception error, Bundle bundle, long ref) {
		Engine.record("GoogleInAppBilling.onGetSkuDetails", error, bundle, ref);
	}

	@Implementation
	protected static void onPurchaseResult(Exception error, int resultCode, Intent data) {
		Engine.record("GoogleInAppBilling.onPurchaseResult", error, resultCode, data);
	}

	@Implementation
	protected static void onGetPurchases(Exception error, Bundle bundle, long ref) {
		Engine.record("GoogleInAppBilling.onGetPurchases", error, bundle, ref);
	}

	@Implementation
	protected static void onConsumePurchase(Exception error, int response, long ref) {
		Engine.record("GoogleInAppBilling.onConsumePurchase", error, response, ref);
	}
}
