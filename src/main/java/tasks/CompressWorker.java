package tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import core.AppState;
import core.ConvertItem;
import core.Format;
import core.ItemStatus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

// 一覧の順に1本ずつ圧縮して Movies/動画圧縮 に保存する
public final class CompressWorker implements Runnable {
    public final Context context;

    public CompressWorker(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        for (ConvertItem item : new ArrayList<>(AppState.items)) {
            // 中止後の項目は待機中のまま
            if (AppState.cancelRequested) {
                break;
            }
            compress(item);
            AppState.changed();
        }
        AppState.busy = false;
        AppState.changed();
    }

    public final void compress(ConvertItem item) {
        item.estimate = Format.estimate(item.info, AppState.settings);
        item.status = ItemStatus.COMPRESSING;
        AppState.changed();
        File tmp = new File(context.getCacheDir(), "compress-" + System.nanoTime() + ".mp4");
        ContentResolver cr = context.getContentResolver();
        Uri row = null;
        try {
            Transcoder t = new Transcoder(context, item);
            t.run(tmp);
            item.fixedBitrateUnsupported = !t.cbr;
            item.status = ItemStatus.SAVING;
            AppState.changed();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Video.Media.DISPLAY_NAME, item.info.name.replaceFirst("\\.[^.]*$", "") + "_圧縮.mp4");
            v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            v.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/動画圧縮");
            v.put(MediaStore.Video.Media.IS_PENDING, 1);
            row = cr.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
            if (row == null) {
                throw new IOException("保存先に書き込めませんでした");
            }
            try (OutputStream out = cr.openOutputStream(row)) {
                item.outputSize = Files.copy(tmp.toPath(), out);
            }
            v.clear();
            v.put(MediaStore.Video.Media.IS_PENDING, 0);
            cr.update(row, v, null, null);
            item.status = ItemStatus.DONE;
        } catch (Exception e) {
            if (row != null) {
                cr.delete(row, null, null);
            }
            if (e instanceof CancellationException) {
                item.status = ItemStatus.CANCELLED;
            } else {
                item.error = "変換できませんでした（" + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + "）";
                item.status = ItemStatus.FAILED;
            }
        } finally {
            tmp.delete();
        }
    }
}
