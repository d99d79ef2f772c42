package core;

import android.view.View;
import android.widget.AdapterView;

import com.example.moviecompress.MainActivity;

// スピナーの選択が変わったら設定を反映する
public final class SpinnerChangeListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public SpinnerChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.refreshModeVisibility();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
