/*
 * Builds a VideoInfo at 30 fps with audio, runs Format.estimate on it with the given Settings, and
 * checks the resulting size, bitrate, size text and warning.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The one plan that the rows show and the worker encodes to.
public final class FormatTest {
    static ConvertEstimate plan(int w, int h, long bytes, long ms, Settings s) {
        VideoInfo v = new VideoInfo();
        v.width = w;
        v.height = h;
        v.size = bytes;
        v.duration = ms;
        v.frameRate = 30;
        v.hasAudio = true;
        return Format.estimate(v, s);
    }

    @Test
    public void capSetsTheShortSideAndKeepsAspectEven() {
        Settings s = new Settings();
        s.maxRes = 480;
        // The short side 1080 is capped to 480, and the long side becomes 1920*480/1080 = 853.3,
        // which is expected as the even 854.
        ConvertEstimate e = plan(1080, 1920, 50_000_000, 10_000, s);
        assertEquals(480 + "x" + 854, e.width + "x" + e.height);
        s.maxRes = 1080; // not below the short side
        assertEquals(1920, plan(1080, 1920, 50_000_000, 10_000, s).height);
        s.maxRes = 0; // 元のまま
        assertEquals(1080, plan(1080, 1920, 50_000_000, 10_000, s).width);
    }

    @Test
    public void qualityModeFollowsPixelsQualityAndCodec() {
        Settings s = new Settings();
        // 1280*720 px * 30 fps * 0.07 = 1,935,360 bits/s.
        int standard = plan(1280, 720, 50_000_000, 10_000, s).videoBitrate;
        assertEquals((int) (1280 * 720 * 30 * 0.07), standard);
        s.hevc = true;
        ConvertEstimate e = plan(1280, 720, 50_000_000, 10_000, s);
        assertEquals(standard * 0.7, e.videoBitrate, 1);
        // (1,354,752 video + 128,000 audio) bits/s * 10 s / 8 = 1,853,440 bytes.
        assertEquals((long) ((standard * 0.7 + 128_000) * 10 / 8), e.estimatedSize, 2);
    }

    @Test
    public void targetModesTakeAudioOutOfTheBudget() {
        Settings s = new Settings();
        s.mode = QualityMode.PERCENT;
        ConvertEstimate e = plan(1280, 720, 10_000_000, 10_000, s);
        // The default of half of 10,000,000 bytes over 10 s gives 4,000,000 bits/s, and taking out
        // 128,000 for audio leaves 3,872,000 for video.
        assertEquals(5_000_000 * 8 / 10 - 128_000, e.videoBitrate);
        assertEquals("5.0 MB（50%）", Format.formatSize(e.estimatedSize) + "（" + Format.ratio(e.estimatedSize, 10_000_000) + "）");
        assertNull(e.warning);
        s.mode = QualityMode.SIZE;
        s.targetMb = 3;
        s.audioKbps = 0;
        e = plan(1280, 720, 10_000_000, 10_000, s);
        // With the audio set to 0 kbps, the whole 3 MB budget goes to video.
        assertEquals(3 * Format.MB * 8 / 10, e.videoBitrate);
        assertEquals("3.0 MB", Format.formatSize(e.estimatedSize));
    }

    @Test
    public void warnsWhenNotSmallerOrTooLowForTheSize() {
        Settings s = new Settings();
        s.mode = QualityMode.SIZE;
        // Under the default target, the estimate is not smaller than the 10,000,000-byte source.
        assertEquals("元の動画より小さくなりません", plan(1280, 720, 10_000_000, 10_000, s).warning);
        s.targetMb = 1;
        s.maxRes = 0;
        // 1 MB spread over 600 s comes to only about 13 kbit/s, which is below the 128 kbps audio
        // alone.
        assertTrue(plan(3840, 2160, 900_000_000, 600_000, s).warning.startsWith("映像に回せるビットレートが低く"));
    }
}
