package core;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

// 画面をまたいで残る状態。変換は画面が止まっても続く
public final class AppState {
    public static final ArrayList<ConvertItem> items = new ArrayList<>();
    public static final Settings settings = new Settings();
    public static volatile boolean busy;
    public static volatile boolean cancelRequested;
    public static volatile Function0 listener; // 表示中の画面だけが登録する

    // 変更を画面に知らせる
    public static void changed() {
        Function0 l = listener;
        if (l != null) {
            l.invoke();
        }
    }
}
