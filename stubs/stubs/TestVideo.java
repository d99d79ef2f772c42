package stubs;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for what the media framework reports about a video (not the app's code): a file of the
 * given size in the picker's folder, its metadata and its tracks (30 fps H.264, 44.1 kHz stereo AAC)
 * for DeviceCodecs. A broken video's frames lack the start code, so decoding fails.
 */
public final class TestVideo {
    public static final int FPS = 30;
    public static final int SAMPLE_RATE = 44100;

    public static Uri add(Context ctx, String name, long bytes, int width, int height, int seconds, boolean audio,
                          boolean broken) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(new File(PickerProvider.folder(ctx), name), "rw")) {
            // The file holds only zeros. Its metadata and tracks come from the shadows registered
            // below, not from reading it.
            f.setLength(bytes);
        }
        Uri uri = PickerProvider.uri(name);
        DataSource ds = DataSource.toDataSource(ctx, uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + seconds * 1000);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "" + seconds * FPS);
        if (audio) {
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        byte[] frames = new byte[seconds * FPS * DeviceCodecs.VIDEO_INPUT];
        for (int i = 0; i < frames.length && !broken; i += DeviceCodecs.VIDEO_INPUT) {
            frames[i + 2] = 1; // 00 00 01 start code
        }
        ShadowMediaExtractor.addTrack(ds, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), frames);
        if (audio) {
            ShadowMediaExtractor.addTrack(ds, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2),
                new byte[seconds * SAMPLE_RATE / 1024 * DeviceCodecs.AAC_INPUT]);
        }
        return uri;
    }
}
