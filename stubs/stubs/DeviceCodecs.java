package stubs;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the phone's codecs (a device, not the app's code). Decoders turn each input into a
 * frame of the track's size or 1024 PCM samples; encoders write what their bitrate gives for that
 * input. Only the H.264 encoder offers CBR. install() goes before any MediaCodec use.
 */
public final class DeviceCodecs {
    public static final int VIDEO_INPUT = 4096; // one coded frame per decoder input
    public static final int AAC_INPUT = 256; // one AAC frame per decoder input
    public static final int MAX_FRAME = 1280 * 720 * 3 / 2;

    public static void install() {
        encoder("stub.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, "VBR,CBR");
        encoder("stub.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC, "VBR");
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(VIDEO_INPUT, MAX_FRAME, new Codec(false, true)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(AAC_INPUT, 8192, new Codec(false, false)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, new Codec(true, false)));
    }

    public static void encoder(String name, String mime, String bitrateModes) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        f.setString("feature-bitrate-modes", bitrateModes);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).setIsEncoder(true)
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(MAX_FRAME, 256 * 1024, new Codec(true, true)));
    }

    // One codec's work, set up from the format it was configured with.
    public static final class Codec implements ShadowMediaCodec.CodecConfig.Codec {
        public final boolean encoder;
        public final boolean video;
        public int outSize; // decoder: bytes per output
        public double bytesPerIn; // encoder: per frame (video) or per PCM byte (audio)
        public double owed; // fraction of a byte carried to the next output

        public Codec(boolean encoder, boolean video) {
            this.encoder = encoder;
            this.video = video;
        }

        @Override
        public void onConfigured(MediaFormat f, Surface surface, MediaCrypto crypto, int flags) {
            owed = 0;
            outSize = video ? f.getInteger(MediaFormat.KEY_WIDTH) * f.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2
                : 1024 * 2 * f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            double per = video ? f.getNumber(MediaFormat.KEY_FRAME_RATE, 30).doubleValue()
                : f.getInteger(MediaFormat.KEY_SAMPLE_RATE) * 2.0 * f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            bytesPerIn = f.getInteger(MediaFormat.KEY_BIT_RATE, 0) / 8.0 / per;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int n = in.remaining();
            int p = in.position();
            if (n == 0) {
                return; // end of stream
            }
            if (video && !encoder && (in.get(p) != 0 || in.get(p + 1) != 0 || in.get(p + 2) != 1)) {
                throw new IllegalStateException("malformed video frame");
            }
            if (video && encoder && n != outSize) {
                throw new IllegalStateException("frame of " + n + " bytes, " + outSize + " expected");
            }
            byte seed = in.get(p + n - 1);
            in.position(in.limit());
            double exact = (video ? 1 : n) * bytesPerIn + owed;
            int size = encoder ? (int) exact : outSize;
            owed = exact - (int) exact;
            for (int i = 0; i < size; i++) {
                out.put((byte) (seed + i));
            }
        }
    }
}
