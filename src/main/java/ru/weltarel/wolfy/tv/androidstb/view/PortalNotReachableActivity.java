/*
 * Activity with a close button that finishes with RESULT_OK and, when the show_not_app_apps
 * resource is true, a horizontal row of launcher apps that can be started from it. The close
 * button takes focus first. The adapter reports each focused item position into focusedIndex.
 * Pressing D-pad down on the close button moves focus back to that item, or to the first one.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ru.weltarel.wolfy.tv.androidstb.R;

import unnamed.AppLauncher;
import unnamed.AppsAdapter;
import unnamed.ItemSpacingDecoration;
import unnamed.LauncherApp;
import unnamed.TvDeviceHelper;

final public class PortalNotReachableActivity extends AppCompatActivity {

    public static final Companion companion = new Companion(null);
    /**
     * Means no list item has been focused yet, and handleDpadKey then falls back to position 0.
     */
    private static final int NOT_SELECTED = -1;
    private int focusedIndex = NOT_SELECTED;

    private static final void onCloseClicked(PortalNotReachableActivity activity, View it) {
        activity.finish();
    }
    /**
     * Returns Unit because the adapter's click callback expects a function result.
     */
    private static final Unit handleAppClick(PortalNotReachableActivity activity, LauncherApp app) {
        Intrinsics.checkNotNullParameter(app, "app");
        AppLauncher.launch(app, activity);
        return Unit.INSTANCE;
    }

    private static final Unit setFocusedIndex(PortalNotReachableActivity activity, int pos) {
        activity.focusedIndex = pos;
        return Unit.INSTANCE;
    }

    private static final boolean handleDpadKey(PortalNotReachableActivity activity, RecyclerView recycler, View view, int keyCode, KeyEvent event) {
        // Only pressing down from the close button moves focus into the list.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // For example, if item 3 was last focused, pressing down focuses item 3 again; if no
            // item has been focused yet, it focuses item 0.
            int index = activity.focusedIndex;
            if (index == NOT_SELECTED) {
                index = 0;
            }
            // Returns null when that item is not laid out, as with an empty list; the key is still
            // consumed, so focus stays on the button.
            RecyclerView.ViewHolder viewHolder = recycler.findViewHolderForAdapterPosition(index);
            if (viewHolder != null) {
                View holderView = viewHolder.itemView;

                if (holderView != null) {
                    holderView.requestFocus();
                }
                return true;
            }

            return true;
        }
        // Other keys and key-up events return false, so the button's default handling, including
        // clicks, still runs.
        return false;
    }

    @Override
    public void finish() {
        // The caller receives OK however this activity closes.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portal_not_reachable);
        Button closeBtn = findViewById(R.id.closeBtn);
        Intrinsics.checkNotNullExpressionValue(closeBtn, "findViewById(...)");
        closeBtn.setOnClickListener((v) -> {
            onCloseClicked(PortalNotReachableActivity.this, v);
        });
        closeBtn.requestFocus();
        // Without the flag, setup stops here with no list and no key listener, so D-pad down falls
        // back to default focus search.
        if (!getResources().getBoolean(R.bool.show_not_app_apps)) {
            return;
        }
        RecyclerView recycler = findViewById(R.id.recyclerView);
        Intrinsics.checkNotNullExpressionValue(recycler, "findViewById(...)");
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        List<LauncherApp> apps = TvDeviceHelper.getLauncherApps(this);
        AppsAdapter adapter = new AppsAdapter(apps, it -> {
            return handleAppClick(this, it);
        });
        recycler.setAdapter(adapter);
        adapter.setOnItemFocusedListener(pos -> {
            return setFocusedIndex(this, pos);
        });
        // Set only after the recycler is configured, because the listener captures the recycler.
        closeBtn.setOnKeyListener((v, keyCode, event) -> {
            return handleDpadKey(PortalNotReachableActivity.this, recycler, v, keyCode, event);
        });
        // Converts 8 dp to pixels, for example 12 px at density 1.5.
        int spacing = (int) (8 * getResources().getDisplayMetrics().density);
        recycler.addItemDecoration(new ItemSpacingDecoration(spacing));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

    }
}
