package common;

import core.AppState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// 13: 「中止」。ワーカーが次のバッファで止まる
public final class CancelClickListener implements Function0<Unit> {
    public final int which;

    public CancelClickListener(int which) {
        this.which = which;
    }

    @Override
    public final Unit invoke() {
        if (which == 13) {
            AppState.cancelRequested = true;
        }
        return Unit.INSTANCE;
    }
}
