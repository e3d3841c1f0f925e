package standin.engine;

import com.king.storemodule.billingutil.Purchase;
import com.king.storemodule.billingutil.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: com.king.store.GooglePlayIABv3Lib's natives, the store's results. */
@Implements(className = "com.king.store.GooglePlayIABv3Lib")
public class ShadowStoreGooglePlayIABv3Lib {
	@Implementation
	protected void onQuerySkuDetailsFinished(int resultCode, SkuDetails[] skuDetails) {
		Engine.record("GooglePlayIABv3Lib.onQuerySkuDetailsFinished", resultCode, skuDetails);
	}

	@Implementation
	protected void onQueryPurchasesFinished(int resultCode, Purchase[] purchases) {
		Engine.record("GooglePlayIABv3Lib.onQueryPurchasesFinished", resultCode, purchases);
	}

	@Implementation
	protected void onConsumeFinished(int resultCode, Purchase purchase) {
		Engine.record("GooglePlayIABv3Lib.onConsumeFinished", resultCode, purchase);
	}

	@Implementation
	protected void onPurchaseFinished(int resultCode, Purchase purchase) {
		Engine.record("GooglePlayIABv3Lib.onPurchaseFinished", resultCode, purchase);
	}

	@Implementation
	protected void onSetupFinished(int resultCode, int response) {
		Engine.record("GooglePlayIABv3Lib.onSetupFinished", resultCode, response);
	}

	@Implementation
	protected void onPurchasesUpdated() {
		Engine.record("GooglePlayIABv3Lib.onPurchasesUpdated");
	}
}
