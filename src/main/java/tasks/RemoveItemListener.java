package tasks;

import com.example.moviecompress.MainActivity;

import core.AppState;
import core.ConvertItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// 2: 行の「×」。その1本を一覧から外す
public final class RemoveItemListener implements Function0<Unit> {
    public final ConvertItem item;
    public final MainActivity activity;
    public final int which;

    public RemoveItemListener(ConvertItem item, MainActivity activity, int which) {
        this.item = item;
        this.activity = activity;
        this.which = which;
    }

    @Override
    public final Unit invoke() {
        if (which == 2 && !AppState.busy) {
            AppState.items.remove(item);
            activity.refreshList();
        }
        return Unit.INSTANCE;
    }
}
