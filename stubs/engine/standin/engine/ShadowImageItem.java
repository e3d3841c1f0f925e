/*
 * Under Robolectric these replace ImageItem's seven callbacks, so each only lands in Engine's
 * record with its arguments.
 */
package standin.engine;

import com.king.kvast.ImageItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: the VAST ImageItem's natives. */
@Implements(ImageItem.class)
public class ShadowImageItem {
	@Implementation
	protected void onCompleted(long instance, long time) {
		Engine.record("ImageItem.onCompleted", instance, time);
	}

	@Implementation
	protected void onStop(long instance, long time, int reason) {
		Engine.record("ImageItem.onStop", instance, time, reason);
	}

	@Implementation
	protected void onPause(long instance, long time) {
		Engine.record("ImageItem.onPause", instance, time);
	}

	@Implementation
	protected void onPlay(long instance, long time) {
		Engine.record("ImageItem.onPlay", instance, time);
	}

	@Implementation
	protected void onPrefetched(long instance) {
		Engine.record("ImageItem.onPrefetched", instance);
	}

	@Implementation
	protected void onError(long instance) {
		Engine.record("ImageItem.onError", instance);
	}

	@Implementation
	protected void onClick(long instance, int action) {
		Engine.record("ImageItem.onClick", instance, action);
	}
}
