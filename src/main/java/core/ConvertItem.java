package core;

// 一覧の1本。状態と結果はワーカーが書き、画面が読む
public final class ConvertItem {
    public final VideoInfo info;
    public volatile ItemStatus status = ItemStatus.WAITING;
    public volatile float progress; // 0..1
    public volatile ConvertEstimate estimate;
    public long outputSize;
    public boolean fixedBitrateUnsupported;
    public String error;

    public ConvertItem(VideoInfo info) {
        this.info = info;
    }
}
