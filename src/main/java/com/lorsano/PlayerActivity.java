/*
 * Plays one media item full-screen with ExoPlayer, building its URL from the stored credentials
 * and the item's stream id. onCreate reads the intent extras, fills the info overlay and, for
 * Stream items, a channel list, then calls initPlayer. initPlayer builds the track selector, load
 * control and player, adds the listeners and picks a progressive or HLS source from the URL's
 * extension. A source error either falls back to progressive loading, re-prepares HLS up to twice,
 * or shows a retry/exit dialog. The lifecycle callbacks pause, release and rebuild the player
 * depending on the SDK level, and releasePlayer saves the position that onTracksChanged seeks back
 * to after a rebuild.
 */
package com.lorsano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.lorsano.model.Media;
import com.lorsano.model.Stream;

import com.squareup.picasso.Picasso;
import app.ui.TrackSelectionDialog;
import app.ui.lists.StreamAdapter;
import app.net.HttpClient;

import java.util.List;

public class PlayerActivity extends AppCompatActivity {

    public PlayerView playerView;
    public SimpleExoPlayer player;

    /**
     * Posts the overlay-hiding runnable. The no-argument Handler constructor binds it to the
     * looper of the thread that constructs the activity.
     */
    public Handler handler;
    public Media media;
    public ProgressBar progressBar;
    /**
     * Last HLS source built by prepareHlsSource, or null if none was built. The Retry button uses
     * its nullness to choose which source to prepare again.
     */
    public HlsMediaSource hlsSource;
    /**
     * Counts automatic HLS re-preparations after source errors. Only onPlayerError changes it, and
     * it only grows, so the two automatic retries are shared by the whole life of the activity,
     * across player rebuilds.
     */
    public int retryCount = 0;
    /**
     * Playback position in milliseconds, saved by releasePlayer. 0 means there is nothing to
     * resume.
     */
    public long resumePosition = 0L;

    /**
     * Set only when the intent carries a "list" extra. When it is absent, the channel list is
     * filled from StreamsActivity.streams instead.
     */
    public List<Stream> streams;
    public String videoUrl;

    public StreamAdapter streamAdapter;
    public DefaultTrackSelector trackSelector;

    public RelativeLayout infoLayout;

    /**
     * Looked up only when the media is a Stream, so it stays null otherwise. onBackPressed checks
     * for that null.
     */
    public RelativeLayout channelsLayout;

    /**
     * Created on the first showInfoOverlay call and reused afterwards, so removeCallbacks always
     * cancels the same instance.
     */
    public Runnable hideInfoRunnable;

    public PlayerActivity() {
        handler = new Handler();
    }

    /**
     * Requests sticky immersive fullscreen with hidden navigation. It also installs a listener
     * that puts back the same flags whenever the fullscreen bit is cleared, for example when the
     * user swipes the bars in. onResume calls this on every resume, so the flags are reapplied and
     * the listener is replaced each time.
     */
    @SuppressLint("InlinedApi")
    public final void hideSystemUi() {
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
        );

