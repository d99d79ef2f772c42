/*
 * Builds a one-screen video compression UI in code, keeps the compression settings in the
 * "settings" SharedPreferences, and shows the shared AppState.items list with a status for each
 * item. onCreate builds the views and restores the form while applying is set, then attaches the
 * change listeners and calls refreshModeVisibility. That call copies the form into
 * AppState.settings, shows the input row for the chosen mode, saves, and redraws. onStart
 * registers stateListener as AppState.listener and rebuilds the rows, and onStop unregisters it.
 * Picked URIs are loaded on a background thread while picking keeps the controls disabled.
 * refreshList builds one row per item into itemViews, refreshStatus fills the rows and the summary
 * line, and updateControls sets which controls are enabled.
 */
package com.example.moviecompress;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import common.CancelClickListener;

import core.ActivityClickListener;
import core.AppState;
import core.ButtonAction;
import core.ConvertEstimate;
import core.ConvertItem;
import core.Format;
import core.InsetsListener;
import core.ItemStatus;
import core.ItemViews;
import core.ModeCheckListener;
import core.QualityMode;
import core.Settings;
import core.SizeTextWatcher;
import core.SpinnerChangeListener;

import tasks.ConvertTask;
import tasks.RemoveItemListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class MainActivity extends Activity {
    /**
     * Request code checked in onActivityResult; results carrying any other code are ignored there.
     */
    public static final int REQ_PICK = 1;

    /**
     * Indexed by the resSp position in applySettings, so the order must match resSp's entries; the
     * last entry ("元のまま", keep as is) maps to 0.
     */
    public static final int[] RES_VALUES = {1080, 720, 480, 0};
    /**
     * Indexed by the audioSp position in applySettings, in the same order as audioSp's entries;
     * "音声なし" (no audio) maps to 0.
     */
    public static final int[] AUDIO_KBPS = {128, 96, 64, 0};

    public LinearLayout listBox;
    public TextView statusText;
    public Button pickBtn;
    public Button clearBtn;
    public Button startBtn;
    public Button cancelBtn;
    public RadioGroup modeGroup;
    public RadioButton rQuality;
    public RadioButton rPercent;
    public RadioButton rSize;
    public LinearLayout qualityRow;
    public LinearLayout percentRow;
    public LinearLayout sizeRow;
    public Spinner qualitySp;
    public Spinner resSp;
    public Spinner codecSp;
    public Spinner audioSp;
    public EditText percentEt;
    public EditText sizeEt;

    /**
     * Set in onActivityResult before loading starts; updateControls reads it, and refreshStatus
     * also leaves statusText untouched while it is true.
     */
    public boolean picking; // 読み込み中はボタンを無効化
    public boolean applying; // 設定フォームの初期化中は設定の反映・保存をしない

    // 項目ごとの表示部品。refreshList で作り、refreshStatus で更新する。
    public final HashMap<ConvertItem, ItemViews> itemViews = new HashMap<>();

    // 表示中だけ AppState に登録する変更通知
    public final ActivityClickListener stateListener = new ActivityClickListener(this, 3);

    /**
     * Restores the saved values before any listener is attached, so restoring the form cannot
     * trigger a save of half-restored settings. The first real apply and save happens in the final
     * refreshModeVisibility call.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0F1115);
        root.setOnApplyWindowInsetsListener(new InsetsListener());

        ScrollView scroll = new ScrollView(this);
        // Stretches the content box to at least the viewport height when the content is shorter
        // than the screen.
        scroll.setFillViewport(true);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(16), dp(16), dp(32));
        // Full width with content height, so the ScrollView can scroll its single child once the
        // list and form outgrow the screen.
        scroll.addView(box, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        box.addView(label("動画圧縮", 22f, 0xFFE8EAED, true));
        TextView sub = label("端末のハードウェアで圧縮します。動画は端末の外に出ません（このアプリは通信できません）。",
            12f, 0xFF8A8F9A, false);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(4);
        subLp.bottomMargin = dp(14);
        sub.setLayoutParams(subLp);
        box.addView(sub);

        // 読み込み操作
        LinearLayout pickRow = new LinearLayout(this);
        pickRow.setOrientation(LinearLayout.HORIZONTAL);
        // Each action here differs only by the integer passed to ActivityClickListener;
        // stateListener is the same class with 3.
        pickBtn = button("動画を選ぶ", true, new ActivityClickListener(this, 0));
        clearBtn = button("一覧をクリア", false, new ActivityClickListener(this, 1));
        // Zero width with weight 1 gives the pick button all remaining space, while the clear
        // button keeps its natural width.
        pickRow.addView(pickBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearLp.leftMargin = dp(8);
        pickRow.addView(clearBtn, clearLp);
        box.addView(pickRow);

        // Empty here; refreshList fills it with one row per item whenever the activity starts or
        // the list is rebuilt.
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listLp.topMargin = dp(12);
        box.addView(listBox, listLp);

        // 設定
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF1A1D24);
        cardBg.setCornerRadius(dp(10));
        cardBg.setStroke(dp(1), 0xFF2B2F38);
        card.setBackground(cardBg);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));

        card.addView(label("圧縮のしかた", 12f, 0xFF8A8F9A, true));

        modeGroup = new RadioGroup(this);
        modeGroup.setOrientation(RadioGroup.VERTICAL);
        rQuality = radio("画質で選ぶ（おすすめ）");
        rPercent = radio("元の容量の ○% にする");
        rSize = radio("1本あたり ○MB にする");
        modeGroup.addView(rQuality);
        modeGroup.addView(rPercent);
        modeGroup.addView(rSize);
        card.addView(modeGroup);

        // Positions are saved as-is under "quality" and read back clamped to 0..2 in onCreate and
        // applySettings, so adding an entry means widening both clamps.
        qualitySp = spinner(CollectionsKt.listOf("高画質（大きめ）", "標準（おすすめ）", "小さく（画質は控えめ）"));
        qualityRow = labeled("画質", qualitySp);
        percentEt = new EditText(this);
        // Matches the fallback of 50 used by the preference default and by applySettings.
        percentEt.setText("50");
        percentEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        percentEt.setTextColor(0xFFE8EAED);
        percentEt.setTextSize(15f);
        // The 1–99 range in this label is enforced by applySettings, which clamps whatever the
        // user types.
        percentRow = labeled("元の何%にするか（1〜99）", percentEt);
        sizeEt = new EditText(this);
        // Matches the fallback of 100 in the preference default and in applySettings, which only
        // raises values below 1 and sets no upper limit.
        sizeEt.setText("100");
        sizeEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        sizeEt.setTextColor(0xFFE8EAED);
        sizeEt.setTextSize(15f);
        sizeRow = labeled("1本あたりの容量（MB）", sizeEt);
        card.addView(qualityRow);
        card.addView(percentRow);
        card.addView(sizeRow);

        // Order must match RES_VALUES: positions 0..3 map to 1080, 720, 480 and 0.
        resSp = spinner(CollectionsKt.listOf("1080p まで（おすすめ）", "720p まで", "480p まで", "元のまま"));
        card.addView(labeled("解像度の上限（短い辺の長さ。元より小さければそのまま）", resSp));

        // applySettings sets hevc only when position 1 is selected, so the H.265 entry must stay
        // second.
        codecSp = spinner(CollectionsKt.listOf("H.264（どこでも再生できる）",
            "H.265 / HEVC（約3割小さい。古い機器では再生できないことも）"));
        card.addView(labeled("動画の形式", codecSp));

        // Order must match AUDIO_KBPS: positions 0..3 map to 128, 96, 64 and 0.
        audioSp = spinner(CollectionsKt.listOf("AAC 128 kbps", "AAC 96 kbps", "AAC 64 kbps", "音声なし"));
        card.addView(labeled("音声", audioSp));

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = dp(12);
        box.addView(card, cardLp);

        // 実行
        LinearLayout runRow = new LinearLayout(this);
        runRow.setOrientation(LinearLayout.HORIZONTAL);
        startBtn = button("圧縮を開始", true, new ActivityClickListener(this, 2));
        // Unlike the other buttons, cancel uses CancelClickListener; updateControls enables it
        // only while AppState.busy is true.
        cancelBtn = button("中止", false, new CancelClickListener(13));
        runRow.addView(startBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelLp.leftMargin = dp(8);
        runRow.addView(cancelBtn, cancelLp);
        LinearLayout.LayoutParams runLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        runLp.topMargin = dp(16);
        box.addView(runRow, runLp);

        // Starts empty; when the list is empty, refreshStatus treats empty text as replaceable and
        // shows the pick prompt.
        statusText = label("", 13f, 0xFF8A8F9A, false);
        setTopMargin(this, statusText, 12);
        box.addView(statusText);

        TextView note = label("保存先: Movies/動画圧縮（ギャラリーに表示されます）\n"
            + "容量の指定は目安です。端末のエンコーダの都合で、1〜2割ほどずれることがあります。", 11f, 0xFF8A8F9A, false);
        setTopMargin(this, note, 12);
        box.addView(note);

        // 設定の復元（保存値に合わせてラジオの表示を切り替える）
        SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
        applying = true;
        // Mode is saved as QualityMode's ordinal, so this switch must follow the enum's order; any
        // other stored value falls back to the quality radio.
        switch (pref.getInt("mode", 0)) {
            case 1: rPercent.setChecked(true); break;
            case 2: rSize.setChecked(true); break;
            default: rQuality.setChecked(true); break;
        }
        // Clamping keeps a stale or out-of-range stored position inside the adapter; for example,
        // a stored 5 becomes 2.
        qualitySp.setSelection(RangesKt.coerceIn(pref.getInt("quality", 1), 0, 2));
        // Percent and size are restored as stored; range checks happen only when applySettings
        // reads the fields.
        percentEt.setText(String.valueOf(pref.getInt("percent", 50)));
        sizeEt.setText(String.valueOf(pref.getInt("targetMb", 100)));
        resSp.setSelection(RangesKt.coerceIn(pref.getInt("res", 0), 0, 3));
        codecSp.setSelection(RangesKt.coerceIn(pref.getInt("codec", 0), 0, 1));
        audioSp.setSelection(RangesKt.coerceIn(pref.getInt("audio", 0), 0, 3));
        // Cleared before the listeners below are attached, so later user changes reach
        // refreshModeVisibility.
        applying = false;

        modeGroup.setOnCheckedChangeListener(new ModeCheckListener(this));
        // A single listener instance is shared by all four spinners, and a single watcher is
        // shared by both number fields.
        SpinnerChangeListener spinListener = new SpinnerChangeListener(this);
        for (Spinner sp : CollectionsKt.listOf(qualitySp, resSp, codecSp, audioSp)) {
            sp.setOnItemSelectedListener(spinListener);
        }
        SizeTextWatcher sizeWatcher = new SizeTextWatcher(this);
        percentEt.addTextChangedListener(sizeWatcher);
        sizeEt.addTextChangedListener(sizeWatcher);

        // First pass with applying false: pushes the restored form into AppState.settings, shows
        // the matching row, saves, and runs refreshStatus. At this point itemViews is still empty,
        // so only the summary text is set.
        refreshModeVisibility();
    }

    // 見えているあいだだけ変更通知を受け取り、AppState.items の現状から一覧を描き直す。
    @Override
    public final void onStart() {
        super.onStart();
        // Replaces whatever listener was registered. The rebuild below picks up any item changes
        // made while this screen was not listening.
        AppState.listener = stateListener;
        refreshList();
    }

    @Override
    public final void onStop() {
        // Clears the field only if it still holds this instance's listener, so a listener another
        // object registered in the meantime stays in place.
        if (AppState.listener == stateListener) {
            AppState.listener = null;
        }
        super.onStop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker (any result other than RESULT_OK) or a missing intent leaves the list
        // unchanged.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // A multi-select result arrives as ClipData and a single pick through getData; when
        // ClipData is present, getData is not consulted.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else {
            Uri u = data.getData();
            if (u != null) {
                uris.add(u);
            }
        }
        // With nothing picked, picking stays false and the status text is left as it was.
        if (uris.isEmpty()) {
            return;
        }
        // Set before updateControls so that pick, clear and start are disabled at once, and so
        // refreshStatus keeps this loading message.
        picking = true;
        statusText.setText("動画を読み込み中…（" + uris.size() + "本）");
        updateControls();
        // 選んだ動画の読み込みは別スレッドで行う
        // Loading runs off the UI thread, and the application context is passed alongside the
        // activity.
        new Thread(new ConvertTask(uris, this, getApplicationContext(), 4)).start();
    }

    /**
     * Discards every row and the whole itemViews map, then builds fresh rows in AppState.items
     * order. Views of removed items therefore drop out. The refreshStatus call at the end fills
     * each new row's text.
     */
    public final void refreshList() {
        listBox.removeAllViews();
        itemViews.clear();
        for (int i = 0; i < AppState.items.size(); i++) {
            final ConvertItem item = AppState.items.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF1A1D24);
            bg.setCornerRadius(dp(10));
            bg.setStroke(dp(1), 0xFF2B2F38);
            row.setBackground(bg);
            row.setPadding(dp(14), dp(12), dp(14), dp(12));

            LinearLayout top = new LinearLayout(this);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            final TextView title = label(item.info.name, 14f, 0xFFE8EAED, true);
            // 一覧から外すボタン。変換中は refreshStatus で無効にする
            Button rm = button("×", false, new RemoveItemListener(item, this, 2));
            top.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Fixed 44×40 dp touch target, so the weighted title takes the rest of the row.
            top.addView(rm, new LinearLayout.LayoutParams(dp(44), dp(40)));
            row.addView(top);

            final TextView sub = label("", 12f, 0xFF8A8F9A, false);
            setTopMargin(this, sub, 4);
            row.addView(sub);

            // Horizontal style so setProgress draws a bar. A max of 1000 gives tenths of a
            // percent: progress 0.4567 becomes 456 on the bar and 45% in the text.
            final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            bar.getProgressDrawable().setTint(0xFF4F8CFF);
            // Hidden by default; refreshStatus shows it only for COMPRESSING and SAVING.
            bar.setVisibility(View.GONE);
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
            barLp.topMargin = dp(8);
            row.addView(bar, barLp);

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = dp(10);
            listBox.addView(row, rowLp);
            // Keyed by the ConvertItem, which is how refreshStatus finds this row's views; sub
            // becomes iv.text and rm becomes iv.button.
            itemViews.put(item, new ItemViews(title, sub, bar, rm));
        }
        refreshStatus();
    }

    // 各項目の進捗・結果の表示を現在の状態に合わせる。
    public final void refreshStatus() {
        for (int i = 0; i < AppState.items.size(); i++) {
            final ConvertItem item = AppState.items.get(i);
            // Items added since the last refreshList have no row yet and are skipped until the
            // list is rebuilt.
            ItemViews iv = itemViews.get(item);
            if (iv == null) {
                continue; // まだ行が作られていない項目
            }
            // 変換中は削除ボタンを押せなくする
            iv.button.setEnabled(!AppState.busy);
            iv.button.setAlpha(AppState.busy ? 0.3f : 1f);
            // Reset on every pass so that only the statuses that need the bar turn it back on.
            iv.progress.setVisibility(View.GONE);
            // Duration is treated as milliseconds: 3,725,000 gives 3725 s, shown as 1:02:05, while
            // 125,000 gives 2:05 with no hour part.
            long secs = item.info.duration / 1000;
            long hours = secs / 3600;
            long minutes = secs % 3600 / 60;
            long seconds = secs % 60;
            String dur = hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
            String size = Format.formatSize(item.info.size);
            String meta = item.info.width + "×" + item.info.height + " ・ " + dur + " ・ " + size;
            String line;
            int color;
            switch (item.status) {
                case COMPRESSING: // 圧縮中
                    iv.progress.setVisibility(View.VISIBLE);
                    // Bar and percentage both truncate the fraction, so the text never reads ahead
                    // of the bar.
                    iv.progress.setProgress((int) (item.progress * 1000));
                    int p = (int) (item.progress * 100);
                    Integer w = item.estimate != null ? Integer.valueOf(item.estimate.width) : null;
                    Integer h = item.estimate != null ? Integer.valueOf(item.estimate.height) : null;
                    line = "圧縮中 " + p + "%（" + w + "×" + h + "）";
                    color = 0xFF4F8CFF;
                    break;
                case SAVING: // 保存中
                    iv.progress.setVisibility(View.VISIBLE);
                    iv.progress.setProgress(1000);
                    line = "保存しています…";
                    color = 0xFF4F8CFF;
                    break;
                case DONE: // 完了
                    line = "完了 " + Format.formatSize(item.info.size) + " → " + Format.formatSize(item.outputSize)
                        + "（" + Format.ratio(item.outputSize, item.info.size) + "）";
                    // The fixed-bitrate note is added only when the current mode is PERCENT or
                    // SIZE, the two modes that aim at a size.
                    if (item.fixedBitrateUnsupported && AppState.settings.mode != QualityMode.QUALITY) {
                        line += "\nこの端末は固定ビットレートに未対応のため、目標より大きくなることがあります";
                    }
                    color = 0xFF3ECF8E;
                    break;
                case FAILED: // 失敗
                    line = "失敗: " + item.error;
                    color = 0xFFFF5C5C;
                    break;
                case CANCELLED: // 中止
                    line = "中止しました";
                    color = 0xFF8A8F9A;
                    break;
                case WAITING: // 待機中: 見積もりを出す
                    // Recomputed from the current AppState.settings on every refresh, so form
                    // changes routed through refreshModeVisibility update each waiting row's
                    // estimate and warning at once.
                    ConvertEstimate est = Format.estimate(item.info, AppState.settings);
                    StringBuilder sb = new StringBuilder(meta);
                    sb.append("\n→ 約 ").append(Format.formatSize(est.estimatedSize));
                    String rlabel = Format.ratio(est.estimatedSize, item.info.size);
                    // When ratio returns no text, the parentheses are left out and only the size
                    // is shown.
                    if (rlabel.length() > 0) {
                        sb.append("（").append(rlabel).append("）");
                    }
                    sb.append(" ・ ").append(est.width).append('×').append(est.height);
                    String warn = est.warning;
                    if (warn != null) {
                        sb.append("\n⚠ ").append(warn);
                        color = 0xFFE0C56D;
                    } else {
                        color = 0xFF8A8F9A;
                    }
                    line = sb.toString();
                    break;
                default:
                    // Not reached while the cases above cover every ItemStatus constant; adding a
                    // constant without a case makes this throw.
                    throw new NoWhenBranchMatchedException();
            }
            iv.text.setText(line);
            iv.text.setTextColor(color);
        }
        // Runs before the picking check below, so the buttons follow the current state even while
        // loading.
        updateControls();

        // 読み込み中はステータス表示を書き換えない
        if (picking) {
            return;
        }
        if (AppState.busy) {
            // Counts DONE and FAILED items, then adds one for the item in progress; with three
            // items and one finished, the text reads (2/3). Cancelled items are not counted.
            int done = 0;
            for (int i = 0; i < AppState.items.size(); i++) {
                ItemStatus s = AppState.items.get(i).status;
                if (s == ItemStatus.DONE || s == ItemStatus.FAILED) {
                    done++;
                }
            }
            statusText.setTextColor(0xFF4F8CFF);
            statusText.setText("圧縮中… (" + (done + 1) + "/" + AppState.items.size()
                + ")  画面を閉じても続きます");
            return;
        }
        // 変換していないときの文言
        statusText.setTextColor(0xFF8A8F9A);
        ArrayList<ConvertItem> doneItems = new ArrayList<>();
        for (ConvertItem item : AppState.items) {
            if (item.status == ItemStatus.DONE) {
                doneItems.add(item);
            }
        }
        if (AppState.items.isEmpty()) {
            // After the list is emptied, a leftover progress, selection or completion message is replaced,
            // while other messages such as errors are kept.
            if (statusText.getText() == null || statusText.getText().length() == 0
                || statusText.getText().toString().contains("圧縮中")
                || statusText.getText().toString().contains("選択中")
                || statusText.getText().toString().contains("完了")) {
                statusText.setText("動画を選んでください");
            }
        } else if (!doneItems.isEmpty() && doneItems.size() == AppState.items.size()) {
            // With every item done, the totals are sums: originals of 100 MB and 50 MB compressed
            // to 40 MB and 20 MB show as 150 MB → 60 MB, followed by the ratio of 60 to 150.
            long orig = 0;
            for (int i = 0; i < doneItems.size(); i++) {
                orig += doneItems.get(i).info.size;
            }
            long out = 0;
            for (int i = 0; i < doneItems.size(); i++) {
                out += doneItems.get(i).outputSize;
            }
            statusText.setTextColor(0xFF3ECF8E);
            statusText.setText("完了: " + doneItems.size() + "本  " + Format.formatSize(orig) + " → "
                + Format.formatSize(out) + "（" + Format.ratio(out, orig) + "）");
        } else {
            // 「動画として…」を含む表示はそのまま残す
            if (!statusText.getText().toString().contains("動画として")) {
                // Otherwise the text shows the selection count; with three items it starts
                // "3本を選択中".
                statusText.setText(AppState.items.size() + "本を選択中。設定を決めて「圧縮を開始」を押してください");
            }
        }
    }

    // ボタンと設定フォームの有効・無効を状態に合わせる。
    public final void updateControls() {
        boolean running = AppState.busy;
        boolean empty = AppState.items.isEmpty();
        // True only for a non-empty list in which every item is DONE; it switches the start label
        // to the re-run wording.
        boolean allDone = !empty;
        for (int i = 0; i < AppState.items.size(); i++) {
            if (AppState.items.get(i).status != ItemStatus.DONE) {
                allDone = false;
            }
        }
        pickBtn.setEnabled(!running && !picking);
        clearBtn.setEnabled(!running && !picking && !empty);
        startBtn.setEnabled(!running && !picking && !empty);
        startBtn.setText(allDone ? "設定を変えてもう一度圧縮" : "圧縮を開始");
        cancelBtn.setEnabled(running);
        // All form inputs, including each radio button, are disabled while a conversion runs.
        for (View v : CollectionsKt.listOf(modeGroup, qualitySp, resSp, codecSp, audioSp, percentEt, sizeEt,
            rQuality, rPercent, rSize)) {
            v.setEnabled(!running);
        }
        for (Button b : CollectionsKt.listOf(pickBtn, clearBtn, startBtn, cancelBtn)) {
            // Runs after every setEnabled call above, so alpha follows the new state: 1 when
            // enabled, 0.4 when disabled.
            b.setAlpha(b.isEnabled() ? 1f : 0.4f);
        }
    }

    // フォームの値を設定に反映し、モードに合う入力欄だけを出して保存する。
    public final void refreshModeVisibility() {
        // 初期化中は何もしない
        if (applying) {
            return;
        }
        // Must run first, so the row visibility and the saved values below use the form's current
        // contents.
        applySettings();
        QualityMode mode = AppState.settings.mode;
        qualityRow.setVisibility(mode == QualityMode.QUALITY ? View.VISIBLE : View.GONE);
        percentRow.setVisibility(mode == QualityMode.PERCENT ? View.VISIBLE : View.GONE);
        sizeRow.setVisibility(mode == QualityMode.SIZE ? View.VISIBLE : View.GONE);
        // Spinner positions are saved raw, while percent and targetMb come from the settings
        // already clamped by applySettings. Typing 150 therefore saves 99 even though the field
        // still shows 150.
        getSharedPreferences("settings", MODE_PRIVATE).edit()
            .putInt("mode", AppState.settings.mode.ordinal())
            .putInt("quality", qualitySp.getSelectedItemPosition())
            .putInt("percent", AppState.settings.percent)
            .putInt("targetMb", AppState.settings.targetMb)
            .putInt("res", resSp.getSelectedItemPosition())
            .putInt("codec", codecSp.getSelectedItemPosition())
            .putInt("audio", audioSp.getSelectedItemPosition())
            .apply();
        // 設定が変われば、一覧の見積もり（⚠ 表示など）も描き直す
        refreshStatus();
    }

    /**
     * Copies the form into the shared AppState.settings object, so every reader of that object
     * sees the change at once. Mode stays QUALITY unless rPercent or rSize is checked, which also
     * covers the case where no radio is checked.
     */
    public final void applySettings() {
        Settings s = AppState.settings;
        QualityMode mode = QualityMode.QUALITY;
        if (modeGroup.getCheckedRadioButtonId() == rPercent.getId()) {
            mode = QualityMode.PERCENT;
        } else if (modeGroup.getCheckedRadioButtonId() == rSize.getId()) {
            mode = QualityMode.SIZE;
        }
        s.mode = mode;
        s.quality = RangesKt.coerceIn(qualitySp.getSelectedItemPosition(), 0, 2);
        Integer p = StringsKt.toIntOrNull(percentEt.getText().toString());
        // Unparsable text falls back to 50 and the result is clamped: an empty field gives 50, "0"
        // gives 1, "150" gives 99, and a number too large for an int also gives 50.
        s.percent = RangesKt.coerceIn(p != null ? p : 50, 1, 99);
        Integer mb = StringsKt.toIntOrNull(sizeEt.getText().toString());
        // Non-numeric text gives 100, and values below 1 are raised to 1; for example, "0" gives
        // 1.
        int n = mb != null ? mb : 100;
        if (n < 1) {
            n = 1;
        }
        s.targetMb = n;
        // Clamped before indexing so a position outside 0..3, such as -1 when nothing is selected,
        // reads RES_VALUES[0] instead of going out of bounds.
        s.maxRes = RES_VALUES[RangesKt.coerceIn(resSp.getSelectedItemPosition(), 0, 3)];
        // Any position other than 1 leaves the codec at H.264.
        s.hevc = codecSp.getSelectedItemPosition() == 1;
        s.audioKbps = AUDIO_KBPS[RangesKt.coerceIn(audioSp.getSelectedItemPosition(), 0, 3)];
    }

    // --- UI補助 ---

    // 全幅・内容の高さで、上マージンだけを付ける
    public static void setTopMargin(MainActivity activity, TextView view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.dp(top);
        view.setLayoutParams(params);
    }

    public final TextView label(String t, float sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        if (bold) {
            v.setTypeface(v.getTypeface(), android.graphics.Typeface.BOLD);
        }
        // Extra line spacing of 1.15 applies to every label, including the multi-line status and
        // row texts.
        v.setLineSpacing(0f, 1.15f);
        return v;
    }

    public final RadioButton radio(String t) {
        RadioButton r = new RadioButton(this);
        r.setText(t);
        // Each radio gets its own generated id so the RadioGroup can track the checked one, and
        // applySettings compares ids against getCheckedRadioButtonId.
        r.setId(View.generateViewId());
        r.setTextColor(0xFFE8EAED);
        r.setTextSize(14f);
        return r;
    }

    public final Spinner spinner(List<String> items) {
        Spinner sp = new Spinner(this);
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, items);
        // The spinner uses the platform's simple item layout when closed and the dropdown item
        // layout when opened.
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
        return sp;
    }

    /**
     * Returns the wrapping column so callers can hide it as a whole, as refreshModeVisibility does
     * with the three mode rows.
     */
    public final LinearLayout labeled(String title, View v) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t = label(title, 12f, 0xFF8A8F9A, false);
        setTopMargin(this, t, 10);
        col.addView(t);
        col.addView(v, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return col;
    }

    // primary はアクセント色で塗り、それ以外は控えめな色にする
    public final Button button(String t, boolean primary, Function0 listener) {
        Button b = new Button(this);
        b.setText(t);
        b.setAllCaps(false);
        b.setTextColor(primary ? 0xFFFFFFFF : 0xFFE8EAED);
        int bg = primary ? 0xFF4F8CFF : 0xFF1A1D24;
        int stroke = primary ? 0xFF4F8CFF : 0xFF2B2F38;
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg);
        g.setCornerRadius(dp(8));
        g.setStroke(dp(1), stroke);
        b.setBackground(g);
        // Removing the state list animator drops the default press elevation; the 44 dp minimum
        // height keeps all buttons the same height.
        b.setStateListAnimator(null);
        b.setMinHeight(dp(44));
        // The Function0 is wrapped in ButtonAction to serve as the click listener.
        b.setOnClickListener(new ButtonAction(listener));
        return b;
    }

    /**
     * Multiplies by the screen density and truncates toward zero: 10 dp at density 2.625 is 26.25
     * and returns 26.
     */
    public final int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
