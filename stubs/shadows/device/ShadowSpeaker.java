/*
 * Stand-in for the phone's speaker (AudioTrack, a device): Robolectric's own AudioTrack stand-in, which takes what is
 * written, plus the answer a phone gives to setStartThresholdInFrames: the start threshold it set.
 */
package device;

import android.media.AudioTrack;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    private volatile int startThresholdInFrames;

    @Implementation(minSdk = Build.VERSION_CODES.S)
    protected int native_setStartThresholdInFrames(int frames) {
        startThresholdInFrames = frames;
        return frames;
    }

    @Implementation(minSdk = Build.VERSION_CODES.S)
    protected int native_getStartThresholdInFrames() {
        return startThresholdInFrames;
    }
}
