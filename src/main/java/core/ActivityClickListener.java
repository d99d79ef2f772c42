package core;

import android.content.Intent;

import com.example.moviecompress.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import tasks.CompressWorker;

// 0 選ぶ, 1 クリア, 2 開始, 3 変更通知（UI スレッドで描き直す）
public final class ActivityClickListener implements Function0<Unit>, Runnable {
    public final MainActivity activity;
    public final int which;

    public ActivityClickListener(MainActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public final Unit invoke() {
        switch (which) {
            case 0: {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("video/*");
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                activity.startActivityForResult(pick, MainActivity.REQ_PICK);
                break;
            }
            case 1:
                AppState.items.clear();
                activity.refreshList();
                break;
            case 2:
                if (AppState.busy || AppState.items.isEmpty()) {
                    break;
                }
                // 全部を待機中に戻して最初から
                for (ConvertItem item : AppState.items) {
                    item.status = ItemStatus.WAITING;
                    item.progress = 0f;
                    item.estimate = null;
                    item.outputSize = 0;
                    item.fixedBitrateUnsupported = false;
                    item.error = null;
                }
                AppState.cancelRequested = false;
                AppState.busy = true;
                activity.refreshStatus();
                new Thread(new CompressWorker(activity.getApplicationContext())).start();
                break;
            case 3:
                activity.runOnUiThread(this);
                break;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final void run() {
        activity.refreshStatus();
    }
}
