package standin.engine;

import com.king.kvast.VolumeController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: the VAST VolumeController's natives. */
@Implements(VolumeController.class)
public class ShadowVolumeController {
	@Implementation
	protected void onVolumeChanged(long instance, int percentage) {
		Engine.record("VolumeController.onVolumeChanged", instance, percentage);
	}

	@Implementation
	protected void onAudioRouteChanged(long instance, boolean inBuiltSpeaker) {
		Engine.record("VolumeController.onAudioRouteChanged", instance, inBuiltSpeaker);
	}
}
