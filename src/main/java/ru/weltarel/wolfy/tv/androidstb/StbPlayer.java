/*
 * Hosts the web portal and the native video player in one landscape activity and links them
 * through PortalController, an event bus and a player state callback. onCreate builds the video
 * controller, WebPortal and asset loader, then registers for bus events; when the portal view is
 * attached, preparePortal loads the server URL and arms a 20-second check that opens the
 * not-reachable screen unless PortalInitializationCompleteEvent marks the portal INITIALIZED
 * first. Load failures go through portalLoadingError to dialogs, retries or the not-reachable
 * screen, and powerOff suppresses them after a screen-off. Remote keys become onAppKeyEvent
 * JavaScript calls, while player states drive buffering timeouts, video retries and the wake lock.
 */
package ru.weltarel.wolfy.tv.androidstb;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.preference.PreferenceManager;
import androidx.webkit.WebViewAssetLoader;

import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltarel.wolfy.tv.androidstb.feeds.FeedsUpdateWorker;
import ru.weltarel.wolfy.tv.androidstb.util.NetworkChangeTracker;
import ru.weltarel.wolfy.tv.androidstb.util.PowerChangeTracker;
import ru.weltarel.wolfy.tv.androidstb.util.events.AuthKeyUpdatedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.BringToFrontRequestEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.ClearVideoViewBoundsRequestEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.DispatchAppKeyEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.ExitAppRequestEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.ExternalApplicationNotFoundEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.ExtraChannelCreatedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.HdmiConnectedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.HdmiDisconnectedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.HideUiEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.NetworkStatusChangedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.OnSpeechErrorEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.PortalInitializationCompleteEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.PowerChangedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestPermissionLaunchEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestPortalRebootEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.SendErrorMessageToServer;
import ru.weltarel.wolfy.tv.androidstb.util.events.SetBoundedVideoViewSizeRequestEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.SetVideoAspectEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.SetVideoPathEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.SetWebViewAlphaLevelEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.ShowNetworkErrorMessageEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.StartSpeechRecognition;
import ru.weltarel.wolfy.tv.androidstb.view.ImpulsWebView;
import ru.weltarel.wolfy.tv.androidstb.view.PortalNotReachableActivity;
import ru.weltarel.wolfy.tv.androidstb.view.StbDialogs;
import ru.weltarel.wolfy.tv.appcore.model.App;
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents;

import unnamed.BackgroundHelper;
import unnamed.BackgroundHelperFactory;
import unnamed.EventBusHelper;
import unnamed.JoystickKeyMapper;
import unnamed.JsTextKt;
import unnamed.KeyEventMapper;
import unnamed.LoadState;
import unnamed.Logger;
import unnamed.PortalController;
import unnamed.SectionTracker;
import unnamed.SystemUiHider;
import unnamed.TvDeviceHelper;
import unnamed.VideoPlayerController;
import unnamed.WebAssetsStorage;
import unnamed.WebPortal;

public class StbPlayer extends AppCompatActivity {

    /**
     * Static handle to the last instance that paused without finishing. A newly created instance
     * finishes any other activity found here, and onDestroy clears it.
     */
    public static WeakReference<Activity> activityRef;

    /**
     * Last HDMI state acted on: 1 means connected, 0 means disconnected. The static default is 0,
     * so the first disconnected event after start is ignored, while the first connected event is
     * handled.
     */
    private static short hdmiState;
    /**
     * Video retry counter shared by onVideoError, onBufferingEnd and the reset timer in
     * onVideoPosition. Because it is static, it is shared by every instance of the activity.
     */
    private static int retryCount = 0;

    /**
     * Periodic HDMI poll; it is replaced on each scheduleHdmiCheck call and cancelled in
     * onDestroy.
     */
    private Timer hdmiTimer;
    private PowerManager.WakeLock wakeLock;

    private ProgressBar loadingBar;

    private FrameLayout surfaceContainer;
    private FrameLayout videoLayer;
    private SurfaceView videoSurface;
    private SurfaceView subtitleSurface;
    private VideoPlayerController videoPlayer;

    protected View rootView;

