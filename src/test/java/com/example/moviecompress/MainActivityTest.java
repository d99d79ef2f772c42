package com.example.moviecompress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import core.AppState;
import core.ConvertItem;
import core.ItemStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.PickerProvider;
import stubs.TestVideo;

// Every job through the screen as a user drives it, with the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void opensWithDefaultsAndPadsForSystemBars() {
        MainActivity a = StartApp.launch();
        assertEquals("動画を選んでください", a.statusText.getText().toString());
        assertFalse(a.startBtn.isEnabled());
        assertEquals(View.GONE, a.percentRow.getVisibility());
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 40, 0, 60)).build());
        assertEquals(40, root.getPaddingTop());
        assertEquals(60, root.getPaddingBottom());
    }

    @Test
    public void picksVideosAndCountsWhatIsNoVideo() throws Exception {
        MainActivity a = StartApp.launch();
        Uri one = TestVideo.add(ctx, "one.mp4", 5_000_000, 1920, 1080, 2, true, false);
        Uri two = TestVideo.add(ctx, "two.mp4", 3_000_000, 640, 360, 2, true, false);
        Files.write(new File(PickerProvider.folder(ctx), "memo.txt").toPath(), "memo".getBytes());
        ShadowActivity.IntentForResult req = StartApp.pick(a, one, PickerProvider.uri("memo.txt"), two);
        assertEquals(1, req.requestCode);
        assertEquals("video/*", req.intent.getType());
        assertTrue(req.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(2, a.listBox.getChildCount());
        assertTrue(StartApp.row(a, 0).startsWith("1920×1080 ・ 0:02 ・ 5.0 MB\n→ 約 "));
        assertTrue(a.statusText.getText().toString().contains("1本は動画として"));
    }

    @Test
    public void removesOneAndClearsAll() throws Exception {
        MainActivity a = StartApp.launch();
        StartApp.pick(a, TestVideo.add(ctx, "one.mp4", 5_000_000, 1280, 720, 2, true, false),
            TestVideo.add(ctx, "two.mp4", 5_000_000, 1280, 720, 2, true, false));
        a.itemViews.get(AppState.items.get(0)).button.performClick();
        assertEquals(1, a.listBox.getChildCount());
        assertEquals("two.mp4", AppState.items.get(0).info.name);
        a.clearBtn.performClick();
        assertEquals(0, a.listBox.getChildCount());
        assertEquals("動画を選んでください", a.statusText.getText().toString());
    }

    @Test
    public void settingsChangeEstimatesAtOnceAndAreRestored() throws Exception {
        MainActivity a = StartApp.launch();
        StartApp.pick(a, TestVideo.add(ctx, "one.mp4", 5_000_000, 1920, 1080, 2, true, false));
        a.rPercent.performClick();
        assertTrue(StartApp.row(a, 0).contains("約 2.5 MB（50%） ・ 1920×1080"));
        a.percentEt.setText("20");
        assertTrue(StartApp.row(a, 0).contains("約 1.0 MB（20%）"));
        a.resSp.setSelection(1);
        a.codecSp.setSelection(1);
        a.audioSp.setSelection(3);
        StartApp.idle();
        assertTrue(StartApp.row(a, 0).contains("・ 1280×720"));
        assertEquals(0, AppState.settings.audioKbps);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.rPercent.isChecked());
        assertEquals("20 1 1 3", again.percentEt.getText() + " " + again.resSp.getSelectedItemPosition() + " "
            + again.codecSp.getSelectedItemPosition() + " " + again.audioSp.getSelectedItemPosition());
    }

    @Test
    public void formFallsBackAndClamps() {
        MainActivity a = StartApp.launch();
        a.percentEt.setText("0");
        assertEquals(1, AppState.settings.percent);
        a.percentEt.setText("150");
        assertEquals(99, AppState.settings.percent);
        a.sizeEt.setText("0");
        assertEquals(1, AppState.settings.targetMb);
        a.sizeEt.setText("");
        assertEquals(100, AppState.settings.targetMb);
    }

    // Byte counts of the videos saved in Movies/動画圧縮 (MediaStore leaves _size empty here).
    ArrayList<Long> saved() throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ArrayList<Long> sizes = new ArrayList<>();
        Cursor c = cr.query(videos, new String[] {"_id", "relative_path"}, null, null, null);
        while (c.moveToNext()) {
            assertTrue(c.getString(1).startsWith("Movies/動画圧縮"));
            sizes.add((long) cr.openInputStream(ContentUris.withAppendedId(videos, c.getLong(0))).readAllBytes().length);
        }
        return sizes;
    }

    @Test
    public void compressesTwoVideosToTheirEstimatesAndAgain() throws Exception {
        MainActivity a = StartApp.launch();
        a.resSp.setSelection(2); // 480p まで
        StartApp.idle();
        StartApp.pick(a, TestVideo.add(ctx, "wide.mp4", 2_000_000, 1280, 720, 2, true, false),
            TestVideo.add(ctx, "tall.mp4", 2_000_000, 360, 640, 2, true, false));
        StartApp.compress(a);
        ArrayList<Long> files = saved();
        assertEquals(2, files.size());
        for (int i = 0; i < 2; i++) {
            ConvertItem item = AppState.items.get(i);
            assertTrue(StartApp.row(a, i).startsWith("完了 2.0 MB → "));
            assertEquals((long) files.get(i), item.outputSize);
            assertEquals(item.estimate.estimatedSize, item.outputSize, item.estimate.estimatedSize * 0.01);
        }
        assertEquals(854, AppState.items.get(0).estimate.width);
        assertTrue(a.statusText.getText().toString().startsWith("完了: 2本  4.0 MB → "));
        assertEquals("設定を変えてもう一度圧縮", a.startBtn.getText().toString());

        // 設定を変えてもう一度: every item is compressed again, to the new plan
        long first = AppState.items.get(0).outputSize;
        a.qualitySp.setSelection(2); // 小さく
        StartApp.idle();
        StartApp.compress(a);
        assertEquals(4, saved().size());
        assertTrue(AppState.items.get(0).outputSize < first);
        assertEquals(ItemStatus.DONE, AppState.items.get(1).status);
    }

    @Test
    public void cancelStopsTheRunningVideo() throws Exception {
        MainActivity a = StartApp.launch();
        StartApp.pick(a, TestVideo.add(ctx, "long.mp4", 50_000_000, 640, 480, 60, true, false),
            TestVideo.add(ctx, "next.mp4", 2_000_000, 320, 240, 2, true, false));
        a.startBtn.performClick();
        while (AppState.items.get(0).status != ItemStatus.COMPRESSING) {
            Thread.sleep(1);
        }
        a.cancelBtn.performClick();
        while (AppState.busy) {
            StartApp.idle();
        }
        StartApp.idle();
        assertEquals("中止しました", StartApp.row(a, 0));
        assertEquals(ItemStatus.WAITING, AppState.items.get(1).status);
        assertTrue(saved().isEmpty());
        assertEquals(0, ctx.getCacheDir().list().length);
        assertTrue(a.startBtn.isEnabled());
    }

    @Test
    public void fixedBitrateNoteOnlyForTargetSizeModes() throws Exception {
        MainActivity a = StartApp.launch();
        a.codecSp.setSelection(1); // HEVC: this encoder has no CBR
        a.rPercent.performClick();
        StartApp.idle();
        StartApp.pick(a, TestVideo.add(ctx, "one.mp4", 2_000_000, 320, 240, 2, true, false));
        StartApp.compress(a);
        assertTrue(StartApp.row(a, 0).contains("固定ビットレートに未対応"));
        a.rQuality.performClick();
        assertFalse(StartApp.row(a, 0).contains("固定ビットレートに未対応"));
    }

    @Test
    public void failedVideoDoesNotStopTheNext() throws Exception {
        MainActivity a = StartApp.launch();
        StartApp.pick(a, TestVideo.add(ctx, "broken.mp4", 2_000_000, 320, 240, 2, true, true),
            TestVideo.add(ctx, "good.mp4", 2_000_000, 320, 240, 2, true, false));
        StartApp.compress(a);
        assertEquals("失敗: 変換できませんでした（malformed video frame）", StartApp.row(a, 0));
        assertEquals(ItemStatus.DONE, AppState.items.get(1).status);
        assertEquals(1, saved().size());
        assertEquals(0, ctx.getCacheDir().list().length);
    }

    @Test
    public void noAudioLeavesOnlyTheVideo() throws Exception {
        MainActivity a = StartApp.launch();
        a.audioSp.setSelection(3); // 音声なし
        StartApp.idle();
        StartApp.pick(a, TestVideo.add(ctx, "one.mp4", 2_000_000, 320, 240, 2, true, false));
        StartApp.compress(a);
        ConvertItem item = AppState.items.get(0);
        assertEquals(0, item.estimate.audioBitrate);
        assertEquals(item.estimate.videoBitrate * 2 / 8, item.outputSize, 1);
    }
}
