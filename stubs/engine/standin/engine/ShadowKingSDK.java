/*
 * Under Robolectric these replace both callbacks; each only lands in Engine.
 */
package standin.engine;

import android.content.Intent;

import com.king.ksdk.KingSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: KingSDK's natives. */
@Implements(KingSDK.class)
public class ShadowKingSDK {
	@Implementation
	protected static void nativeOnActivityResult(int requestCode, int resultCode, Intent data) {
		Engine.record("KingSDK.nativeOnActivityResult", requestCode, resultCode, data);
	}

	@Implementation
	protected static void nativeOnNewIntent(Intent intent) {
		Engine.record("KingSDK.nativeOnNewIntent", intent);
	}
}
