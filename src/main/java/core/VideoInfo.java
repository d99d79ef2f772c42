package core;

import android.net.Uri;

// 読み込んだ動画の情報
public final class VideoInfo {
    public Uri uri;
    public String name;
    public long size; // bytes
    public long duration; // ms
    public int width;
    public int height;
    public int rotation;
    public float frameRate; // 0 when unknown
    public boolean hasAudio;
}
