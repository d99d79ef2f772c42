package core;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

// システムバーの分だけ内側に余白を取る（edge-to-edge）
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets bars = insets.getSystemWindowInsets();
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
