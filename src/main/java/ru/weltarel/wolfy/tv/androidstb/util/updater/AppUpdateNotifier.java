/*
 * Drives one update notification with id 1 on the app_apk_update_channel by reusing a single
 * builder. showUpdateAvailable turns it into a dismissible offer with Download and Cancel actions,
 * showDownloadProgress turns it into an ongoing download notice with one Cancel action, and
 * cancelNotification removes it. Because the builder is shared, each show method resets the fields
 * the other one set before posting.
 */
package ru.weltarel.wolfy.tv.androidstb.util.updater;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import kotlin.jvm.internal.Intrinsics;

import ru.weltarel.wolfy.tv.androidstb.R;
import ru.weltarel.wolfy.tv.androidstb.util.updater.notification.NotificationReceiver;

import unnamed.NotificationHelper;

/**
 * notifier of the need to update the application
 */
final public class AppUpdateNotifier {
    private final Context context;

    /**
     * Created once per notifier, and settings accumulate on it across calls until they are
     * overwritten.
     */
    private final NotificationCompat.Builder notificationBuilder;

    public AppUpdateNotifier(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.notificationBuilder = NotificationHelper.createBuilder(context, "app_apk_update_channel");
    }

    /**
     * Fills in the default: when bit 1 of mask is set, text becomes null and the builder keeps its
     * current content text. For example, mask 1 gives null, while mask 0 passes text through.
     */
    public static NotificationCompat.Builder showDownloadProgressDefault(AppUpdateNotifier notifier, String text, int mask, Object unused) {
        if ((mask & 1) != 0) {
            text = null;
        }
        return notifier.showDownloadProgress(text);
    }

    /**
     * show the notification
     */
    private void showNotification(NotificationCompat.Builder notificationBuilder, int id) {
        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        notificationManager.notify(id, notificationBuilder.build());

    }

    /**
     * cancel the notification
     */
    public void cancelNotification() {
        // Cancels id 1; mask 4 sets prevId to null, so no group check substitutes another id.
        NotificationReceiver.NotificationActions.cancelNotificationByIdDefault(NotificationReceiver.actions, context, 1, null, 4, null);
    }

    public void showUpdateAvailable(String downloadUrl) {
        Intrinsics.checkNotNullParameter(downloadUrl, "url");

        notificationBuilder.setContentTitle(context.getString(R.string.appupdate_available));
        notificationBuilder.setSmallIcon(R.drawable.ic_baseline_update_24);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
        notificationBuilder.setOnlyAlertOnce(false);
        // A download's ongoing flag and text are cleared, so this notice can be swiped away.
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentText(null);
        // A maximum of 0 with indeterminate set to false removes any progress bar left over from a
        // download.
        notificationBuilder.setProgress(0, 0, false);

        // Clear existing actions
        notificationBuilder.clearActions();

        notificationBuilder.addAction(R.drawable.ic_baseline_file_download_24,
                context.getString(R.string.appupdate_download),
                AppUpdateService.Companion.createDownloadIntent(context, downloadUrl));
        // The dismiss intent carries id 1, the same id posted below, so tapping Cancel removes
        // this notification.
        notificationBuilder.addAction(R.drawable.ic_baseline_cancel_24,
                context.getString(R.string.cancel),
                NotificationReceiver.actions.getDismissIntent(context, 1));
        showNotification(this.notificationBuilder, 1);
    }

    /**
     * show notification of download
     */
    public NotificationCompat.Builder showDownloadProgress(String text) {
        NotificationCompat.Builder builder = this.notificationBuilder;
        // Null keeps whatever text is already on the shared builder, such as earlier progress
        // text.
        if (text != null) {
            builder.setContentText(text);
        }
        builder.setContentTitle(context.getString(R.string.appupdate_downloading));
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        // showUpdateAvailable resets the ongoing flag.
        builder.setOngoing(true);
        // Replaces the Download and Cancel pair from the offer with a single Cancel that stops the
        // download.
        builder.clearActions();
        builder.addAction(R.drawable.ic_baseline_cancel_24,
                context.getString(R.string.cancel),
                NotificationReceiver.actions.getCancelIntent(context));
        showNotification(this.notificationBuilder, 1);
        return this.notificationBuilder;
    }

}
