package com.example.moviecompress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import core.AppState;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.DeviceCodecs;
import stubs.PickerProvider;

// The app's start (README): MainActivity through its real lifecycle, its texts printed and
// target/screen.png written; not part of the test run. Its helpers drive the app as a user would.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public final class StartApp {
    /**
     * AppState is static and survives from one run to the next, so it is reset here.
     * DeviceCodecs.install must come before any MediaCodec use, so it runs before setup() brings
     * the activity through create, start and resume.
     */
    public static MainActivity launch() {
        AppState.items.clear();
        AppState.busy = false;
        AppState.cancelRequested = false;
        AppState.listener = null;
        DeviceCodecs.install();
        Robolectric.setupContentProvider(PickerProvider.class, PickerProvider.AUTHORITY);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Needs at least one uri, because uris[0] is read unguarded. It returns the captured request
     * so callers can inspect the intent the button started.
     */
    public static ShadowActivity.IntentForResult pick(MainActivity a, Uri... uris) throws InterruptedException {
        a.pickBtn.performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // The first uri makes the clip, with an empty label, and each further uri is added as one
        // more item.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data);
        // Blocks until the activity clears picking, and loops forever if it never does.
        while (a.picking) {
            idle();
        }
        return request;
    }

    /**
     * Runs the tasks queued on the main looper, then sleeps 5 ms so worker threads get time to
     * post more.
     */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    // 「圧縮を開始」を押して、ワーカーが終わるまで待つ
    public static void compress(MainActivity a) throws InterruptedException {
        a.startBtn.performClick();
        // The idle after the loop runs whatever the worker posted just before it cleared busy.
        while (AppState.busy) {
            idle();
        }
        idle();
    }

    /**
     * Maps the index to its item in AppState.items and then to that item's view, and throws if the
     * index is out of range.
     */
    public static String row(MainActivity a, int i) {
        return a.itemViews.get(AppState.items.get(i)).text.getText().toString();
    }

    static void print(View v) {
        if (v instanceof TextView && v.isShown()) {
            System.out.println("| " + ((TextView) v).getText());
        }
        // Walks the tree depth-first, so texts print in layout order; a view that is not a
        // ViewGroup fails the test at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity a = launch();
        View decor = a.getWindow().getDecorView();
        print(decor);
        // NATIVE graphics mode makes draw produce real pixels, and the qualifiers fix the window
        // at 400x1000 dp.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory, so if target is missing this throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
