package core;

// 圧縮設定。既定値は設定フォームの既定値と同じ
public final class Settings {
    public QualityMode mode = QualityMode.QUALITY;
    public int quality = 1; // 0 高画質, 1 標準, 2 小さく
    public int percent = 50;
    public int targetMb = 100;
    public int maxRes = 1080; // 短い辺の上限。0 は元のまま
    public boolean hevc;
    public int audioKbps = 128; // 0 は音声なし
}
