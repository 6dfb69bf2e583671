/*
 * Handles taps on update-notification actions and builds the PendingIntents that trigger them.
 * NotificationActions creates two broadcasts addressed to this receiver: a dismiss action carrying
 * a notification id, and a cancel-download action. onReceive dispatches on the action. Dismiss
 * goes through cancelNotificationById, while cancel-download stops AppUpdateService and removes
 * notification 1 through a fresh AppUpdateNotifier.
 */
package ru.weltarel.wolfy.tv.androidstb.util.updater.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ru.weltarel.wolfy.tv.androidstb.util.updater.AppUpdateNotifier;
import ru.weltarel.wolfy.tv.androidstb.util.updater.AppUpdateService;

import unnamed.NotificationHelper;

/**
 * responsible for handling intens of notification
 */
final public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Shared instance used both by the notifier, to build intents, and by onReceive, to cancel.
     */
    public static final NotificationActions actions = new NotificationActions(null);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dismiss cancels the notification whose id the intent carries; cancelling the download
        // stops the update service and takes away its notification.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A missing id extra falls back to 0, and that 0 is passed on as the id to cancel.
        if ("com.example.player.NotificationReceiver.ACTION_DISMISS_NOTIFICATION".equals(intent.getAction())) {
            // prevId is null, so the dismissed id itself is always the one cancelled.
            actions.cancelNotificationById(context, intent.getIntExtra("com.example.player.NotificationReceiver.NOTIFICATION_ID", 0), null);
        } else if ("com.example.player.NotificationReceiver.CANCEL_APP_UPDATE_DOWNLOAD".equals(intent.getAction())) {
            context.stopService(new Intent(context, AppUpdateService.class));
            new AppUpdateNotifier(context).cancelNotification();
        }
    }

    /**
     * responsible for handling events
     */
    public static final class NotificationActions {
        private NotificationActions() {
        }


        /**
         * Get intend to dismiss notifications
         */
        public PendingIntent getDismissIntent(Context context, int id) {
            Intrinsics.checkNotNullParameter(context, "context");

            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setAction("com.example.player.NotificationReceiver.ACTION_DISMISS_NOTIFICATION");
            intent.putExtra("com.example.player.NotificationReceiver.NOTIFICATION_ID", id);
            // With request code 0 and FLAG_UPDATE_CURRENT, every dismiss intent from this method
            // resolves to the same PendingIntent, because extras do not count toward intent
            // identity. Its id extra is overwritten by the latest call.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intrinsics.checkNotNullExpressionValue(pendingIntent, "getBroadcast(...)");
            return pendingIntent;
        }

        /**
         * Get intend to cancel download
         */
        public PendingIntent getCancelIntent(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, NotificationReceiver.class);
            intent.setAction("com.example.player.NotificationReceiver.CANCEL_APP_UPDATE_DOWNLOAD");
            // Differs from the dismiss intent by its action, so the two PendingIntents stay
            // distinct even though both use request code 0.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intrinsics.checkNotNullExpressionValue(pendingIntent, "getBroadcast(...)");
            return pendingIntent;
        }

        /**
         * Fills in the default: when bit 4 of mask is set, prevId becomes null, so only id is
         * cancelled.
         */
        public static void cancelNotificationByIdDefault(NotificationActions notificationActions, Context context, int id, Integer prevId, int mask, Object unused) {
            if ((mask & 4) != 0) {
                prevId = null;
            }
            notificationActions.cancelNotificationById(context, id, prevId);
        }

        /**
         * Cancels the notification with the given id; if it shares its group with
         * exactly one other notification, cancels prevId instead.
         */
        public void cancelNotificationById(Context context, int id, Integer prevId) {
            Intrinsics.checkNotNullParameter(context, "context");

            String group = null;
            // Active notifications and group keys are read only from API 24; older devices go
            // straight to cancelling id.
            if (Build.VERSION.SDK_INT >= 24) {
                StatusBarNotification[] activeNotifications = NotificationHelper.getNotificationManager(context).getActiveNotifications();
                Intrinsics.checkNotNullExpressionValue(activeNotifications, "getActiveNotifications(...)");
                // Linear search that leaves statusBarNotification as the first active notification
                // with the target id, or null if none has it.
                int length = activeNotifications.length;
                int i = 0;
                int index = 0;
                StatusBarNotification statusBarNotification;
                while (true) {
                    if (index >= length) {
                        statusBarNotification = null;
                        break;
                    }
                    statusBarNotification = activeNotifications[index];
                    if (statusBarNotification.getId() == id) {
                        break;
                    } else {
                        index++;
                    }
                }
                if (statusBarNotification != null) {
                    group = statusBarNotification.getGroupKey();
                }
                if (prevId != null) {
                    int previousId = prevId.intValue();
                    // A previousId of 0, or a target with no group key, skips the group check.
                    if (previousId != 0 && group != null && group.length() > 0) {
                        ArrayList<StatusBarNotification> groupMembers = new ArrayList<>();
                        // Counts the active notifications found above that are in the same group;
                        // the index i starts at 0 because the first loop used index.
                        while (i < length) {
                            StatusBarNotification notification = activeNotifications[i];
                            if (Intrinsics.areEqual(notification.getGroupKey(), group)) {
                                groupMembers.add(notification);
                            }
                            i++;
                        }
                        // The count includes the target itself, so 2 means exactly one other
                        // notification. For example, with target 5 and notification 7 in one group
                        // and prevId 9, id 9 is cancelled and 5 stays. With three members in the
                        // group, 5 is cancelled instead.
                        if (groupMembers.size() == 2) {
                            NotificationHelper.getNotificationManager(context).cancel(previousId);
                            return;
                        }
                    }
                }
            }
            // Reached whenever no substitute id was cancelled above.
            NotificationHelper.getNotificationManager(context).cancel(id);
        }

        public NotificationActions(DefaultConstructorMarker marker) {
            this();
        }
    }
}
