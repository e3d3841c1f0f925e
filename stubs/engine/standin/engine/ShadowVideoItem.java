package standin.engine;

import com.king.kvast.VideoItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: the VAST VideoItem's natives. */
@Implements(VideoItem.class)
public class ShadowVideoItem {
	@Implementation
	protected void onPrefetched(long instance) {
		Engine.record("VideoItem.onPrefetched", instance);
	}

	@Implementation
	protected void onPlay(long instance, long msec) {
		Engine.record("VideoItem.onPlay", instance, msec);
	}

	@Implementation
	protected void onPause(long instance, long msec) {
		Engine.record("VideoItem.onPause", instance, msec);
	}

	@Implementation
	protected void onStop(long instance, long msec, int reason) {
		Engine.record("VideoItem.onStop", instance, msec, reason);
	}

	@Implementation
	protected void onUpdate(long instance, long msec) {
		Engine.record("VideoItem.onUpdate", instance, msec);
	}

	@Implementation
	protected void onCompleted(long instance, long msec) {
		Engine.record("VideoItem.onCompleted", instance, msec);
	}

	@Implementation
	protected void onError(long instance) {
		Engine.record("VideoItem.onError", instance);
	}

	@Implementation
	protected void onBuffering(long instance, int percent) {
		Engine.record("VideoItem.onBuffering", instance, percent);
	}

	@Implementation
	protected void onBufferingComplete(long instance) {
		Engine.record("VideoItem.onBufferingComplete", instance);
	}

	@Implementation
	protected void onClick(long instance, int type) {
		Engine.record("VideoItem.onClick", instance, type);
	}
}
