package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.androidstb.feeds.FeedsUpdateWorker;
import ru.weltarel.wolfy.tv.androidstb.util.events.ExtraChannelCreatedEvent;
import unnamed.EventBusHelper;
import unnamed.PortalBridge;

/**
 * The television qualifier sets the resource configuration; setUp sets UiModeManager's mode type
 * on its own as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class FeedsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PortalStub.start();
        // editFeeds writes to the shared PortalStub.feeds file, so each test calls resetFeeds
        // before using it.
        PortalStub.resetFeeds();
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // Registers TvProviderStandIn under TvContract.AUTHORITY, so the worker's content resolver
        // calls land in it.
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        // Stores an auth key under PortalBridge.AUTH_KEY in default preferences before any worker
        // run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PortalBridge.AUTH_KEY, "demo-auth-key").commit();
    }

    /**
     * Builds WorkerParameters by hand with a single-thread executor instead of going through
     * WorkManager, then starts the worker directly and waits up to 30 seconds for its result.
     */
    private ListenableWorker.Result runWorker() throws Exception {
        Executor executor = Executors.newSingleThreadExecutor();
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, executor, new WorkManagerTaskExecutor(executor),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new FeedsUpdateWorker(app, parameters).startWork().get(30, TimeUnit.SECONDS);
    }

    /** One column of every row. */
    private List<String> rows(Uri uri, String column) {
        // Values come in the provider's row order, each read as a string, so numeric columns come
        // back as text such as "4".
        List<String> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /** Changes the feeds data that the portal stand-in serves. */
    private void editFeeds(String feedId, int removeIndex, String renamed) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(PortalStub.feeds), StandardCharsets.UTF_8));
        // Removes the item at removeIndex from details[feedId] of the served JSON.
        JSONArray items = data.getJSONObject("details").getJSONArray(feedId);
        items.remove(removeIndex);
        if (renamed != null) {
            // Index 0 after the removal, so with removeIndex 1 this is still the original first
            // item.
            items.getJSONObject(0).put("content_name", renamed);
        }
        Files.write(PortalStub.feeds, data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The player screen's side of the bus: the channels it would ask the user about. */
    public static class ChannelRequests {
        final List<Long> channelIds = new ArrayList<>();

        @Subscribe
        public void onExtraChannelCreated(ExtraChannelCreatedEvent event) {
            channelIds.add(event.getChannelId());
        }
    }

    @Test
    public void workerKeepsAPreviewChannelPerFeedWithItsPrograms() throws Exception {
        ChannelRequests requests = new ChannelRequests();
        // The subscriber is registered only around the first run to capture the
        // ExtraChannelCreatedEvent posts.
        EventBusHelper.register(requests);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        EventBusHelper.unregister(requests);
        // One channel per feed, named from the feed data.
        assertEquals(List.of("Movies", "Series"), rows(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME));
        List<String> programs = rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE);
        assertEquals(List.of("The First Movie", "The Second Movie", "A Series"), programs);
        List<String> channels = rows(TvContract.Channels.CONTENT_URI, TvContract.Channels._ID);
        // Only the second channel's id is posted for the user to approve.
        assertEquals(List.of(Long.valueOf(channels.get(1))), requests.channelIds);
        // Programs point to their channels by id: both movies on the first channel, the series on
        // the second.
        assertEquals(List.of(channels.get(0), channels.get(0), channels.get(1)),
                rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        assertEquals(List.of("tvapp://movie/101", "tvapp://", "tvapp://series/201"),
                rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        assertEquals(List.of("4", "0", "2"), rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO));

        // With the second movie removed and the first renamed, the next run keeps both channels,
        // drops the removed program and shows the new title without a row for the old one.
        editFeeds("1", 1, "The First Movie, restored");
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(List.of("Movies", "Series"), rows(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(List.of("The First Movie, restored", "A Series"),
                rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE));
    }

    @Test
    public void continueWatchingFeedFillsWatchNextInFeedOrder() throws Exception {
        runWorker();
        // Content ids combine the feed id 3 with each item's id, as in "3_301".
        assertEquals(List.of("3_301", "3_302"), rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_CONTENT_ID));
        List<String> times = rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS);
        // The first feed item gets the later engagement time, so feed order becomes recency.
        assertTrue(Long.parseLong(times.get(0)) > Long.parseLong(times.get(1)));

        editFeeds("3", 0, null);
        runWorker();
        // With 3_301 removed, 3_303 now appears, which shows only the first two feed items become
        // rows.
        assertEquals(List.of("3_302", "3_303"), rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_CONTENT_ID));
    }

    @Test
    public void unreachableFeedApiLeavesTheProviderAndTheWorkerSucceeds() throws Exception {
        runWorker();
        List<String> programs = rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE);
        PortalStub.stop();

        // The worker still succeeds and the earlier preview programs and both watch-next rows
        // remain.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(programs, rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals(2, rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_CONTENT_ID).size());
    }

    @Test
    public void feedApiErrorAnswerLeavesTheProviderAsAnUnreachableApiDoes() throws Exception {
        runWorker();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(PortalStub.feeds), StandardCharsets.UTF_8));
        Files.write(PortalStub.feeds, data.put("api_key", "revoked").toString().getBytes(StandardCharsets.UTF_8));

        assertEquals(ListenableWorker.Result.success(), runWorker());
        // The counts match the first run: three preview programs and two watch-next rows.
        assertEquals(3, rows(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE).size());
        assertEquals(2, rows(TvContract.WatchNextPrograms.CONTENT_URI, TvContract.WatchNextPrograms.COLUMN_CONTENT_ID).size());
    }

    @Test
    public void schedulingEnqueuesThePeriodicWorkOnlyWhenFeedsAreEnabled() throws Exception {
        // a device starts the app's providers, and so WorkManager, before the application
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        WorkManager workManager = WorkManager.getInstance(app);
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        FeedsUpdateWorker.Companion.scheduleFeedsUpdate(app);
        // Outside television mode scheduling enqueues nothing under the unique name
        // FeedsUpdateWork.
        assertTrue(workManager.getWorkInfosForUniqueWork("FeedsUpdateWork").get().isEmpty());

        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        FeedsUpdateWorker.Companion.scheduleFeedsUpdate(app);
        // In television mode exactly one unique work is enqueued, tagged only with the worker's
        // class name.
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("FeedsUpdateWork").get();
        assertEquals(1, work.size());
        assertEquals(Collections.singleton(FeedsUpdateWorker.class.getName()), work.get(0).getTags());
        // Cancels the work so the periodic request is not left enqueued after the test.
        workManager.cancelAllWork().getResult().get();
    }
}
