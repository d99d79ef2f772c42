package core;

import java.util.Locale;

// 容量の表示と、一覧の見積もり兼エンコード計画
public final class Format {
    // MB は 1000 * 1000 バイトで数える（targetMb も同じ）
    public static final long MB = 1_000_000L;
    // Bits per pixel per frame for 高画質, 標準, 小さく in H.264; HEVC needs about 7 割 of them,
    // and below MIN_BITS_PER_PIXEL the picture suffers badly.
    public static final double[] BITS_PER_PIXEL = {0.10, 0.07, 0.045};
    public static final double HEVC_FACTOR = 0.7;
    public static final double MIN_BITS_PER_PIXEL = 0.02;
    public static final int MIN_VIDEO_BITRATE = 100_000;

    public static String formatSize(long bytes) {
        if (bytes < 1000) {
            return bytes + " B";
        }
        if (bytes < MB) {
            return String.format(Locale.US, "%.0f KB", bytes / 1000.0);
        }
        if (bytes < 1000 * MB) {
            return String.format(Locale.US, "%.1f MB", bytes / (double) MB);
        }
        return String.format(Locale.US, "%.2f GB", bytes / (1000.0 * MB));
    }

    // 元に対する割合。元の容量が分からなければ空
    public static String ratio(long out, long original) {
        if (original <= 0) {
            return "";
        }
        return Math.round(out * 100.0 / original) + "%";
    }

    public static ConvertEstimate estimate(VideoInfo info, Settings s) {
        ConvertEstimate e = new ConvertEstimate();
        e.width = info.width;
        e.height = info.height;
        int shortSide = Math.min(info.width, info.height);
        if (s.maxRes > 0 && s.maxRes < shortSide) {
            // 短い辺を上限に、縦横比を保って偶数に
            int outShort = s.maxRes & ~1;
            int outLong = (int) Math.round(Math.max(info.width, info.height) * (double) s.maxRes / shortSide / 2) * 2;
            e.width = info.width <= info.height ? outShort : outLong;
            e.height = info.width <= info.height ? outLong : outShort;
        }
        e.hevc = s.hevc;
        e.frameRate = info.frameRate > 0 ? info.frameRate : 30f;
        e.audioBitrate = info.hasAudio ? s.audioKbps * 1000 : 0;
        double secs = Math.max(info.duration, 1) / 1000.0;
        double pixelsPerSec = (double) e.width * e.height * e.frameRate;
        long video;
        if (s.mode == QualityMode.QUALITY) {
            video = (long) (pixelsPerSec * BITS_PER_PIXEL[s.quality] * (s.hevc ? HEVC_FACTOR : 1));
        } else {
            // 目標の容量から音声の分を引いた残りが映像の分
            long target = s.mode == QualityMode.PERCENT ? info.size * s.percent / 100 : s.targetMb * MB;
            video = (long) (target * 8 / secs) - e.audioBitrate;
        }
        boolean starved = video < pixelsPerSec * MIN_BITS_PER_PIXEL;
        e.videoBitrate = (int) Math.min(Math.max(video, MIN_VIDEO_BITRATE), Integer.MAX_VALUE);
        e.estimatedSize = (long) (((long) e.videoBitrate + e.audioBitrate) * secs / 8);
        if (e.estimatedSize >= info.size) {
            e.warning = "元の動画より小さくなりません";
        } else if (starved) {
            e.warning = "映像に回せるビットレートが低く、画質がかなり落ちます。解像度を下げるか容量を増やしてください";
        }
        return e;
    }
}
