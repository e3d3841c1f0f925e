package com.king.storemodule.billingutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.function.Supplier;

/**
 * The host's part in the billing tests: binds the unpaid billing service stand-in, runs its buy
 * screen, and pays, which only a test can do, by signing a purchase with the test's own key pair.
 */
public class BillingHost {
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private static KeyPair sKeys;

	public static InAppBillingService bindStore() {
		InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
		store.putSku("inapp", "gold", "1.00 EUR", "Gold");
		store.putSku("subs", "vip", "5.00 EUR", "VIP");
		Intent intent = new Intent(BIND).setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(intent));
		return store;
	}

	public static String publicKey() throws Exception {
		if (sKeys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			sKeys = generator.generateKeyPair();
		}
		return Base64.encodeToString(sKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** The store's answer for a paid purchase of sku, signed with the test's key. */
	public static Intent paid(String sku, boolean goodSignature) throws Exception {
		publicKey();
		String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\",\"developerPayload\":\"p\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(sKeys.getPrivate());
		signer.update((goodSignature ? json : json + " ").getBytes(StandardCharsets.UTF_8));
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
	}

	/** Runs the store's buy screen that the game started, giving its result. */
	public static ShadowActivity.IntentForResult buyScreen(Activity game) {
		return shadowOf(game).getNextStartedActivityForResult();
	}

	public static Activity runBuyScreen(ShadowActivity.IntentForResult started) {
		return Robolectric.buildActivity(InAppBillingService.BuyActivity.class, started.intent).setup().get();
	}

	/** Idles the main thread until the condition holds (billing work runs on worker threads). */
	public static <T> T await(Supplier<T> condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
