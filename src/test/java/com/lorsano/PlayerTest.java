/*
 * Robolectric tests of PlayerActivity, run against the server that Panel.start() returns. Each
 * test opens the activity with a Media extra, then polls with Panel.waitUntil until playback, a
 * dialog or a request count reaches the expected state. The tests check both the activity's fields
 * and how many times the server saw each path. Tests that change the server's data undo the change
 * in a finally block, because the setup reuses that data for every test.
 */
package com.lorsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.ui.TrackSelectionDialog;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ui.TrackSelectionView;

import com.google.gson.JsonObject;

import com.lorsano.model.Media;
import com.lorsano.model.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import java.util.ArrayList;

import panel.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Handle returned by Panel.start(); the tests read its request counts and, in one test, change
     * its vod_streams data.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Panel.start();
        Panel.saveAccount(Panel.USER, Panel.PASSWORD);
        // The static list is replaced before each test. liveChannelListAndLifecycle expects
        // exactly one row in the channel list, which matches this single entry.
        StreamsActivity.streams = new ArrayList<>();
        StreamsActivity.streams.add(Player2Test.channel(101, "Canal 24"));
    }

    private ActivityController<PlayerActivity> open(Media media) {
        // setup() runs create, start, postCreate, resume and visible, so the player already exists
        // when a test reads the activity's fields.
        return Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("media", media)).setup();
    }

    @Test
    public void movieFilePlaysProgressive() throws Exception {
        PlayerActivity activity = open(Player2Test.movie(201, "mp4")).get();
        assertEquals("http://api.example:58000/movie/demo/demo1234/201.mp4", activity.videoUrl);
        // State 3 is ExoPlayer's STATE_READY; the assert fails if the wait gives up before the
        // player gets there.
        assertTrue(Panel.waitUntil(() -> activity.player.getPlaybackState() == 3));
        // A plain mp4 file is played without an HLS source, while m3u8MoviePlaysItsSegments
        // expects one for the same kind of movie.
        assertNull(activity.hlsSource);
        assertTrue(Panel.requests(server, "/movie/demo/demo1234/201.mp4") > 0);
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        // ExoPlayer reports the seek target as its position right away, so releasing at once still
        // saves 1000 ms as the resume point.
        activity.player.seekTo(1000);
        activity.releasePlayer();
        assertEquals(1000, activity.resumePosition);
    }

    @Test
    public void liveChannelLoadsItsSegmentsAndListsItsAudioTrack() throws Exception {
        PlayerActivity activity = open(Player2Test.channel(101, "Canal 24")).get();
        assertNotNull(activity.hlsSource);
        // The counts match by path fragment, so "101_" also matches the init segment: four hits
        // means the init segment plus at least three more.
        assertTrue(Panel.waitUntil(() -> Panel.requests(server, "/live/demo/demo1234/101_init.mp4") > 0
                && Panel.requests(server, "/live/demo/demo1234/101_") >= 4));
        // No error dialog and no retries show that the segments loaded on the first attempt.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, activity.retryCount);
        TrackSelectionDialog dialog = trackDialog(activity);
        assertEquals("Audio", ((ViewPager) dialog.getView().findViewById(R.id.track_selection_dialog_view_pager)).getAdapter().getPageTitle(0));
        // keyAt(0) is the renderer index behind the dialog's only tab; it is used to look up that
        // renderer's track groups in the selector's mapped info.
        TrackGroupArray groups = activity.trackSelector.getCurrentMappedTrackInfo().getTrackGroups(dialog.tabFragments.keyAt(0));
        assertEquals(1, groups.length);
        assertEquals("audio/raw", groups.get(0).getFormat(0).sampleMimeType);
    }

    @Test
    public void m3u8MoviePlaysItsSegments() throws Exception {
        PlayerActivity activity = open(Player2Test.movie(202, "m3u8")).get();
        assertEquals("http://api.example:58000/movie/demo/demo1234/202.m3u8", activity.videoUrl);
        assertTrue(Panel.waitUntil(() -> activity.player.getPlaybackState() == 3));
        assertNotNull(activity.hlsSource);
        assertTrue(Panel.requests(server, "/movie/demo/demo1234/202_0.m4s") > 0);
    }

    @Test
    public void segmentsLostAfterTheTracksAreKnownAreRetried() throws Exception {
        // The flag is set on the second vod_streams entry, which this test takes to be movie 202.
        // Because the data is shared, finally removes the flag again.
        JsonObject item = server.data.getAsJsonArray("vod_streams").get(1).getAsJsonObject();
        item.addProperty("lost_segments", true);
        try {
            // The baseline is taken before opening, so requests from earlier tests are not
            // counted.
            long before = Panel.requests(server, "/movie/demo/demo1234/202_init.mp4");
            PlayerActivity activity = open(Player2Test.movie(202, "m3u8")).get();
            // Two more init requests mean one on the first load and one after the retry that the
            // lost segments caused.
            assertTrue(Panel.waitUntil(() -> activity.retryCount > 0
                    && Panel.requests(server, "/movie/demo/demo1234/202_init.mp4") >= before + 2));
        } finally {
            item.remove("lost_segments");
        }
    }

    @Test
    public void headerlessPlaylistFallsBackToProgressive() throws Exception {
        // At least two playlist fetches with retryCount still 0 show that the fallback to
        // progressive fetches the playlist again without counting as a retry.
        long before = Panel.requests(server, "/live/demo/demo1234/106.m3u8");
        PlayerActivity activity = open(Player2Test.channel(106, "Radio Directo")).get();
        assertNotNull(activity.hlsSource);
        assertTrue(Panel.waitUntil(() -> activity.player.getPlaybackState() == 3));
        assertEquals(0, activity.retryCount);
        assertTrue(Panel.requests(server, "/live/demo/demo1234/106.m3u8") >= before + 2);
    }

    @Test
    public void sourceErrorsRetryTwiceThenOfferRetryAndExit() throws Exception {
        long before = Panel.requests(server, "/live/demo/demo1234/105.m3u8");
        PlayerActivity activity = open(Player2Test.channel(105, "Canal Perdido")).get();
        assertTrue(Panel.waitUntil(() -> ShadowDialog.getLatestDialog() != null));
        // Once the error dialog is up the counter reads 3, and the playlist has been asked for at
        // least three times.
        assertEquals(3, activity.retryCount);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // This count is taken after the failures, so the next wait proves that the positive button
        // starts a new request.
        long failed = Panel.requests(server, "/live/demo/demo1234/105.m3u8");
        assertTrue(failed >= before + 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Panel.waitUntil(() -> Panel.requests(server, "/live/demo/demo1234/105.m3u8") > failed));
        // The negative button of the same dialog closes the player.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Panel.waitUntil(activity::isFinishing));
    }

    @Test
    public void infoOverlayHidesAfterFiveSecondsAndTapShowsIt() throws Exception {
        PlayerActivity activity = open(Player2Test.channel(106, "Radio Directo")).get();
        assertEquals(View.VISIBLE, activity.infoLayout.getVisibility());
        // idleFor moves the main looper's clock forward 5 s and runs the hide timer without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(View.GONE, activity.infoLayout.getVisibility());
        // A tap on the video surface shows the overlay again.
        activity.playerView.getVideoSurfaceView().performClick();
        assertEquals(View.VISIBLE, activity.infoLayout.getVisibility());
    }

    private TrackSelectionDialog trackDialog(PlayerActivity activity) throws InterruptedException {
        // The audio button needs mapped track info, so the helper waits for it first.
        assertTrue(Panel.waitUntil(() -> activity.trackSelector.getCurrentMappedTrackInfo() != null));
        activity.findViewById(R.id.btn_audio).performClick();
        // The dialog is added as a fragment; the helper takes the first fragment, which assumes no
        // other fragment is attached.
        assertTrue(Panel.waitUntil(() -> !activity.getSupportFragmentManager().getFragments().isEmpty()));
        return (TrackSelectionDialog) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void trackDialogAppliesTheChoiceOnOkOnly() throws Exception {
        PlayerActivity activity = open(Player2Test.movie(201, "mp4")).get();
        TrackSelectionDialog dialog = trackDialog(activity);
        View root = dialog.getView();
        assertEquals(1, dialog.tabFragments.size());
        // An mp4 gives a single tab, so the tab bar is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.track_selection_dialog_tab_layout).getVisibility());
        assertEquals("Audio", ((ViewPager) root.findViewById(R.id.track_selection_dialog_view_pager)).getAdapter().getPageTitle(0));
        int renderer = dialog.tabFragments.keyAt(0);
        TrackSelectionView view = dialog.tabFragments.valueAt(0).getView().findViewById(R.id.exo_track_selection_view);
        ((ViewGroup) view).getChildAt(0).performClick();
        root.findViewById(R.id.track_selection_dialog_cancel_button).performClick();
        // The wait's result is not asserted; it only gives the dismissal time to finish.
        Panel.waitUntil(() -> activity.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(activity.trackSelector.getParameters().getRendererDisabled(renderer));

        // The dialog is opened again, so its views are looked up again.
        dialog = trackDialog(activity);
        view = dialog.tabFragments.valueAt(0).getView().findViewById(R.id.exo_track_selection_view);
        ((ViewGroup) view).getChildAt(0).performClick();
        dialog.getView().findViewById(R.id.track_selection_dialog_ok_button).performClick();
        // No wait is needed: OK applies the parameters to the selector at once.
        assertTrue(activity.trackSelector.getParameters().getRendererDisabled(renderer));
    }

    @Test
    public void liveChannelListAndLifecycle() throws Exception {
        ActivityController<PlayerActivity> controller = open(Player2Test.channel(106, "Radio Directo"));
        PlayerActivity activity = controller.get();
        assertEquals(1, activity.streamAdapter.getItemCount());
        activity.findViewById(R.id.btn_channel_list).performClick();
        assertEquals(View.VISIBLE, activity.channelsLayout.getVisibility());
        // With the list open, back closes the list instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.channelsLayout.getVisibility());
        assertFalse(activity.isFinishing());
        // Pausing clears playWhenReady and resuming sets it again. Destroying the activity then
        // leaves the player field null.
        controller.pause();
        assertFalse(activity.player.getPlayWhenReady());
        controller.resume();
        assertTrue(activity.player.getPlayWhenReady());
        controller.pause().stop().destroy();
        assertNull(activity.player);
    }
}
