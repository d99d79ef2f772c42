package core;

import android.text.Editable;
import android.text.TextWatcher;

import com.example.moviecompress.MainActivity;

// % と MB の入力が変わったら設定を反映する
public final class SizeTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public SizeTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        activity.refreshModeVisibility();
    }
}
