/*
 * Tests the screen the player opens when the portal page finishes loading but never reports
 * initialization within 20 seconds. openNotReachableScreen installs packages in the shadow package
 * manager and drives the player to that timeout. It then takes the intent the player started and
 * builds PortalNotReachableActivity from it, leaving screen, list and notReachableIntent set. The
 * tests check the listed apps, focus moves, item clicks, the result handed back to the player and
 * the icon file served to the web view.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ru.weltarel.wolfy.tv.androidstb.view.PortalNotReachableActivity;
import unnamed.LauncherApp;
import unnamed.LoadState;
import unnamed.TvDeviceHelper;
import unnamed.WebAssetsStorage;

public class NotReachableTest extends PlayerTestBase {
    /**
     * Kept so that closingReturnsOkAndThePlayerPreparesThePortalAgain can hand the same intent
     * back to the player with the result.
     */
    private Intent notReachableIntent;
    private PortalNotReachableActivity screen;
    private RecyclerView list;

    /**
     * Registers a package with one activity named pkg + ".Main" that answers the given action and
     * category. The label is set on both the application and the activity, so whichever one the
     * app reads gives the same text, and every icon is a blue ColorDrawable.
     */
    private void install(String pkg, String label, String action, String category) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(component, filter);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
    }

    /** Two apps and a settings app that is not a launcher app; the portal page finished but never reported. */
    private void openNotReachableScreen() {
        install("com.example.news", "News", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("com.example.music", "Music", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("com.android.settings", "System settings", Settings.ACTION_SETTINGS, Intent.CATEGORY_DEFAULT);
        // Leaving touch mode lets views take focus without being focusable in touch mode, which
        // the focus assertions on the close button and the first item rely on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        launch();
        // The page is reported finished but initializationComplete is never called, so the
        // 20-second timeout is what opens the screen.
        web.getWebViewClient().onPageFinished(portal, web.getLastLoadedUrl());
        idleFor(20_000);
        notReachableIntent = nextStarted();
        assertEquals(PortalNotReachableActivity.class.getName(), notReachableIntent.getComponent().getClassName());
        ActivityController<PortalNotReachableActivity> screenController =
                Robolectric.buildActivity(PortalNotReachableActivity.class, notReachableIntent).setup();
        screen = screenController.get();
        list = screen.findViewById(R.id.recyclerView);
        // The list needs a size before RecyclerView binds any view holders; without it
        // findViewHolderForAdapterPosition returns null and label() fails.
        list.layout(0, 0, 1000, 200);
    }

    private String label(int position) {
        // Works only for positions that are laid out, since an unbound position gives a null view
        // holder.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.app_label)).getText().toString();
    }

    /** The item with the label; the package manager lists the apps in its own order. */
    private View item(String label) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (label(i).equals(label)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Fails the test with the label named when no position carries it.
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void screenListsTheAppsWithTheSettingsEntryAndFocusesTheFirstOnDpadDown() {
        openNotReachableScreen();
        // The count is 3: two launcher apps plus one settings entry. The settings package only
        // answers ACTION_SETTINGS, so it does not count as a launcher app.
        assertEquals(3, list.getAdapter().getItemCount());
        item("News");
        item("Music");
        // The settings entry shows the setup title rather than the package label, and it sits at
        // the last position after the apps.
        assertEquals(app.getString(R.string.activity_title_setup), label(2));

        View close = screen.findViewById(R.id.closeBtn);
        assertTrue(close.isFocused());
        // DPAD_DOWN from the focused close button moves focus to the first item of the list.
        close.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isFocused());
    }

    @Test
    public void clickingAnAppStartsItOrTellsThePlayerThatItIsGone() {
        openNotReachableScreen();
        item("Music").performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.example.music", started.getComponent().getPackageName());

        // With activity checking on, starting an intent that resolves to nothing throws. Removing
        // the News activity therefore turns the click into the app-not-found dialog that names the
        // package.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.news", "com.example.news.Main"));
        item("News").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_not_found_message, "com.example.news"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void closingReturnsOkAndThePlayerPreparesThePortalAgain() {
        openNotReachableScreen();
        // The page finished loading, so the state reads LOADED even though the portal never
        // reported initialization.
        assertEquals(LoadState.LOADED, player.portalState);
        screen.findViewById(R.id.closeBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Robolectric does not pass a finished activity's result to the one that started it, so
        // RESULT_OK is delivered to the player by hand.
        shadowOf(player).receiveResult(notReachableIntent, Activity.RESULT_OK, null);
        idle();
        assertEquals(LoadState.LOADING, player.portalState);
    }

    @Test
    public void savedIconIsServedAtTheItemsLocalPath() throws Exception {
        openNotReachableScreen();
        // The call writes each app's icon into the web assets folder; the file length check below
        // depends on that.
        List<LauncherApp> apps = TvDeviceHelper.getLauncherApps(player);
        LauncherApp news = apps.stream().filter(a -> a.getLabel().equals("News")).findFirst().get();
        // Icons are stored under the package name plus ".png".
        File icon = new File(WebAssetsStorage.getDirectory(app), "com.example.news.png");
        assertTrue(icon.length() > 0);

        // The item's local path resolves through the player's resource loader to the bytes of that
        // same file.
        WebResourceResponse response = player.resourceLoader.shouldInterceptRequest(Uri.parse(news.getLocalPath()));
        assertArrayEquals(Files.readAllBytes(icon.toPath()), response.getData().readAllBytes());
    }
}
