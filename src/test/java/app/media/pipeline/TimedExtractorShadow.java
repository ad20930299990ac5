package app.media.pipeline;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sample n (KEY_MAX_INPUT_SIZE bytes) at n * 40 ms, every sixth a sync sample; a seek in
 * previous-sync mode lands on one, any other on the sample at or before the time (the shadow gives
 * time 0, no flags and ignores seeks).
 */
@Implements(MediaExtractor.class)
public class TimedExtractorShadow extends ShadowMediaExtractor {
    int index;

    @Implementation
    protected boolean advance() {
        index++;
        return super.advance();
    }

    @Implementation
    protected long getSampleTime() {
        return index * 40000L;
    }

    @Implementation
    protected int getSampleFlags() {
        return index % 6 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        index = (int) (Math.max(timeUs, 0) / 40000);
        if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) index -= index % 6;
        int track = getSampleTrackIndex();
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        positions[track] = index * getTrackFormat(track).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
    }
}
