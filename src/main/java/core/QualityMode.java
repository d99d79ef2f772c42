package core;

// 圧縮のしかた。序数は設定に保存される
public enum QualityMode {
    QUALITY,
    PERCENT,
    SIZE
}
