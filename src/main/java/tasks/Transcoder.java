package tasks;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import core.AppState;
import core.ConvertEstimate;
import core.ConvertItem;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

// Re-encodes one video to its estimate in ByteBuffer mode; each track has its own extractor and codecs.
public final class Transcoder {
    public static final long TIMEOUT_US = 5000;
    public static final int PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    public static final int SEMI_PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    public final Context context;
    public final ConvertItem item;
    public final ConvertEstimate plan;
    public boolean cbr; // 固定ビットレートで符号化したか
    public MediaMuxer muxer;
    public int lastPercent = -1;

    public Transcoder(Context context, ConvertItem item) {
        this.context = context;
        this.item = item;
        this.plan = item.estimate;
    }

    public static void checkCancel() {
        if (AppState.cancelRequested) {
            throw new CancellationException();
        }
    }

    public final void run(File out) throws IOException {
        ArrayList<Track> tracks = new ArrayList<>();
        muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            tracks.add(videoTrack());
            MediaExtractor audio = plan.audioBitrate > 0 ? open("audio/") : null;
            if (audio != null) {
                Track t = new Track(audio);
                int rate = t.decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = t.decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                t.pcmBytesPerSecond = rate * channels * 2L;
                MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
                f.setInteger(MediaFormat.KEY_BIT_RATE, plan.audioBitrate);
                f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                t.start(MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC), f);
                tracks.add(t);
            }
            muxer.setOrientationHint(item.info.rotation);
            boolean running = true;
            while (running) {
                checkCancel();
                running = false;
                boolean ready = tracks.get(0).muxIndex < 0;
                for (Track t : tracks) {
                    if (!t.done) {
                        step(t);
                        running = true;
                    }
                    ready &= t.encoded != null;
                }
                // 全トラックの形式がそろうまで、エンコーダの出力は待たせる
                if (ready) {
                    for (Track t : tracks) {
                        t.muxIndex = muxer.addTrack(t.encoded);
                    }
                    muxer.start();
                }
            }
            muxer.stop();
        } finally {
            for (Track t : tracks) {
                t.release();
            }
            muxer.release();
        }
    }

    public final MediaExtractor open(String prefix) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(context, item.info.uri, null);
        for (int i = 0; i < ex.getTrackCount(); i++) {
            if (ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(prefix)) {
                ex.selectTrack(i);
                return ex;
            }
        }
        ex.release();
        return null;
    }

    // ハードウェアのエンコーダを優先する
    public final Track videoTrack() throws IOException {
        MediaExtractor ex = open("video/");
        if (ex == null) {
            throw new IOException("映像が見つかりません");
        }
        Track t = new Track(ex);
        String mime = plan.hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaCodecInfo chosen = null;
        for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (ci.isEncoder() && Arrays.asList(ci.getSupportedTypes()).contains(mime)
                && (chosen == null || !chosen.isHardwareAccelerated() && ci.isHardwareAccelerated())) {
                chosen = ci;
            }
        }
        if (chosen == null) {
            throw new IOException("この端末には " + mime + " のエンコーダがありません");
        }
        MediaCodecInfo.CodecCapabilities caps = chosen.getCapabilitiesForType(mime);
        int color = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        for (int c : caps.colorFormats) {
            color = c == PLANAR || c == SEMI_PLANAR ? c : color;
        }
        t.semiPlanar = color != PLANAR;
        MediaFormat f = MediaFormat.createVideoFormat(mime, plan.width, plan.height);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, color);
        f.setInteger(MediaFormat.KEY_BIT_RATE, plan.videoBitrate);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(plan.frameRate));
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        int mode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        cbr = caps.getEncoderCapabilities().isBitrateModeSupported(mode);
        if (cbr) {
            f.setInteger(MediaFormat.KEY_BITRATE_MODE, mode);
        }
        t.start(MediaCodec.createByCodecName(chosen.getName()), f);
        return t;
    }

    // 抽出 → デコーダ → エンコーダ → マルチプレクサを1段ずつ
    public final void step(Track t) {
        MediaCodec.BufferInfo info = t.info;
        int i = t.extracted ? -1 : t.decoder.dequeueInputBuffer(TIMEOUT_US);
        if (i >= 0) {
            int n = t.extractor.readSampleData(t.decoder.getInputBuffer(i), 0);
            t.extracted = n < 0;
            t.decoder.queueInputBuffer(i, 0, Math.max(n, 0), t.extracted ? 0 : t.extractor.getSampleTime(),
                t.extracted ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            t.extractor.advance();
        }
        if (t.held < 0 && !t.decodedAll) {
            int o = t.decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                t.decoded = t.decoder.getOutputFormat();
            } else if (o >= 0) {
                t.held = o;
                t.heldPos = info.offset;
                t.heldEnd = info.offset + info.size;
                t.heldTime = info.presentationTimeUs;
                t.heldEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
        // デコーダの出力は、エンコーダが受け取り終えるまで持つ
        i = t.held < 0 || t.heldPos == t.heldEnd && !t.heldEos ? -1 : t.encoder.dequeueInputBuffer(TIMEOUT_US);
        if (i >= 0) {
            ByteBuffer src = t.decoder.getOutputBuffer(t.held);
            ByteBuffer dst = t.encoder.getInputBuffer(i);
            int n = Math.min(dst.remaining(), t.heldEnd - t.heldPos);
            long time = t.heldTime;
            if (t.semiPlanar != null && n > 0) {
                n = scale(src, t.heldPos, t.decoded, dst, plan.width, plan.height, t.semiPlanar);
                t.heldPos = t.heldEnd;
            } else if (n > 0) {
                for (int k = 0; k < n; k++) {
                    dst.put(k, src.get(t.heldPos + k));
                }
                time = t.pcmBytes * 1_000_000L / t.pcmBytesPerSecond;
                t.pcmBytes += n;
                t.heldPos += n;
            }
            t.decodedAll = t.heldPos == t.heldEnd && t.heldEos;
            t.encoder.queueInputBuffer(i, 0, n, time, t.decodedAll ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }
        if (t.held >= 0 && t.heldPos == t.heldEnd && (i >= 0 || !t.heldEos)) {
            t.decoder.releaseOutputBuffer(t.held, false);
            t.held = -1;
        }
        int o = t.encoded != null && t.muxIndex < 0 ? -1 : t.encoder.dequeueOutputBuffer(info, TIMEOUT_US);
        if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            t.encoded = t.encoder.getOutputFormat();
        } else if (o >= 0) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                muxer.writeSampleData(t.muxIndex, t.encoder.getOutputBuffer(o), info);
                // 進捗は 1% ごとに知らせる
                float p = Math.min(1f, info.presentationTimeUs / 1000f / Math.max(item.info.duration, 1));
                if (t.semiPlanar != null && (int) (p * 100) != lastPercent) {
                    item.progress = p;
                    lastPercent = (int) (p * 100);
                    AppState.changed();
                }
            }
            t.encoder.releaseOutputBuffer(o, false);
            t.done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
    }

    // Nearest-neighbour scaling of one YUV 4:2:0 frame, laid out as the decoder's format says.
    public static int scale(ByteBuffer src, int offset, MediaFormat f, ByteBuffer dst, int w, int h, boolean dstSemi) {
        int sw = f.getInteger(MediaFormat.KEY_WIDTH);
        int sh = f.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = f.getInteger(MediaFormat.KEY_STRIDE, sw);
        int slice = f.getInteger(MediaFormat.KEY_SLICE_HEIGHT, sh);
        boolean srcSemi = f.getInteger(MediaFormat.KEY_COLOR_FORMAT, PLANAR) == SEMI_PLANAR;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst.put(y * w + x, src.get(offset + (y * sh / h) * stride + x * sw / w));
            }
        }
        int uv = offset + stride * slice;
        int cw = w / 2;
        int ch = h / 2;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int sy = y * sh / h;
                int sx = x * sw / w;
                int u = srcSemi ? uv + sy * stride + sx * 2 : uv + sy * (stride / 2) + sx;
                int v = srcSemi ? u + 1 : u + (stride / 2) * (slice / 2);
                dst.put(w * h + (dstSemi ? y * w + x * 2 : y * cw + x), src.get(u));
                dst.put(w * h + (dstSemi ? y * w + x * 2 + 1 : cw * ch + y * cw + x), src.get(v));
            }
        }
        return w * h + cw * ch * 2;
    }

    // 1トラック分の抽出器とコーデック
    public static final class Track {
        public final MediaExtractor extractor;
        public final MediaCodec decoder;
        public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        public MediaCodec encoder;
        public MediaFormat decoded;
        public MediaFormat encoded;
        public Boolean semiPlanar; // 映像だけ
        public int muxIndex = -1;
        public boolean extracted;
        public boolean decodedAll;
        public boolean done;
        public int held = -1; // 渡し終えていないデコーダの出力
        public int heldPos;
        public int heldEnd;
        public long heldTime;
        public boolean heldEos;
        public long pcmBytes;
        public long pcmBytesPerSecond;

        public Track(MediaExtractor extractor) throws IOException {
            this.extractor = extractor;
            decoded = extractor.getTrackFormat(extractor.getSampleTrackIndex());
            decoder = MediaCodec.createDecoderByType(decoded.getString(MediaFormat.KEY_MIME));
            decoder.configure(decoded, null, null, 0);
            decoder.start();
        }

        public final void start(MediaCodec codec, MediaFormat f) {
            encoder = codec;
            encoder.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        }

        public final void release() {
            for (MediaCodec c : new MediaCodec[] {decoder, encoder}) {
                if (c != null) {
                    try {
                        c.stop();
                    } catch (RuntimeException ignored) {
                    }
                    c.release();
                }
            }
            extractor.release();
        }
    }
}
