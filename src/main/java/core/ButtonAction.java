package core;

import android.view.View;

import kotlin.jvm.functions.Function0;

// ボタンの押下を Function0 に渡す
public final class ButtonAction implements View.OnClickListener {
    public final Function0 action;

    public ButtonAction(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        action.invoke();
    }
}
