package app.media.pipeline;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/** Sample n at n * 40 ms, every sixth a sync sample (the shadow gives time 0, no flags). */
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
}