    /**
     * The system channel-browsable request reports its result here; the result is only logged.
     */
    private final ActivityResultLauncher<Intent> channelLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Logger.log("Extra channel created");
        } else {
            Logger.log("Extra channel not created");
        }
    });

    BackgroundHelper backgroundHelper;
    private PortalController portalController;
    private PowerChangeTracker powerTracker;
    private NetworkChangeTracker networkTracker;

    /**
     * Read by PortalWebClient for every resource request, so it must be built in onCreate before
     * the portal starts loading.
     */
    WebViewAssetLoader resourceLoader;

    /**
     * Latch that lets one load failure show its error UI only once; only loadPortal resets it.
     */
    boolean portalLoadingFailed = false;

    /**
     * Only logged in portalLoadingError and reset to 0 in onPause.
     */
    private byte errorState = 0;
    /**
     * Moves from NONE to LOADING in loadPortal, to LOADED in PortalWebClient.onPageFinished, and
     * to INITIALIZED on PortalInitializationCompleteEvent.
     */
    LoadState portalState = LoadState.NONE;

    /**
     * Select-key press tracking for dispatchKeyEvent. longPressPending keeps the framework
     * long-press flag, pendingKeyReplay means a short press must be replayed on UP, lastKeyCode
     * pairs an UP with its DOWN, and longPressFired stops onLongPress from firing twice in one
     * hold.
     */
    private boolean longPressPending = false;
    private boolean pendingKeyReplay = false;
    private int lastKeyCode;
    private boolean longPressFired = false;

    /**
     * Set by a screen-off power event and saved to preferences; onCreate reads it once and clears
     * the saved copy. While it is true, error dialogs, retries, toasts and server error reports
     * are skipped. A network reconnection or portal initialization clears it.
     */
    private boolean powerOff = false;

    /**
     * Id of the analytics section opened in onStart; it stays 0 when analytics is off, so onStop
     * skips the close call.
     */
    private long sectionTrackId;

    StbDialogs dialogs;
    /**
     * A RESULT_OK from the not-reachable screen restarts the whole portal preparation; other
     * results leave the activity as it is.
     */
    private final ActivityResultLauncher<Intent> notReachableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            preparePortal();
        }
    });

    private ActivityResultLauncher<Intent> speechLauncher;

    /**
     * Callbacks queued by RequestPermissionLaunchEvent. The next permission result goes to every
     * queued callback and then the queue is cleared; for example, two requests made before any
     * answer both receive the first result.
     */
    private final List<Consumer<Boolean>> permissionCallbacks = new LinkedList<>();
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult
    );

    /**
     * Carries the delayed not-reachable check from preparePortal; removeCallbacksAndMessages(null)
     * on it cancels that check.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keeps the screen on and holds a partial CPU wake lock during playback. The isHeld check
     * matters because wake locks are reference-counted by default, so a second acquire would need
     * a second release.
     */
    private void acquireWakeLock() {
        Logger.log("Lifecycle: acquireWakeLock");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        Logger.log("Lifecycle: acquireWakeLock end");
    }

    /**
     * Failures are sent back to the page as an onSpeechResults call carrying an error JSON string;
     * ActivityNotFoundException means no recognizer activity is installed.
     */
    private void startSpeechRecognition(Intent recognizerIntent) {
        try {
            speechLauncher.launch(recognizerIntent);

        } catch (ActivityNotFoundException e) {
            String errMsg = "{error:\"Speech recognition not available\"}";
            EventBusHelper.post(new RequestExecuteJavascriptEvent("onSpeechResults('" + errMsg + "');"));
        } catch (Exception ex) {
            String errMsg = "{error:\"" + ex.getMessage() + "\"}";
            EventBusHelper.post(new RequestExecuteJavascriptEvent("onSpeechResults('" + errMsg + "');"));
        }
    }

    /**
     * Only ACTION_VIEW intents with data are forwarded. JSONObject.quote turns the URI into a
     * quoted, escaped JavaScript string literal for onDeeplinkReceived.
     */
    private void handleDeeplink() {
        final Intent intent = getIntent();

        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri data = intent.getData();
            if (data != null) {
                EventBusHelper.post(new RequestExecuteJavascriptEvent("onDeeplinkReceived(" + JSONObject.quote(data.toString()) + ");"));
            }
        }
    }

    /**
     * On TV builds the error dialog is shown and its button leads to a retry dialog; on other
     * builds the portal is reloaded at once.
     */
    final void retryPortalLoading() {
        boolean device_is_tv = getResources().getBoolean(R.bool.is_tv);
        if (device_is_tv) {
            showPortalError();
        } else {
            loadPortal();
        }
    }

    /**
     * Traced for one failed load: the first call after loadPortal sets the latch, removes the
     * progress bar, may open the not-reachable screen, and then shows the TV error dialog or a
     * short toast. Later calls before the next loadPortal only log. Nothing happens while powerOff
     * is set.
     */
    final void portalLoadingError() {
        if (powerOff) {
            return;
        }

        Logger.log("Lifecycle: portalLoadingError " + errorState);

        if (!portalLoadingFailed) {
            portalLoadingFailed = true;
            hideProgressBar();

            // The not-reachable screen and the TV error dialog can both be triggered by the same
            // failure.
            if (shouldOpenNotReachable()) {
                openNotReachableScreen();
            }

            boolean device_is_tv = getResources().getBoolean(R.bool.is_tv);
            if (device_is_tv) {
                showPortalError();

            } else {
                Toast.makeText(this, R.string.error_loading_portal, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Some failures are ignored: unresolved image hosts (.png or .jpeg URLs with
     * ERR_NAME_NOT_RESOLVED), resource exhaustion and missing files. For example, a logo .png
     * whose host cannot be resolved does not fail the portal.
     */
    final void handleWebClientError(WebResourceError error, WebResourceRequest request) {
        if (powerOff) {
            return;
        }

        Logger.log("Lifecycle: handleWebClientError " + error.toString());

        String description = error.getDescription().toString();
        String requestUrl = request.getUrl().toString();
        if ((description.contains("ERR_NAME_NOT_RESOLVED") && (requestUrl.contains(".png") || requestUrl.contains(".jpeg")))
                || description.contains("INSUFFICIENT_RESOURCES")
                || description.contains("ERR_FILE_NOT_FOUND")) {

            return;
        }

        // The error is reported to the server only before the latch is set. Because
        // portalLoadingError sets the latch on the next line, only the first failure of a load is
        // sent.
        if (!portalLoadingFailed) {
            portalController.sendError("WebClientError", "Url: " + requestUrl + ", description: " + description);
        }
        portalLoadingError();
    }

    /**
     * A null error value takes the local retry path in onVideoError, while a non-null message is
     * passed to the portal. Both error and position events refresh portal focus through
     * runOnUiThread.
     */
    private void setupPlayerListeners(VideoPlayerController controller) {
        controller.setErrorListener(
                value -> {
                    runOnUiThread(() -> portalController.getPortal().updateFocus());
                    if (value == null) {
                        onVideoError();
                    } else {
                        portalController.onVideoError(value);
                    }
                });

        controller.setPositionListener(new VideoPlayerEvents.PositionListener() {
            @Override
            public void onPosition(int value) {
                onVideoPosition(value);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        portalController.getPortal().updateFocus();
                    }
                });
            }
        });
        controller.setAudioTrackInfoListener(portalController::onVideoInfo);
        controller.setSubtitleTrackListener(portalController::onVideoEvent);
    }

    private boolean isSelectKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A;
    }

    /**
     * True before the portal is initialized, and true at any time on Android TV devices.
     */
    private boolean shouldOpenNotReachable() {
        return portalState != LoadState.INITIALIZED || TvDeviceHelper.isAndroidTv(this);
    }

    /**
     * Resets the failure latch, marks the portal loading and shows the spinner before any network
     * check. When offline, a TV build offers a retry dialog with a 10000 ms delay, and other
     * builds fail right away.
     */
    private void loadPortal() {

        Logger.log("Lifecycle: loadPortal ");

        portalLoadingFailed = false;
        portalState = LoadState.LOADING;
        portalController.getPortal().setLoading(true);

        showProgressBar();

        if (NetworkChangeTracker.Companion.isConnected(getApplicationContext())) {
            String portalUrl = TvDeviceHelper.getServerUrl(this);
            portalController.getPortal().load(portalUrl, new PortalWebClient(this));

        } else {
            boolean device_is_tv = getResources().getBoolean(R.bool.is_tv);
            if (device_is_tv) {
                scheduleRetry(10000L);
            } else {
                portalLoadingError();
            }
        }
    }

    /**
     * Order matters: the video is stopped and the player attached before loading. The storage
     * permission may be requested first, but its callback loads the portal whether or not
     * permission is granted. The 20-second check posted last opens the not-reachable screen unless
     * initialization has completed by then.
     */
    private void preparePortal() {
        Logger.log("Lifecycle: preparePortal ");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        stopVideo();

        portalController.attachPlayer(videoPlayer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean disableStoragePermissionRequest = getResources().getBoolean(R.bool.disable_storage_permission_request);

            if (!disableStoragePermissionRequest && !TvDeviceHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                EventBusHelper.post(new RequestPermissionLaunchEvent(Manifest.permission.READ_EXTERNAL_STORAGE, granted -> loadPortal()));
            } else {
                loadPortal();
            }
        } else {
            loadPortal();
        }

        mainHandler.postDelayed(() -> {
            if (portalState != LoadState.INITIALIZED) {
                openNotReachableScreen();
            }
        }, 20_000L);
    }

    /**
     * Called from onCreate because activity result launchers must be registered before the
     * activity is started. A successful result becomes {"results":[...]} with the recognized
     * phrases, escaped for the single-quoted JavaScript argument; missing data gives an empty
     * list, and any other result code reports a cancellation error.
     */
    private void registerSpeechLauncher() {
        speechLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            JSONObject json = new JSONObject();
                            JSONArray jsonArray = new JSONArray();

                            if (data != null) {
                                ArrayList<String> matches = data
                                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                                jsonArray = new JSONArray(matches);
                            }

                            String jsonStr;
                            try {
                                json.put("results", jsonArray);
                                jsonStr = json.toString();
                            } catch (JSONException ex) {
                                jsonStr = "{error:\"" + ex.getMessage() + "\"}";
                            }
                            EventBusHelper.post(new RequestExecuteJavascriptEvent("onSpeechResults('" + JsTextKt.escapeJs(jsonStr) + "');"));
                        } else {
                            EventBusHelper.post(new RequestExecuteJavascriptEvent("onSpeechResults('{error:\"Speech recognition cancelled\"}');"));
                        }
                    }
                }
        );
    }

    /**
     * Undoes acquireWakeLock; isHeld avoids releasing a lock that is not held.
     */
    private void releaseWakeLock() {
        Logger.log("Lifecycle: releaseWakeLock");

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.log("Lifecycle: releaseWakeLock end");
    }

    /**
     * The loadingBar reference is kept after removal; showProgressBar calls this first, so only
     * one bar is attached at a time.
     */
    final void hideProgressBar() {
        if (loadingBar != null) {
            videoLayer.removeView(loadingBar);
        }
    }

    /**
     * The period is the base plus a random amount below one base, fixed for the life of this
     * timer: a 60000 ms base gives a period between 60000 and 120000 ms. Any earlier timer is
     * cancelled first. The daemon timer thread only posts events, and their handlers run on the
     * main thread.
     */
    private void scheduleHdmiCheck(long timerTime) {
        // random jitter of up to one base period
        timerTime = timerTime + ((long) (Math.random() * (double) timerTime));

        if (hdmiTimer != null) {
            hdmiTimer.cancel();
            hdmiTimer.purge();
        }

        long finalTime = timerTime;
        hdmiTimer = new Timer(true);
        hdmiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (TvDeviceHelper.isHdmiConnected()) {
                    EventBusHelper.post(new HdmiConnectedEvent());
                } else {
                    EventBusHelper.post(new HdmiDisconnectedEvent());
                }
            }
        }, finalTime, finalTime);
    }

    /**
     * The launcher dialog appears only when neither a TV launcher is installed nor this app is the
     * default home; its button opens the home settings.
     */
    private void checkDefaultLauncher() {
        boolean tvLauncherInstalled = TvDeviceHelper.isTvLauncherInstalled(this);
        boolean defaultLauncher = TvDeviceHelper.isDefaultLauncher(this);
        if (!tvLauncherInstalled && !defaultLauncher) {
            if (dialogs == null) {
                dialogs = new StbDialogs(this);
            }

            dialogs.showDefaultLauncherDialog((dialog, which) -> TvDeviceHelper.openHomeSettings(this));
        }
    }

    /**
     * Semi-transparent label in the top-right corner of the root FrameLayout, shown from onResume
     * when the tv_in_test flag is set; its text is Base64-decoded at runtime.
     */
    private void showOverlayLabel() {
        String labelText = new String(Base64.decode("REVNTyBBUFAgVkVSU0lPTg", 1));
        TextView textView = new TextView(this);
        textView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP
        ));
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setText(labelText);
        textView.setAlpha(0.5f);
        ((FrameLayout) rootView).addView(textView);
    }

    /**
     * The bar is centered in the video overlay layer, above the video surface.
     */
    private void showProgressBar() {
        hideProgressBar();
        loadingBar = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        loadingBar.setLayoutParams(params);
        loadingBar.setVisibility(View.VISIBLE);

        videoLayer.addView(loadingBar);
    }

    /**
     * When the network is up, the error dialog's button opens a retry dialog with no delay; when
     * it is down, the retry dialog appears directly.
     */
    private void showPortalError() {
        if (powerOff) {
            return;
        }

        if (NetworkChangeTracker.Companion.isConnected(getApplicationContext())) {
            if (dialogs == null) {
                dialogs = new StbDialogs(this);
            }
            dialogs.showPortalErrorDialog((dialog, which) -> scheduleRetry(0L));

        } else {
            scheduleRetry(0L);
        }
    }

    /**
     * The pending 20-second check is cancelled first, so the screen is not launched a second time
     * by it, and the portal is stopped before the screen starts.
     */
    private void openNotReachableScreen() {
        mainHandler.removeCallbacksAndMessages(null);
        portalController.getPortal().stop();
        notReachableLauncher.launch(new Intent(this, PortalNotReachableActivity.class));
    }

    /**
     * The delay is passed to the retry dialog, whose action calls loadPortal. Turning off the
     * portal's loading flag first matters: a portal still in loading state would take over key
     * presses.
     */
    private void scheduleRetry(long delay) {
        if (powerOff) {
            return;
        }

        portalController.getPortal().setLoading(false);

        if (dialogs == null) {
            dialogs = new StbDialogs(this);
        }

        dialogs.showRetryDialog((dialog, which) -> loadPortal(), delay);
    }

    private void createBackgroundHelper() {
        backgroundHelper = BackgroundHelperFactory.Companion.create(this);
    }

    /**
     * Only an active player is stopped; a failure while stopping is logged as CRITICAL instead of
     * propagating.
     */
    private void stopVideo() {
        if (videoPlayer != null && videoPlayer.isActive()) {
            try {
                videoPlayer.stop();
                onVideoStopped();
            } catch (Exception ex) {
                Logger.logException(ex, Logger.Level.CRITICAL);
            }
        }
    }

    private void onBufferingStart() {
        // If buffering has not ended within 10 s, the end handler is run on the UI thread; an
        // earlier timeout still pending is replaced.
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
        }
        loadTimeoutTimer = new Timer();
        loadTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> onBufferingEnd());
            }
        }, 10_000L);
        portalController.onBufferingStart();
        Logger.log(getString(R.string.video_load_start_message));
    }

    /**
     * Pending buffering timeout from onBufferingStart, or null when none is pending.
     */
    private Timer loadTimeoutTimer;

    /**
     * Runs for player states 3 and 4 and also when the 10-second timeout expires. Resetting
     * retryCount here means the end of any buffering period counts as recovery from earlier video
     * errors.
     */
    private void onBufferingEnd() {
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
            loadTimeoutTimer = null;
        }

        portalController.onBufferingEnd();
        Logger.log(getString(R.string.video_load_finish_message));

        retryCount = 0;
    }

    private void onVideoStopped() {
        portalController.onVideoStopped();
    }

    /**
     * Traced: errors one to three each show a snackbar with counts 1, 2 and 3 and ask the portal
     * to retry. A fourth error, arriving with retryCount 3, stops and resets the player, reports
     * the not-loaded message and sets the count back to 0. Cancelling the reset timer first keeps
     * a pending timer from clearing the count in the middle of a retry sequence.
     */
    private void onVideoError() {
        Logger.log("Lifecycle: videoViewOnError ");

        if (videoErrorTimer != null) {
            videoErrorTimer.cancel();
            videoErrorTimer = null;
        }

        if (retryCount >= 3) {
            if (videoPlayer != null) {
                videoPlayer.stop();
            }
            portalController.onVideoError(getString(R.string.video_not_loaded_message));
            videoPlayer.reset();
            retryCount = 0;
            return;
        }

        retryCount++;

        Snackbar.make(
                rootView,
                String.format(
                        getString(R.string.video_retry_message),
                        retryCount
                ),
                Snackbar.LENGTH_LONG
        ).show();
        portalController.getPortal().setLoading(true);
        portalController.onVideoRetry();
    }

    /**
     * Two-minute timer that clears retryCount after playback resumes; it is null when no such
     * timer is pending.
     */
    private Timer videoErrorTimer;

    private void onVideoPosition(int value) {
        // Positions reach the portal on the UI thread, whatever thread the player calls from.
        runOnUiThread(() -> portalController.onVideoPosition(value));

        // After a retry, playback reaching a position starts a 2-minute timer that clears the
        // retry count. No new timer is created while one is pending.
        if (retryCount > 0 && videoErrorTimer == null) {
            videoErrorTimer = new Timer();
            videoErrorTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    retryCount = 0;
                    videoErrorTimer = null;
                }
            }, 120_000L);
        }
    }

    /**
     * Joystick motion is turned into key events that go straight to the superclass dispatch,
     * skipping this class's key mapping. The original motion event is then passed on as well.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if ((ev.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            JoystickKeyMapper.dispatch(ev, e -> super.dispatchKeyEvent(e));
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    /**
     * Handling order: the mapper may swallow the key (null means consumed), and the portal sees
     * every remaining key. A key down during LOADING opens the loading dialog. Mapped remote keys
     * become JavaScript calls, and the select keys get long-press handling; every other key goes
     * to default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        event = KeyEventMapper.Companion.map(event);
        if (event == null) {
            return true;
        }
        portalController.getPortal().onKeyEvent(event);

        int keyCode = event.getKeyCode();

        // While the portal is LOADING, any key down is consumed and opens the loading dialog; the
        // dialog's action marks the load as failed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && portalState == LoadState.LOADING) {
            if (dialogs == null) {
                dialogs = new StbDialogs(this);
            }
            dialogs.showLoadingDialog((dialog, which) -> portalLoadingError());
            return true;
        }

        // remote keys forwarded to the portal as JS key events
        String appKeyEvt = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // BACK first navigates the web history, one page per press (on DOWN). It reaches
                // the script as code 4 only when there is no page left to go back to.
                if (portalController.getPortal().canGoBack(this)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        portalController.getPortal().goBack();
                    }
                    return true;
                }
                appKeyEvt = "onAppKeyEvent(4);";
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                appKeyEvt = "onAppKeyEvent(85);";
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                appKeyEvt = "onAppKeyEvent(86);";
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                appKeyEvt = "onAppKeyEvent(90);";
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                appKeyEvt = "onAppKeyEvent(89);";
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                appKeyEvt = "onAppKeyEvent(87);";
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                appKeyEvt = "onAppKeyEvent(88);";
                break;

            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_PROG_BLUE:
                appKeyEvt = "onAppKeyEvent(186);";
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MUTE:
                // Volume keys set no JavaScript code: the system UI is hidden again after 500 ms
                // and the key continues to default dispatch so the volume still changes.
                EventBusHelper.post(new HideUiEvent(500));
                break;

            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                appKeyEvt = "onAppKeyEvent(166);";
                break;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                appKeyEvt = "onAppKeyEvent(167);";
                break;

            case KeyEvent.KEYCODE_GUIDE:
                appKeyEvt = "onAppKeyEvent(172);";
                break;

            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_NOTIFICATION:
                appKeyEvt = "onAppKeyEvent(165);";
                break;
            case KeyEvent.KEYCODE_MENU:
                appKeyEvt = "onAppKeyEvent(82);";
                break;

            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                appKeyEvt = "onAppKeyEvent(185);";
                break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                appKeyEvt = "onAppKeyEvent(130);";
                break;
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_PROG_GREEN:
                appKeyEvt = "onAppKeyEvent(184);";
                break;
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_PROG_RED:
                appKeyEvt = "onAppKeyEvent(183);";
                break;
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_WINDOW:
                appKeyEvt = "onAppKeyEvent(140);";
                break;

            case KeyEvent.KEYCODE_SEARCH:
                // On TV-flagged devices whose manufacturer string matches this check, SEARCH is
                // left unhandled here and never reaches the portal.
                if (TvDeviceHelper.hasTvMetaFlag(this)
                        && Build.MANUFACTURER.toLowerCase().contains("eltex")) {
                    return false;
                }
                appKeyEvt = "onAppKeyEvent(84);";
                break;

        }

        // DOWN and UP are both consumed, but the script runs only on DOWN, so each press fires
        // once.
        if (appKeyEvt != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                portalController.executeJavascript(appKeyEvt);
            }

            return true;
        }

        // BUTTON_A is folded into DPAD_CENTER, so both share the long-press logic and replay a
        // DPAD_CENTER press.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
        }

        // Traced for a held select key: every repeated DOWN is consumed. Once eventTime minus
        // downTime reaches 700 ms, or the framework flags a long press, onLongPress fires once and
        // pendingKeyReplay becomes false. A shorter press leaves pendingKeyReplay true, so the
        // click is delivered only when the key is released.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            lastKeyCode = keyCode;
            if (isSelectKey(keyCode)) {
                event.startTracking();

                long pressDuration = event.getEventTime() - event.getDownTime();
                if (!longPressFired) {
                    Log.i("press", "Short Press " + event.getDisplayLabel() + " " + event.isLongPress() + " " + event.getDownTime() + " " + event.getEventTime() + " " + (event.getEventTime() - event.getDownTime()));
                }
                if (event.isLongPress()) {
                    longPressPending = true;
                }

                if (pressDuration >= 700 || longPressPending) {
                    if (!longPressFired) {
                        longPressFired = true;
                        portalController.onLongPress();
                        Log.i("press", "Long Press " + event.getDisplayLabel() + " " + event.isLongPress() + " " + event.getDownTime() + " " + event.getEventTime() + " " + (event.getEventTime() - event.getDownTime()));
                    }
                } else {
                    longPressFired = false;
                }
                pendingKeyReplay = !longPressFired;
                return true;
            }

        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // An UP is handled only if it matches the key of the last DOWN; an unmatched UP falls
            // through to default dispatch.
            if (keyCode == lastKeyCode && isSelectKey(keyCode)) {
                event.startTracking();

                longPressPending = false;
                if (pendingKeyReplay) {
                    // A synthetic DOWN and UP pair is sent to the superclass dispatch, not to this
                    // method, so the replayed press does not re-enter this long-press logic.
                    super.dispatchKeyEvent(
                            new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0)
                    );
                    super.dispatchKeyEvent(
                            new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0)
                    );
                }
                // Resets the press state for the next press: replay is armed again and the
                // long-press latch is cleared.
                pendingKeyReplay = true;
                longPressFired = false;
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthKeyUpdated(AuthKeyUpdatedEvent event) {
        // A new auth key starts an immediate feeds update; onStop only schedules one.
        FeedsUpdateWorker.Companion.startFeedsUpdate(getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log("Lifecycle: onCreate");

        // The saved powerOff flag survives only one restart: it is read here and cleared right
        // away, so the next cold start begins with powerOff false.
        String powerOffKey = getString(R.string.powerOff);
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        powerOff = appPrefs.getBoolean(powerOffKey, false);
        if (powerOff) {
            appPrefs.edit().putBoolean(powerOffKey, false).apply();
        }

        setContentView(R.layout.stb_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfaceContainer = findViewById(R.id.surface_container);
        videoLayer = findViewById(R.id.video_overlay);
        videoSurface = findViewById(R.id.video_surface);
        subtitleSurface = findViewById(R.id.subtitle_surface);
        final View playerOverlay = findViewById(R.id.player_overlay);
        SubtitleView subtitleView = findViewById(R.id.subtitle_view);

        PowerManager power = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, StbPlayer.class.getName());

        videoPlayer = new VideoPlayerController(
                videoLayer,
                surfaceContainer,
                videoSurface,
                subtitleSurface,
                subtitleView,
                newState -> {
                    // Player state handling: 0 and 1 release the wake lock, 2 starts the buffering
                    // timeout, 3 ends buffering, 4 ends buffering, takes the wake lock and removes
                    // the spinner, 5 reports a stop and releases the lock. Any other value is only
                    // logged.
                    switch (newState) {
                        case 0:
                        case 1:
                            releaseWakeLock();
                            break;

                        case 2:
                            onBufferingStart();
                            Logger.log("Buffering: start");
                            break;

                        case 3:
                            onBufferingEnd();
                            Logger.log("Buffering: stop");
                            break;

                        case 4:
                            onBufferingEnd();
                            Logger.log("Buffering: stop");
                            acquireWakeLock();
                            hideProgressBar();
                            break;

                        case 5:
                            onVideoStopped();
                            releaseWakeLock();
                            break;

                        default:
                            Log.e("IllegalStateException", "Unexpected value: " + newState);
                    }
                },
                show -> {
                    if (show) {
                        playerOverlay.setVisibility(View.VISIBLE);
                    } else {
                        playerOverlay.setVisibility(View.INVISIBLE);
                    }
                    return Unit.INSTANCE;
                }
        );

        String activePlayer = TvDeviceHelper.getActivePlayer(this, appPrefs);
        ImpulsWebView portalView = findViewById(R.id.portal_view);
        WebPortal portalCtrl = new WebPortal(portalView, null);
        portalController = new PortalController(portalCtrl, this);
        // Portal preparation waits until the WebView is attached to a window, not until onCreate
        // ends.
        portalView.setOnAttachedListener(this::preparePortal);

        setupPlayerListeners(videoPlayer);

        // The active player is selected only after setupPlayerListeners, so its first events
        // already reach the listeners.
        videoPlayer.selectPlayer(activePlayer);

        rootView = findViewById(R.id.rootView);

        // The system back action is consumed with a log entry only; BACK itself is handled in
        // dispatchKeyEvent.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Logger.log("Lifecycle: handleOnBackPressed");
            }
        });

        // If another activity is still held in activityRef, it is finished, so only this new
        // instance stays open.
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                if (activity != this) {
                    Logger.log(getString(R.string.back_activity_destroyed));
                    activity.finish();
                }
            }
        }

        // Exceptions from invalidateOptionsMenu are deliberately ignored.
        try {
            invalidateOptionsMenu();
        } catch (Exception ex) {
            //no action
        }

        // First HDMI poll with a 60000 ms base, so the first check comes after 60 to 120 seconds.
        scheduleHdmiCheck(60000L);

        TvDeviceHelper.isModelAllowed(this);

        networkTracker = new NetworkChangeTracker(this);
        powerTracker = new PowerChangeTracker(this);

        if (TvDeviceHelper.hasTvMetaFlag(this)) {
            createBackgroundHelper();
        }

        registerSpeechLauncher();

        // The activity joins the event bus only after the player, portal and trackers exist, since
        // the handlers use them.
        EventBusHelper.register(this);

        File webAssetsDir = WebAssetsStorage.getDirectory(this);
        // The loader path is the storage directory name between slashes: a directory named web
        // maps to /web/, and files there are served from internal storage on the loader's default
        // domain.
        String basePath = "/" + webAssetsDir.getName() + "/";
        resourceLoader = new WebViewAssetLoader.Builder()
                .addPathHandler(basePath, new WebViewAssetLoader.InternalStoragePathHandler(this, webAssetsDir))
                .build();

        Logger.log("Lifecycle: onCreate done");
    }

    @Override
    public void onDestroy() {
        // Bus events are unsubscribed before teardown, so no handler runs against released
        // objects.
        EventBusHelper.unregister(this);
        portalController.getPortal().stop();
        Logger.log("Lifecycle: onDestroy");
        if (hdmiTimer != null) {
            hdmiTimer.cancel();
        }
        if (loadTimeoutTimer != null) {
            loadTimeoutTimer.cancel();
        }

        networkTracker.unregister(this);
        powerTracker.unregisterReceiver(this);

        videoPlayer.release();

        super.onDestroy();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (dialogs != null) {
            dialogs.dismiss();
        }

        if (backgroundHelper != null) {
            backgroundHelper.release();
        }

        // Clearing activityRef lets the next created instance start without finishing anything.
        activityRef = null;
        mainHandler.removeCallbacksAndMessages(null);
        Logger.log("Lifecycle: onDestroy end");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExtraChannelCreated(ExtraChannelCreatedEvent event) {
        final Long channelId = event.getChannelId();

        // Asks the system TV framework to make the new channel browsable; if no activity handles
        // the request, the error is logged and the request is dropped.
        Intent browsableIntent = new Intent("android.media.tv.action.REQUEST_CHANNEL_BROWSABLE");
        browsableIntent.putExtra("android.media.tv.extra.CHANNEL_ID", channelId);

        try {
            channelLauncher.launch(browsableIntent);
        } catch (ActivityNotFoundException ex) {
            Logger.log("Error while extra channel creating: " + ex.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(DispatchAppKeyEvent message) {
    }

    /**
     * Every queued callback receives the same result, and then the queue is cleared for the next
     * request.
     */
    private void onPermissionResult(Boolean isGranted) {

        if (!permissionCallbacks.isEmpty()) {
            for (Consumer<Boolean> callback : permissionCallbacks) {
                callback.accept(isGranted);
            }
            permissionCallbacks.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkStatusChanged(NetworkStatusChangedEvent event) {
        boolean networkConnected = event.isNetworkConnected();
        Logger.log("Lifecycle: onNetworkStatusChanged - " + networkConnected);

        // When the network is lost, the not-reachable screen opens before initialization or on
        // Android TV; otherwise only the portal is told. A reconnection only clears powerOff.
        if (!networkConnected) {
            if (shouldOpenNotReachable()) {
                openNotReachableScreen();
            } else {
                portalController.onNetworkLost();
            }
        } else {
            powerOff = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log("Lifecycle: onNewIntent ");

        super.onNewIntent(intent);
        // setIntent is required because handleDeeplink reads getIntent, which would otherwise
        // still return the launch intent.
        setIntent(intent);
        handleDeeplink();
    }

    @Override
    public void onPause() {
        portalController.onPause();

        super.onPause();
        errorState = 0;
        Logger.log("Lifecycle: onPause");

        // A pausing instance that is not finishing records itself, so a newly created instance can
        // find it and finish it.
        if (!isFinishing()) {
            activityRef = new WeakReference<>(this);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.log("Lifecycle: onPostResume");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Intent extras are cleared on restore, so a recreated activity does not act on them again
        // before the portal restores its own state.
        TvDeviceHelper.clearIntentExtras(this);

        Logger.log("Lifecycle: onRestoreInstanceState");
        portalController.getPortal().restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean tv_in_test = getResources().getBoolean(R.bool.tv_in_test);
        if (tv_in_test) {
            showOverlayLabel();
        }

        // Only an initialized portal is checked; if its view has become detached, preparation runs
        // again. Before initialization, the attach listener does this instead.
        if (portalState == LoadState.INITIALIZED) {
            portalController.getPortal().checkAttached(isAttached -> {
                if (!isAttached) {
                    preparePortal();
                }
                return null;
            });
        }
        TvDeviceHelper.isModelAllowed(this);

        if (dialogs != null) {
            dialogs.setSuspended(false);
        }

        // The callback passed to the portal opens the not-reachable screen under the same rule as
        // network loss.
        portalController.onResume(() -> {
            if (shouldOpenNotReachable()) {
                openNotReachableScreen();
            }
            return Unit.INSTANCE;
        });

        // After a screen-off, the spinner is shown until the portal reloads.
        if (powerOff) {
            showProgressBar();
        }

        Logger.log("Lifecycle: onResume");

        // System UI is hidden 100 ms after resume, so it is hidden again after each return to the
        // activity.
        new SystemUiHider(this).hideDelayed(rootView, 100);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        portalController.getPortal().updateFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Logger.log("Lifecycle: onSaveInstanceState");
        portalController.getPortal().saveState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechErrorEvent(OnSpeechErrorEvent event) {
        if (dialogs == null) {
            dialogs = new StbDialogs(this);
        }

        int errorCode = event.getErrorType();
        // Timeout and missing permission have their own dialogs; every other recognizer error
        // shares a generic one.
        switch (errorCode) {
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                dialogs.showSpeechTimeoutDialog();
                break;

            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                dialogs.showSpeechPermissionDialog();
                break;

            default:
                dialogs.showSpeechErrorDialog();
        }
    }

    @Override
    protected void onStart() {
        Logger.log("Lifecycle: onStart ");

        // The returned section id is kept so onStop can close the same section.
        boolean tv_analytics_enabled = getResources().getBoolean(R.bool.tv_analytics_enabled);
        if (tv_analytics_enabled) {
            sectionTrackId = SectionTracker.open(this, "OPEN_SECTION", "", null, "im.micro.dimm.tv.stb.actv.live", 2060300);
        }
        super.onStart();

        Logger.log("Lifecycle: onStart end");
    }

    @Override
    protected void onStop() {
        Logger.log("Lifecycle: onStop ");
        if (sectionTrackId > 0) {
            SectionTracker.close(this, sectionTrackId);
        }

        super.onStop();

        // Each stop schedules a background feeds update.
        FeedsUpdateWorker.Companion.scheduleFeedsUpdate(this.getApplicationContext());

        Logger.log("Lifecycle: onStop end");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving the app is reported to the background helper only on Android S and later, and
        // only when the helper was created for a TV-flagged device.
        if (backgroundHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            backgroundHelper.onUserLeave();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoPathChanged(SetVideoPathEvent message) {
        videoPlayer.open(message.getVideoUri(), message.getDrmConfig());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(RequestPermissionLaunchEvent event) {
        // The callback is queued before the launch, so it is already waiting when the result
        // arrives.
        permissionCallbacks.add(event.getCallback());
        permissionLauncher.launch(event.getPermissionString());
    }

    /**
     * ThreadMode.POSTING runs this on the thread that posted the event, so executeJavascript may
     * be called off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(RequestExecuteJavascriptEvent event) {
        portalController.executeJavascript(event.getCommand());
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessage(SendErrorMessageToServer event) {
        // Errors are not sent to the server while powerOff is set.
        if (powerOff) {
            return;
        }

        portalController.sendError(event.getErrorMessage(), event.getErrorDescription());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(RequestPortalRebootEvent event) {
        // Full restart: stop and reset the video, stop the portal, then load it again from
        // scratch, which also resets the failure latch.
        stopVideo();
        videoPlayer.reset();
        portalController.getPortal().stop();
        loadPortal();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PortalInitializationCompleteEvent event) {
        // Initialization ends the startup check: the pending not-reachable check is cancelled,
        // powerOff is cleared, and any deeplink waiting in the intent is delivered now that the
        // page can receive it.
        portalState = LoadState.INITIALIZED;
        mainHandler.removeCallbacksAndMessages(null);
        powerOff = false;
        handleDeeplink();

        if (TvDeviceHelper.hasTvMetaFlag(this)) {
            checkDefaultLauncher();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(HdmiConnectedEvent message) {
        // A change is acted on only once, when the state flips. After a connect, polling returns
        // to a 60000 ms base (60 to 120 seconds).
        if (hdmiState != 1) {
            Logger.log("onHdmiConnectEvent");
            portalController.onHdmiConnected();
            scheduleHdmiCheck(60000L);
            hdmiState = 1;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(HdmiDisconnectedEvent message) {
        // After a disconnect, polling speeds up to a 5000 ms base (5 to 10 seconds) so a
        // reconnection is noticed sooner.
        if (hdmiState != 0) {
            Logger.log("HdmiDisconnectedEvent");
            portalController.onHdmiDisconnected();
            scheduleHdmiCheck(5000L);
            hdmiState = 0;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(HideUiEvent event) {
        if (rootView != null) {
            new SystemUiHider(this).hideDelayed(rootView, event.getDelayMillis());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(StartSpeechRecognition event) {
        startSpeechRecognition(event.getIntent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ExitAppRequestEvent event) {

        // Before Lollipop the process is ended outright; from Lollipop on, only this activity is
        // finished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.exit(0);
        } else {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SetWebViewAlphaLevelEvent message) {
        portalController.getPortal().setAlphaLevel(message.getAlphaLevel());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SetVideoAspectEvent message) {
        if (videoPlayer != null) {
            videoPlayer.setAspectRatioMode(message.getVideoViewAspectId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SetBoundedVideoViewSizeRequestEvent message) {
        videoPlayer.setVideoBounds(
                message.getLeft(), message.getTop(), message.getWidth(), message.getHeight()
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ClearVideoViewBoundsRequestEvent message) {
        // Clearing the bounds gives the video the full size of the window's decor view.
        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();
        videoPlayer.setVideoSize(width, height);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ExternalApplicationNotFoundEvent message) {
        if (dialogs == null) {
            dialogs = new StbDialogs(this);
        }

        dialogs.showAppNotFoundDialog(message.getAppIdString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(BringToFrontRequestEvent message) {
        // VIDEO raises the video overlay layer; every other layer value raises the portal view.
        switch (message.getViewLayer()) {
            case VIDEO:
                videoLayer.bringToFront();
                break;
            default:
                portalController.bringToFront();
                break;
        }
        rootView.invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PowerChangedEvent message) {
        String intentAction = message.getAction();
        // Any action other than SCREEN_ON or USER_PRESENT counts as powering off: the flag is
        // saved so that a restart knows about it, and network tracking is paused until the screen
        // comes back on.
        if (!intentAction.equals(Intent.ACTION_SCREEN_ON) && !intentAction.equals(Intent.ACTION_USER_PRESENT)) {
            powerOff = true;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.powerOff), powerOff).apply();
            networkTracker.unregister(this);
        } else {
            networkTracker.register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ShowNetworkErrorMessageEvent message) {
        // The network error toast is skipped while powerOff is set.
        if (powerOff) {
            return;
        }

        Toast.makeText(
                this,
                R.string.error_network_not_accessible,
                Toast.LENGTH_LONG
        ).show();
    }
}
