package core;

import android.widget.RadioGroup;

import com.example.moviecompress.MainActivity;

// モードのラジオが変わったら設定を反映する
public final class ModeCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final MainActivity activity;

    public ModeCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        activity.refreshModeVisibility();
    }
}
