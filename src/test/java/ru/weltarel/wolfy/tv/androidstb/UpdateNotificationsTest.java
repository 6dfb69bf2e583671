package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.weltarel.wolfy.tv.androidstb.util.updater.AppUpdateNotifier;
import ru.weltarel.wolfy.tv.androidstb.util.updater.AppUpdateService;
import ru.weltarel.wolfy.tv.androidstb.util.updater.notification.NotificationReceiver;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void updateAvailableOffersDownloadAndCancel() {
        new AppUpdateNotifier(app).showUpdateAvailable("http://localhost:8099/index.html");
        Notification notification = notifications.getNotification(1);
        assertEquals("app_apk_update_channel", notification.getChannelId());
        assertEquals(app.getString(R.string.appupdate_available), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.appupdate_download), notification.actions[0].title);
        assertEquals(app.getString(R.string.cancel), notification.actions[1].title);
        Intent download = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(AppUpdateService.class.getName(), download.getComponent().getClassName());
    }

    @Test
    public void downloadShowsProgressThenStartsTheInstallerOnTheSavedFile() throws Exception {
        PortalStub.start();
        new AppUpdateNotifier(app).showUpdateAvailable("http://localhost:8099/index.html");
        Intent download = shadowOf(notifications.getNotification(1).actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(AppUpdateService.class, download).create().startCommand(0, 1);

        long deadline = System.currentTimeMillis() + 10_000;
        while (notifications.getNotification(1) == null
                || notifications.getNotification(1).extras.getInt(NotificationCompat.EXTRA_PROGRESS) != 100) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no download progress");
            }
            Thread.sleep(20);
        }
        Intent installer = null;
        while (installer == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            installer = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://" + app.getPackageName() + ".provider/updates/update.apk", installer.getData().toString());
        assertEquals(Files.readString(Paths.get("stubs/portal/index.html")),
                Files.readString(new File(app.getFilesDir(), "updates/update.apk").toPath()));
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void cancelRemovesTheNotificationOrThePreviousOneOfAGroupOfTwo() {
        AppUpdateNotifier notifier = new AppUpdateNotifier(app);
        notifier.showUpdateAvailable("http://localhost:8099/index.html");
        notifier.cancelNotification();
        assertNull(notifications.getNotification(1));

        for (int id = 1; id <= 2; id++) {
            manager.notify(id, new NotificationCompat.Builder(app, "app_apk_update_channel")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setGroup("updates").build());
        }
        NotificationReceiver.actions.cancelNotificationById(app, 1, 2);
        assertNotNull(notifications.getNotification(1));
        assertNull(notifications.getNotification(2));
    }
}
