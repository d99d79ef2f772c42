package core;

// 序数は MainActivity.refreshStatus の switch と対応する
public enum ItemStatus {
    WAITING,
    COMPRESSING,
    SAVING,
    DONE,
    FAILED,
    CANCELLED
}
