/*
 * Handles actions from download notifications. The intent carries a download id and a notification
 * id as extras, and the first character of the action chooses open, resume or cancel. Open finds
 * the download in the store and opens its file. Resume starts the app and resumes the stored
 * download, but only when the app had not started yet. Cancel flags the matching in-memory task.
 */
package net.dornedor.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import net.dornedor.DownloadCompletion;
import net.dornedor.Downloads;
import net.dornedor.UiUtils;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.ObjectBox.Download_;

/**
 * BroadcastReceiver for handling notification interactions, open, resume, or cancel downloads.
 */
public final class NotificationReceiver extends BroadcastReceiver {

    /**
     * Returns null when the store is missing, no row matches the id, or the query throws; in the
     * last case the error is reported first.
     */
    public static Download getDownload(long downloadId) {
        try {
            var box = AppState.downloadBox;
            if (box == null) return null;
            var query = box.query();
            query.equal(Download_.id, downloadId);
            return query.build().findFirst();
        } catch (Exception e) {
            AppState.ErrorReporter.report(e, true);
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;

        if (intent == null) return;

        // A missing or zero download id, or a missing or negative notification id, stops here
        // before any action runs.
        final long downloadId = intent.getLongExtra("n", 0L);

        if (downloadId == 0) return;

        final int notificationId = intent.getIntExtra("i", -1);

        if (notificationId < 0) return;

        final var action = intent.getAction();
        if (action == null) return;

        if (action.length() == 0) return;

        // Only the first character is matched, so any action starting with o, r or x is accepted;
        // every other action is ignored.
        final var firstChar = action.substring(0, 1);

        switch (firstChar) {
            case "o" -> {
                Downloads.init(context);
                final var download = getDownload(downloadId);
                if (download != null) {
                    final var filePath = download.filePath;
                    if (filePath == null) {
                        UiUtils.toast(context, R.string.ding);
                    } else {
                        final var file = new File(filePath);
                        // A relative path is resolved against the downloads directory, which is
                        // why Downloads.init runs first. A null path or an unknown id only shows a
                        // toast.
                        UiUtils.openFile(context,
                                !file.isAbsolute()
                                        ? new File(
                                        Downloads.directory(),
                                        filePath)
                                        : file);
                    }
                } else {
                    UiUtils.toast(context, R.string.ding);
                }
            }
            case "r" -> {
                final var app = App.starter;
                // If the app has already started, nothing happens. Otherwise the completion is
                // finished directly when there is no store or no matching download.
                if (!App.started.get()) {
                    final var completion = new DownloadCompletion(context);
                    app.start(context);
                    if (AppState.boxStore == null) {
                        completion.complete();
                    } else {
                        final var download = getDownload(downloadId);
                        if (download == null) {
                            completion.complete();
                        } else {
                            Downloads.resume(context, download, completion);
                        }
                    }
                }
            }
            case "x" -> {
                // Cancel only sets a flag on a live task; when no task exists for this id, it does
                // nothing.
                final var info = Downloads.tasks.get(downloadId);
                if (info != null) {
                    info.cancelled = true;
                }
            }
        }
    }
}
