/*
 * Checks the app-update notice under Robolectric in four cases: the page bridge posting it, the
 * download service showing progress and then opening the package installer on the saved file,
 * cancelling during a download, and cancelling within a group of two notifications. Notifications
 * are read back through a shadow of the app's NotificationManager. Each PendingIntent is unwrapped
 * with getSavedIntent(), so the test can check the intent or run it directly. The two download
 * tests share downloadAll(), which starts PortalStub, posts the notice, starts AppUpdateService
 * with the Download action's intent and polls until progress reaches 100.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.weltarel.wolfy.tv.androidstb.util.updater.AppUpdateNotifier;
import ru.weltarel.wolfy.tv.androidstb.util.updater.AppUpdateService;
import ru.weltarel.wolfy.tv.androidstb.util.updater.notification.NotificationReceiver;
import unnamed.PortalBridge;

@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Shadow of the same manager the app posts through: getNotification(id) gives what is shown
     * under that id now, or null once it is cancelled.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void pageShowsTheUpdateNoticeWithDownloadAndCancel() throws Exception {
        // Runs the bridge call off the main thread, as a WebView runs a JavaScript-interface call;
        // join() makes sure the notice is posted before it is read.
        Thread page = new Thread(() -> new PortalBridge(app).showUpdateAvailable("http://localhost:8099/index.html"));
        page.start();
        page.join();
        Notification notification = notifications.getNotification(1);
        assertEquals("app_apk_update_channel", notification.getChannelId());
        assertEquals(app.getString(R.string.appupdate_available), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.appupdate_download), notification.actions[0].title);
        assertEquals(app.getString(R.string.cancel), notification.actions[1].title);
        // getSavedIntent() unwraps the PendingIntent, so the test checks that Download targets
        // AppUpdateService without starting the service.
        Intent download = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(AppUpdateService.class.getName(), download.getComponent().getClassName());

        // Sending the Cancel PendingIntent only queues its delivery on the main looper; idling the
        // looper runs the receiver, after which id 1 must be gone.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(1));
    }

    /** Downloads the notice's file until its progress shows 100%; the service then ends on the main thread. */
    private ServiceController<AppUpdateService> downloadAll() throws Exception {
        PortalStub.start();
        new AppUpdateNotifier(app).showUpdateAvailable("http://localhost:8099/index.html");
        Intent download = shadowOf(notifications.getNotification(1).actions[0].actionIntent).getSavedIntent();
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system does
        // for a first start.
        ServiceController<AppUpdateService> service = Robolectric.buildService(AppUpdateService.class, download).create().startCommand(0, 1);
        // Polls every 20 ms for up to 10 s and allows notification 1 to be absent between checks;
        // the main looper is never idled here.
        long deadline = System.currentTimeMillis() + 10_000;
        while (notifications.getNotification(1) == null
                || notifications.getNotification(1).extras.getInt(NotificationCompat.EXTRA_PROGRESS) != 100) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no download progress");
            }
            Thread.sleep(20);
        }
        return service;
    }

    @Test
    public void downloadShowsProgressThenStartsTheInstallerOnTheSavedFile() throws Exception {
        downloadAll();
        // Waits for the installer by idling the main looper each round, because the download's end
        // runs on the main thread and so does not run until the looper is idled.
        long deadline = System.currentTimeMillis() + 10_000;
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
        // The saved bytes must equal the stub portal's index.html, the file the notice pointed at,
        // so the download is checked from end to end.
        assertEquals(Files.readString(Paths.get("stubs/portal/index.html")),
                Files.readString(new File(app.getFilesDir(), "updates/update.apk").toPath()));
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void cancelDuringADownloadStopsTheServiceWithoutInstallingAndRemovesItsNotification() throws Exception {
        ServiceController<AppUpdateService> service = downloadAll();
        // The first action of notification 1 as it stands after the download; it is handed
        // straight to the receiver instead of being sent through the PendingIntent.
        Intent cancel = shadowOf(notifications.getNotification(1).actions[0].actionIntent).getSavedIntent();
        // the receiver answers before the download's end, which waits for the main thread
        new NotificationReceiver().onReceive(app, cancel);
        // The cancel must go through Context.stopService, which the shadow application records.
        assertEquals(AppUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notifications.getNotification(1));
        // destroy() runs onDestroy; the loop then idles the main looper, up to 100 rounds of 20 ms
        // each, until the service reports stopSelf.
        service.destroy();
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // No installer activity may start once the download has been cancelled.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelRemovesTheNotificationOrThePreviousOneOfAGroupOfTwo() {
        for (int id = 1; id <= 2; id++) {
            // Posts ids 1 and 2 on the update channel, both in the group "updates".
            manager.notify(id, new NotificationCompat.Builder(app, "app_apk_update_channel")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setGroup("updates").build());
        }
        // Called with 1 and 2 while both are posted, the expected result is that id 2 is removed
        // and id 1 stays.
        NotificationReceiver.actions.cancelNotificationById(app, 1, 2);
        assertNotNull(notifications.getNotification(1));
        assertNull(notifications.getNotification(2));
    }
}
