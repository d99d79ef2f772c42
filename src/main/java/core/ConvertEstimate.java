package core;

// 見積もり。一覧に出す値と、エンコーダに渡す値は同じ
public final class ConvertEstimate {
    public long estimatedSize;
    public int width;
    public int height;
    public float frameRate;
    public int videoBitrate; // bps
    public int audioBitrate; // bps, 0 = no audio track
    public boolean hevc;
    public String warning; // null when none
}