        View decorView = this.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A zero FULLSCREEN bit in the reported visibility means the status bar
                        // came back.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            );
                        }
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Back closes an open channel list first. Only when the list is hidden or absent does it
        // reach the default back handling.
        if (channelsLayout != null && channelsLayout.getVisibility() == View.VISIBLE) {
            channelsLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        playerView = this.findViewById(R.id.videoView);
        progressBar = this.findViewById(R.id.progressBar);

        // The username and password are read from private shared preferences and are placed
        // directly into the URL path below.
        SharedPreferences prefs = getSharedPreferences("", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");

        // The "media" extra must be present, or the field access on the next line throws.
        media = getIntent().getExtras().getParcelable("media");

        // A null container extension marks a live item. With stream id 42 that gives baseUrl +
        // "live/user/pass/42.m3u8". A movie with extension "mkv" gives baseUrl +
        // "movie/user/pass/42.mkv".
        if (media.containerExtension == null) {

            videoUrl = HttpClient.baseUrl + "live/" + username + "/" + password + "/" + media.streamId + ".m3u8";
        } else {
            videoUrl = HttpClient.baseUrl + "movie/" + username + "/" + password + "/" + media.streamId + "." + media.containerExtension;
        }

        if (getIntent().getExtras().containsKey("list")) {
            streams = getIntent().getExtras().getParcelableArrayList("list");
        }

        infoLayout = this.findViewById(R.id.info_layout);
        ImageView logo = this.findViewById(R.id.logo);

        // streamIcon must be non-null. When it is empty, nothing is loaded and the logo view keeps
        // its layout content.
        if (!media.streamIcon.isEmpty()) {
            Picasso.get()
                    .load(media.streamIcon)
                    .into(logo, null);
        }

        TextView title = this.findViewById(R.id.title);
        setTitle(media.name);
        title.setText(media.name);
        // initPlayer reads videoUrl and ends in showInfoOverlay, which uses infoLayout. It must
        // therefore run after both are assigned above.
        initPlayer();

        ImageView audioTracks = this.findViewById(R.id.btn_audio);
        ImageView channelList = this.findViewById(R.id.btn_channel_list);

        // Only Stream items get the channel list. For any other Media the button is hidden, so the
        // click handler at the end never sees a null channelsLayout.
        if (media instanceof Stream) {
            channelsLayout = this.findViewById(R.id.channels_layout);

            RecyclerView recyclerView = this.findViewById(R.id.channel_list);
            streamAdapter = new StreamAdapter();
            if (streams == null) {
                streamAdapter.addStreams(StreamsActivity.streams);
            } else {
                streamAdapter.addStreams(streams);
            }
            streamAdapter.isPlayer = true;
            streamAdapter.activity = this;
            recyclerView.setHasFixedSize(true);
            // vertical, not reversed
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    this,
                    LinearLayoutManager.VERTICAL,
                    false
            );

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(streamAdapter);
            // scroll the channel list to its first item
            layoutManager.scrollToPositionWithOffset(0, 10);
        } else {
            channelList.setVisibility(View.GONE);
        }

        playerView.getVideoSurfaceView().setOnClickListener(v -> showInfoOverlay());

        // The lambda reads the trackSelector field at click time. The dialog therefore works on
        // the selector of the current player even after initPlayer has replaced it.
        audioTracks.setOnClickListener(v -> {
            DialogFragment dialog = TrackSelectionDialog.newInstance(
                    trackSelector,
                    dialogInterface -> {
                    }
            );

            // show the dialog through the fragment manager
            dialog.show(getSupportFragmentManager(), null);
        });

        channelList.setOnClickListener(v -> {
            channelsLayout.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Builds a new track selector, load control and player, adds the listeners, prepares the
     * source chosen from the URL and shows the overlay. onCreate calls it once. On SDK 23 and
     * below, onResume calls it again after onStop has released the player.
     */
    public final void initPlayer() {
        DefaultTrackSelector.Parameters params = DefaultTrackSelector.Parameters.DEFAULT_WITHOUT_CONTEXT.buildUpon().build();

        trackSelector = new DefaultTrackSelector();
        trackSelector.setParameters(params);

        // EXTENSION_RENDERER_MODE_ON adds any extension renderers found on the classpath, ranked
        // after the built-in ones.
        DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        // Library defaults are used for every buffer duration and byte target. The changes are
        // that time thresholds win over the byte target and that the back buffer is not kept from
        // a keyframe.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(DefaultLoadControl.DEFAULT_BACK_BUFFER_DURATION_MS, false)
                .build();

        player = new SimpleExoPlayer.Builder(this, rendererFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(this))
                .build();
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        playerView.setPlayer(player);
        // Keeps the last frame on screen while the player is released and replaced, so a rebuild
        // does not blank the view.
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setKeepScreenOn(true);

        Player.EventListener events = new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            // The saved position is applied here, once the new player reports tracks, rather than
            // right after prepare, which starts from the default position. For example, a player
            // released at 83000 ms seeks to 83000 on the first track change after the rebuild.
            @Override
            public void onTracksChanged(
                    TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                if (resumePosition > 0) {
                    player.seekTo(player.getCurrentWindowIndex(), resumePosition);
                    // Resumed once: a later track change does not seek back.
                    resumePosition = 0;
                }

                // The mapped info is null until a track selection has been made.
                // UNSUPPORTED_TRACKS means renderers of that type exist but none can play the
                // tracks offered, and each case gets its own toast.
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {

                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        Toast.makeText(getApplicationContext(), "Video no soportado", Toast.LENGTH_LONG)
                                .show();
                    }

                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        Toast.makeText(getApplicationContext(), "Audio no soportado", Toast.LENGTH_LONG)
                                .show();
                    }
                }

                System.out.println("Track Selections:" + trackSelections.length);
                System.out.println("Track Group:" + trackGroups.length);

                // The following loops only log. They print the renderer groups, the source groups
                // and the selections, each with the format at index 0. A null selection means that
                // renderer has nothing selected and is printed as "null".
                for (int i = 0; mappedTrackInfo != null && i < mappedTrackInfo.getRendererCount(); i++) {
                    for (int j = 0; j < mappedTrackInfo.getTrackGroups(i).length; j++) {
                        System.out.println("Track mappedTrackInfo " + i + ":" + j + "/" + mappedTrackInfo.getTrackGroups(i).get(j).length + " " + mappedTrackInfo.getTrackGroups(i).get(j).getFormat(0));
                    }
                }

                for (int i = 0; i < trackGroups.length; i++) {
                    System.out.println("Track Group " + i + ": " + trackGroups.get(i).length);
                    System.out.println("Track Group " + i + ": " + trackGroups.get(i).getFormat(0));
                }

                for (int i = 0; i < trackSelections.length; i++) {
                    if (trackSelections.get(i) == null) {
                        System.out.println("Track Selections " + i + ": null");
                    } else {
                        System.out.println("Track Selections: " + i + ": " + trackSelections.get(i).length());
                        System.out.println("Track Selections: " + i + ": " + trackSelections.get(i).getFormat(0));
                    }
                }
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // STATE_IDLE is not handled, so the spinner keeps whatever visibility it last had.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_ENDED:
                        progressBar.setVisibility(View.INVISIBLE);
                        playerView.setKeepScreenOn(false);
                        break;
                    case Player.STATE_READY:
                        playerView.setKeepScreenOn(true);
                        progressBar.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                error.printStackTrace();
                // Only source errors get automatic handling. When the message ends with the EXTM3U
                // header text, the same URL is prepared again as a progressive source without
                // using up a retry.
                if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                    if (error.getSourceException().getMessage().endsWith("#EXTM3U header.")) {
                        fallbackToProgressive(PlayerActivity.this);
                        return;
                    }

                    // Post-increment. On the first error 0<2 retries and the count becomes 1. On
                    // the second, 1<2 retries and it becomes 2. On the third, 2<2 fails and the
                    // dialog below opens.
                    if (retryCount++ < 2) {
                        prepareHlsSource();
                        return;
                    }
                }

                // Retry re-prepares the last built hlsSource, or the progressive source when no
                // HLS source was built, and exit finishes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Este contenido no está disponible ahora");
                builder.setPositiveButton("Reintentar", (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    // After a progressive fallback, hlsSource still holds the HLS source built
                    // earlier, so Retry goes back to HLS in that case.
                    player.setPlayWhenReady(true);
                    if (hlsSource == null)
                        prepareProgressiveSource();
                    else
                        player.prepare(hlsSource);
                });
                builder.setNegativeButton("Salir", (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                });
                builder.create().show();
            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }
        };
        player.addListener(events);

        playerView.setAspectRatioListener((targetAspectRatio, naturalAspectRatio, aspectRatioMismatch) -> {
        });

        // A zero height gives Infinity or NaN from the float division. Neither is below 1.5, so
        // zero-size reports leave the resize mode as it is.
        player.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                          float pixelWidthHeightRatio) {
                // Video narrower than 3:2, e.g. 4:3, switches to zoom; 16:9 and wider keep the
                // current mode. Nothing here sets the mode back.
                if (((float) width / height) < 1.5) {
                    playerView.setResizeMode(
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    );
                }
            }

            @Override
            public void onRenderedFirstFrame() {
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {

            }
        });

        // The extension runs from the last dot to the end, clipped to four characters. For
        // example, "42.mkv" gives ".mkv" and plays progressively, while "42.m3u8" gives ".m3u"
        // and, like a URL with no dot, goes to HLS.
        String extension = "";
        if (videoUrl.contains("."))
            extension = videoUrl.substring(videoUrl.lastIndexOf("."));
        if (extension.length() > 4)
            extension = extension.substring(0, 4);

        if (extension.equals(".mp4") || extension.equals(".mkv") || extension.equals(".avi")) {
            prepareProgressiveSource();
        } else {
            prepareHlsSource();
        }

        showInfoOverlay();
    }

    /**
     * Builds a new source on every call, replacing hlsSource. It is used for the first prepare and
     * for each automatic retry.
     */
    public final void prepareHlsSource() {
        playerView.setControllerAutoShow(true);
        playerView.setUseController(true);

        // Every segment and playlist request is sent with the fixed user-agent string given here.
        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataType -> new DefaultHttpDataSource("Lavf/57.71.100"));
        // allow chunkless preparation
        factory.setAllowChunklessPreparation(true);
        hlsSource = factory.createMediaSource(Uri.parse(videoUrl));

        player.setPlayWhenReady(true);
        player.prepare(hlsSource);
    }

    /**
     * The default extractors detect the container from the downloaded bytes. hlsSource is left
     * untouched.
     */
    public final void prepareProgressiveSource() {
        playerView.setControllerAutoShow(true);
        playerView.setUseController(true);

        DataSource.Factory dataSourceFactory = () -> new DefaultHttpDataSource("Lavf/57.71.100");

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy();

        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .setLoadErrorHandlingPolicy(loadErrorPolicy)
                .setContinueLoadingCheckIntervalBytes(ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES)
                .createMediaSource(MediaItem.fromUri(videoUrl));

        player.setPlayWhenReady(true);
        player.prepare(videoSource);
    }

    @Override
    public void onStop() {
        super.onStop();
        // When Util.SDK_INT <= 23 the player is released here and rebuilt in onResume. Above that
        // threshold it lives until onDestroy. The same threshold in onStop, onResume and onDestroy
        // must stay in step.
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }

            releasePlayer();
        }
    }

    /**
     * Playback pauses on every pause. The null check covers a player already released by onStop on
     * older SDKs.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            player.setPlayWhenReady(false);

            playerView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        hideSystemUi();

        // Only the SDK 23-and-below path ever nulls the player before onDestroy. Above that level
        // the player from onCreate is still present when playWhenReady is set on the next line.
        if (Util.SDK_INT <= 23 && player == null)
            initPlayer();

        player.setPlayWhenReady(true);

        if (playerView != null) {
            playerView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Above SDK 23 the player is released here, before super.onDestroy, because onStop left it
        // alive.
        if (Util.SDK_INT > 23)
            releasePlayer();

        super.onDestroy();
    }

    /**
     * Saves the position for onTracksChanged to restore. It then releases the player and nulls the
     * field, which is how onResume tells that a rebuild is needed, and detaches the view.
     */
    public final void releasePlayer() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();

            player.release();
            this.player = null;

            playerView.setPlayer(null);
        }
    }

    /**
     * Each call shows the info layout and restarts a 5000 ms timer that hides it again. Taps at 0
     * s and 3 s hide it at 8 s. The first call also hides the controller right after showing it.
     */
    public final void showInfoOverlay() {
        infoLayout.setVisibility(View.VISIBLE);
        playerView.showController();

        if (hideInfoRunnable == null) {
            hideInfoRunnable = () -> infoLayout.setVisibility(View.GONE);
            playerView.hideController();
        }

        handler.removeCallbacks(hideInfoRunnable);
        handler.postDelayed(hideInfoRunnable, 5000);
    }

    /**
     * Prepares a progressive source on the given activity and leaves its hlsSource as it was.
     */
    public static void fallbackToProgressive(PlayerActivity playerActivity) {
        playerActivity.prepareProgressiveSource();
    }
}
