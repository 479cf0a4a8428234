/*
 * Exercises Player2Activity with channels, films and episodes played from the server started by
 * Panel.start. It covers stream URLs, audio track choice, the info overlay, the sliding channel
 * list, retries on a missing channel, reopening a film after an error, completion and
 * remote-control keys. open builds the activity from a media item and an optional list. prepared
 * also waits for audioTracks, and advance moves the main looper's clock without any real waiting.
 */
package com.lorsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorsano.media.IjkVideoView;
import com.lorsano.model.Episode;
import com.lorsano.model.Media;
import com.lorsano.model.Movie;
import com.lorsano.model.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import panel.StandInServer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

@RunWith(RobolectricTestRunner.class)
public class Player2Test {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Panel.start();
        Panel.saveAccount(Panel.USER, Panel.PASSWORD);
        // Static fields outlive each activity, so they are reset before every test, and one
        // channel is left in the shared list.
        Player2Activity.lastChannelPosition = 0;
        // the channels the app last listed, as StreamsActivity leaves them
        StreamsActivity.streams = new ArrayList<>();
        StreamsActivity.streams.add(channel(101, "Canal 24"));
    }

    /**
     * Builds a channel with an empty icon, so that no logo is loaded; LiveTvTest reuses it.
     */
    static Stream channel(int id, String name) {
        Stream stream = new Stream();
        stream.streamId = id;
        stream.name = name;
        stream.streamIcon = "";
        return stream;
    }

    static Movie movie(int id, String extension) {
        Movie movie = new Movie();
        movie.streamId = id;
        movie.name = "Pelicula " + id;
        movie.containerExtension = extension;
        movie.streamIcon = "";
        return movie;
    }

    private Player2Activity open(Media media, ArrayList<Stream> list) {
        Intent intent = new Intent().putExtra("media", media);
        if (list != null) intent.putParcelableArrayListExtra("list", list);
        return Robolectric.buildActivity(Player2Activity.class, intent).setup().get();
    }

    private Player2Activity prepared(Media media, ArrayList<Stream> list) throws InterruptedException {
        Player2Activity activity = open(media, list);
        // audioTracks is filled once playback is prepared, which the checks on tracks, URLs and
        // playback need first.
        assertTrue(Panel.waitUntil(() -> activity.audioTracks != null));
        return activity;
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void urlsOfChannelMovieAndEpisode() throws Exception {
        Episode episode = new Episode();
        episode.id = 1003;
        episode.name = "Regreso";
        episode.containerExtension = "m3u8";
        Media[] media = {channel(101, "Canal 24"), movie(201, "mp4"), episode};
        // Each kind has its own path: live, movie or series, then user and password, then the id.
        // The extension is m3u8 for a channel and the item's own extension otherwise.
        String[] paths = {"/live/demo/demo1234/101.m3u8", "/movie/demo/demo1234/201.mp4", "/series/demo/demo1234/1003.m3u8"};
        for (int i = 0; i < media.length; i++) {
            Player2Activity activity = prepared(media[i], null);
            assertEquals("http://api.example:58000" + paths[i], activity.streamUrl);
            // The server must also have received a request for that path; a correct streamUrl
            // alone is not enough.
            assertTrue(Panel.requests(server, "api.example" + paths[i]) > 0);
            assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        }
    }

    @Test
    public void audioButtonAndDialogChooseTheLanguage() throws Exception {
        // Channel 102 has a single audio track and therefore no button. Channel 101 has two, with
        // Español first and checked.
        Player2Activity single = prepared(channel(102, "Noticias Uno"), null);
        assertEquals(View.GONE, single.audioButton.getVisibility());

        Player2Activity activity = prepared(channel(101, "Canal 24"), null);
        assertEquals(View.VISIBLE, activity.audioButton.getVisibility());
        activity.audioButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Español", list.getAdapter().getItem(0));
        assertEquals(0, list.getCheckedItemPosition());
        // Picking row 1 selects the second track in the player and shows its name, English, as a
        // toast.
        list.performItemClick(null, 1, 1);
        assertEquals(activity.audioTracks.get(1).id, activity.mediaPlayer.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        assertEquals("English", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoOverlayShowsOnStartTapAndInfoThenHides() throws Exception {
        Player2Activity activity = open(channel(102, "Noticias Uno"), null);
        assertEquals(View.VISIBLE, activity.infoLayout.getVisibility());
        // The overlay shows on start and hides after 5 seconds of looper time. A tap on the video
        // or the INFO key brings it back.
        advance(5000);
        assertEquals(View.GONE, activity.infoLayout.getVisibility());
        activity.videoView.performClick();
        assertEquals(View.VISIBLE, activity.infoLayout.getVisibility());
        advance(5000);
        assertEquals(View.GONE, activity.infoLayout.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_INFO, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        assertEquals(View.VISIBLE, activity.infoLayout.getVisibility());
    }

    @Test
    public void channelListSlidesZapsAndClosesOnBack() throws Exception {
        ArrayList<Stream> list = new ArrayList<>();
        list.add(channel(101, "Canal 24"));
        list.add(channel(102, "Noticias Uno"));
        Player2Activity activity = open(list.get(0), list);
        activity.findViewById(R.id.btn_channel_list).performClick();
        assertEquals(View.VISIBLE, activity.channelsLayout.getVisibility());
        // The green key closes the list with a slide animation, and the view is expected to be
        // GONE once that animation has run.
        activity.onKeyDown(KeyEvent.KEYCODE_PROG_GREEN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN));
        // Robolectric draws no frames: the slide is run to its end by hand
        Animation slide = activity.channelsLayout.getAnimation();
        slide.getTransformation(0, new Transformation());
        slide.getTransformation(1000, new Transformation());
        assertEquals(View.GONE, activity.channelsLayout.getVisibility());

        activity.toggleChannelList();
        // With the list open, back closes only the list and the activity stays.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.channelsLayout.getVisibility());
        assertFalse(activity.isFinishing());

        activity.toggleChannelList();
        // Picking another channel from the list starts a new player for stream 102 and finishes
        // this one.
        LiveTvTest.row(activity.channelRecycler, 1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(102, ((Media) next.getParcelableExtra("media")).streamId);
        assertTrue(activity.isFinishing());

        Player2Activity other = open(list.get(1), list);
        // With the list closed, back finishes the player.
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void missingChannelRetriesTwiceThenOffersRetryAndOk() throws Exception {
        // The count taken before opening shows three new requests, the first try and two retries,
        // before the dialog appears.
        long before = Panel.requests(server, "/live/demo/demo1234/105.m3u8");
        Player2Activity activity = open(channel(105, "Canal Perdido"), null);
        assertTrue(Panel.waitUntil(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals(before + 3, Panel.requests(server, "/live/demo/demo1234/105.m3u8"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lo sentimos este canal no esta disponible, intente mas tarde",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The neutral button retries once more, making the fourth request, and the positive button
        // then closes the player.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Panel.waitUntil(() -> Panel.requests(server, "/live/demo/demo1234/105.m3u8") == before + 4));
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Panel.waitUntil(activity::isFinishing));
    }

    @Test
    public void movieErrorReopensFromTheKeptPosition() throws Exception {
        Player2Activity activity = prepared(movie(202, "m3u8"), null);
        long before = Panel.requests(server, "/movie/demo/demo1234/202.m3u8");
        activity.videoView.seekTo(12000);
        // as the view does on its player's error
        activity.videoView.currentState = IjkVideoView.STATE_ERROR;
        // Calling the view's error listener by hand takes the path of a player error. The film
        // must reopen with one new request and resume at 12 s or later.
        activity.videoView.onErrorListener.onError(activity.videoView.mediaPlayer, 1, 0);
        assertTrue(Panel.waitUntil(() -> activity.videoView.isPlaying()));
        assertEquals(before + 1, Panel.requests(server, "/movie/demo/demo1234/202.m3u8"));
        assertTrue(activity.videoView.getCurrentPosition() >= 12000);
    }

    @Test
    public void completionClosesAMovieAndShowsTheSpinnerForALiveChannel() throws Exception {
        Player2Activity movie = prepared(movie(202, "m3u8"), null);
        // The stream lasts 30 s. From 29 s, 1.5 s of looper time passes the end, and completion
        // finishes a film. A live channel's completion instead shows the spinner and keeps the
        // activity open.
        assertEquals(30000, movie.videoView.getDuration());
        movie.videoView.seekTo(29000);
        advance(1500);
        assertTrue(movie.isFinishing());

        Player2Activity live = prepared(channel(102, "Noticias Uno"), null);
        live.videoView.onCompletionListener.onCompletion(live.mediaPlayer);
        assertEquals(View.VISIBLE, live.progressBar.getVisibility());
        assertFalse(live.isFinishing());
    }

    private static void key(Player2Activity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void keysPlayPauseSeekWithinTheMovieAndOpenTheMenu() throws Exception {
        Player2Activity activity = prepared(movie(202, "m3u8"), null);
        assertTrue(activity.videoView.isPlaying());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(activity.videoView.isPlaying());
        activity.videoView.seekTo(4000);
        // Each key moves 10 s. Rewind from 4 s stops at 0, and fast forward from 0 gives 10 s.
        // From 25 s a forward jump to 35 s would pass the 30 s end, so the position stays at 25 s;
        // rewind then gives 15 s.
        key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, activity.videoView.getCurrentPosition());
        key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(10000, activity.videoView.getCurrentPosition());
        activity.videoView.seekTo(25000);
        key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(25000, activity.videoView.getCurrentPosition());
        key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(15000, activity.videoView.getCurrentPosition());
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(activity.videoView.isPlaying());
        // The TV key opens MenuActivity and finishes the player.
        key(activity, KeyEvent.KEYCODE_TV);
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
