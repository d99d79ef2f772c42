package core;

// 一覧の各項目の状態
public enum ItemStatus {
    WAITING,
    COMPRESSING,
    SAVING,
    DONE,
    FAILED,
    CANCELLED
}
