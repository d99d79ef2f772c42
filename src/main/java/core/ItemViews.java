package core;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

// 一覧の1行の表示部品
public final class ItemViews {
    public final TextView title;
    public final TextView text;
    public final ProgressBar progress;
    public final Button button;

    public ItemViews(TextView title, TextView text, ProgressBar progress, Button button) {
        this.title = title;
        this.text = text;
        this.progress = progress;
        this.button = button;
    }
}
