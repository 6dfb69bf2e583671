package ru.weltarel.wolfy.tv.androidstb.view;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import ru.weltarel.wolfy.tv.androidstb.R;

/**
 * The player screen's dialogs. One dialog of an instance is shown at a time: a new one replaces the
 * previous. A dialog asked for while the activity is not in front waits until setSuspended(false).
 */
public final class StbDialogs {
    private final AppCompatActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AlertDialog current;
    private AlertDialog.Builder pending;
    private boolean suspended = false;

    public StbDialogs(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void showPortalErrorDialog(DialogInterface.OnClickListener onClick) {
        show(builder(R.string.portal_error_message)
                .setTitle(R.string.portal_error_title)
                .setPositiveButton(R.string.retry, onClick));
    }

    /**
     * The dialog appears after the delay, unless another retry dialog is asked for meanwhile.
     */
    public void showRetryDialog(DialogInterface.OnClickListener onClick, long delayMs) {
        handler.removeCallbacksAndMessages(null);
        AlertDialog.Builder builder = builder(R.string.retry_message).setPositiveButton(R.string.retry, onClick);
        handler.postDelayed(() -> show(builder), delayMs);
    }

    public void showLoadingDialog(DialogInterface.OnClickListener onClick) {
        show(builder(R.string.loading_message).setPositiveButton(R.string.ok, onClick));
    }

    public void showDefaultLauncherDialog(DialogInterface.OnClickListener onClick) {
        show(builder(R.string.default_launcher_message)
                .setPositiveButton(R.string.ok, onClick)
                .setNegativeButton(R.string.cancel, null));
    }

    public void showAppNotFoundDialog(String appId) {
        show(new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.app_not_found_message, appId))
                .setPositiveButton(R.string.ok, null));
    }

    public void showSpeechTimeoutDialog() {
        show(builder(R.string.speech_timeout_message).setPositiveButton(R.string.ok, null));
    }

    public void showSpeechPermissionDialog() {
        show(builder(R.string.speech_permission_message).setPositiveButton(R.string.ok, null));
    }

    public void showSpeechErrorDialog() {
        show(builder(R.string.speech_error_message).setPositiveButton(R.string.ok, null));
    }

    /**
     * The user continues once, always (stored as preferenceSslErrorIgnore), or cancels the load.
     */
    public void showSslErrorDialog(SslErrorHandler sslHandler, SharedPreferences prefs, int errorCode, int errorTextId,
                                   DialogInterface.OnCancelListener onCancel) {
        show(new AlertDialog.Builder(activity)
                .setTitle(R.string.ssl_error_title)
                .setMessage(activity.getString(errorTextId) + " (" + errorCode + ")")
                .setPositiveButton(R.string.ssl_proceed, (dialog, which) -> sslHandler.proceed())
                .setNeutralButton(R.string.ssl_always_ignore, (dialog, which) -> {
                    prefs.edit().putBoolean("preferenceSslErrorIgnore", true).apply();
                    sslHandler.proceed();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> {
                    sslHandler.cancel();
                    onCancel.onCancel(dialog);
                }));
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (!suspended && pending != null) {
            AlertDialog.Builder builder = pending;
            pending = null;
            present(builder);
        }
    }

    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        pending = null;
        if (current != null) {
            current.dismiss();
            current = null;
        }
    }

    private AlertDialog.Builder builder(int messageId) {
        return new AlertDialog.Builder(activity).setMessage(messageId);
    }

    private void show(AlertDialog.Builder builder) {
        if (activity.isFinishing()) {
            return;
        }
        if (suspended || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            suspended = true;
            pending = builder;
            return;
        }
        present(builder);
    }

    private void present(AlertDialog.Builder builder) {
        if (current != null) {
            current.dismiss();
        }
        current = builder.show();
    }
}
