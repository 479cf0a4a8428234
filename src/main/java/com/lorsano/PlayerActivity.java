package com.lorsano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.b.k.g;
import c.b.k.h;
import c.u.y;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lorsano.model.Media;
import com.lorsano.model.Stream;

import d.c.a.a.d1.j;
import d.c.a.a.d1.m;
import d.c.a.a.e1.a0;
import d.c.a.a.e1.e_2;
import d.c.a.a.f1.n;
import d.c.a.a.g0;
import d.c.a.a.i0;
import d.c.a.a.j0;
import d.c.a.a.o;
import d.c.a.a.p0;
import d.c.a.a.q;
import d.c.a.a.q0;
import d.c.a.a.t;
import d.c.a.a.v;
import d.c.a.a.x;
import d.c.a.a.z;
import d.c.a.a.z0.u;
import app.ui.TrackSelectionDialog;
import app.ui.lists.StreamAdapter;
import app.net.HttpClient;

import java.util.Collections;
import java.util.List;

public class PlayerActivity extends h {

    public PlayerView playerView;
    public p0 player;

    public Handler handler;
    public Media media;
    public ProgressBar progressBar;
    public HlsMediaSource hlsSource;
    public int retryCount = 0;
    public long resumePosition = 0L;

    public List<Stream> streams;
    public String videoUrl;

    public StreamAdapter streamAdapter;
    public DefaultTrackSelector trackSelector;

    public RelativeLayout infoLayout;

    public RelativeLayout channelsLayout;

    public Runnable hideInfoRunnable;

    /**
     * Handler() binds to the constructing thread's looper, and it is later used to post the
     * overlay hide runnable.
     */
    public PlayerActivity() {
        new Handler();
        handler = new Handler();

        Runnable runnable = () -> hideSystemUi();
    }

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

        // setOn...Listener replaces any earlier listener, so calling this from every onResume does
        // not stack listeners.
        View decorView = this.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-applies the same immersive flags whenever a change arrives without
                        // the fullscreen bit, so the system bars do not stay visible.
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
        // reach f.a().
        if (channelsLayout != null && channelsLayout.getVisibility() == View.VISIBLE) {
            channelsLayout.setVisibility(View.GONE);
        } else {
            f.a();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        playerView = this.findViewById(R.id.videoView);
        progressBar = this.findViewById(R.id.progressBar);

        SharedPreferences prefs = getSharedPreferences("", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");

        // Assumes the launching intent carries extras with a "media" parcelable; without them this
        // line or the next one throws.
        media = getIntent().getExtras().getParcelable("media");

        // A null containerExtension selects the live URL ending in ".m3u8". Otherwise the URL ends
        // in streamId + "." + extension, e.g. 42 and "mkv" give ".../42.mkv", which initPlayer
        // then plays as a progressive file.
        if (media.containerExtension == null) {

            videoUrl = HttpClient.baseUrl + "live/" + username + "/" + password + "/" + media.streamId + ".m3u8";
        } else {
            videoUrl = HttpClient.baseUrl + "movie/YOUR_USERNAME/YOUR_PASSWORD/" + media.streamId + "." + media.containerExtension;
        }

        // "list" is optional. When it is absent, streams stays null and the channel list falls
        // back to StreamsActivity.streams.
        if (getIntent().getExtras().containsKey("list")) {
            streams = getIntent().getExtras().getParcelableArrayList("list");
        }

        infoLayout = this.findViewById(R.id.info_layout);
        ImageView logo = this.findViewById(R.id.logo);

        if (!media.streamIcon.isEmpty()) {
            d.e.a.u.a()
                    .a(media.streamIcon)
                    .a(logo, null);
        }

        TextView title = this.findViewById(R.id.title);
        setTitle(media.name);
        title.setText(media.name);
        // initPlayer reads videoUrl and ends by calling showInfoOverlay, which uses infoLayout, so
        // both must be set before this call.
        initPlayer();

        ImageView audioTracks = this.findViewById(R.id.btn_audio);
        ImageView channelList = this.findViewById(R.id.btn_channel_list);

        // Only Stream media get a channel list. For other media the button is hidden and
        // channelsLayout stays null, which onBackPressed checks for.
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
                    1,
                    false
            );

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(streamAdapter);
            // scroll the channel list to its first item
            ((LinearLayoutManager) recyclerView.getLayoutManager()).z = 0;
            ((LinearLayoutManager) recyclerView.getLayoutManager()).A = 10;
            LinearLayoutManager.SavedState state = ((LinearLayoutManager) recyclerView.getLayoutManager()).B;
            if (state != null) {
                state.b = -1;
            }
            ((LinearLayoutManager) recyclerView.getLayoutManager()).o();
        } else {
            channelList.setVisibility(View.GONE);
        }

        // Tapping the video shows the info overlay again and restarts its five second hide timer.
        playerView.getVideoSurfaceView().setOnClickListener(v -> showInfoOverlay());

        audioTracks.setOnClickListener(v -> {
            // trackSelector is created in initPlayer, which onCreate runs before this listener can
            // fire.
            c.l.a.b_2 dialog = TrackSelectionDialog.newInstance(
                    trackSelector,
                    dialogInterface -> {
                    }
            );

            // show the dialog through the fragment manager
            c.l.a.j fragmentManager = g.a.f;
            dialog.g0 = false;
            dialog.h0 = true;
            c.l.a.a transaction = new c.l.a.a(fragmentManager);
            transaction.a(0, dialog, null, 1);
            transaction.a(false);
        });

        // Reachable only for Stream media, since the button is hidden otherwise and channelsLayout
        // would still be null.
        channelList.setOnClickListener(v -> {
            channelsLayout.setVisibility(View.VISIBLE);
        });

    }

    public final void initPlayer() {
        // load control parameter checks
        e_2.a(true);
        e_2.a(true);
        e_2.b(true);
        e_2.b(true);
        t.a(2500, 0, "bufferForPlaybackMs", "0");
        t.a(5000, 0, "bufferForPlaybackAfterRebufferMs", "0");
        t.a(10000, 2500, "minBufferMs", "bufferForPlaybackMs");
        t.a(10000, 5000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        t.a(30000, 10000, "maxBufferMs", "minBufferMs");
        e_2.b(true);
        t.a(2500, 0, "bufferForPlaybackMs", "0");
        t.a(5000, 0, "bufferForPlaybackAfterRebufferMs", "0");
        t.a(10000, 2500, "minBufferAudioMs", "bufferForPlaybackMs");
        t.a(10000, 2500, "minBufferVideoMs", "bufferForPlaybackMs");
        t.a(10000, 5000, "minBufferAudioMs", "bufferForPlaybackAfterRebufferMs");
        t.a(10000, 5000, "minBufferVideoMs", "bufferForPlaybackAfterRebufferMs");
        t.a(30000, 10000, "maxBufferMs", "minBufferAudioMs");
        t.a(30000, 10000, "maxBufferMs", "minBufferVideoMs");
        t.a(0, 0, "backBufferDurationMs", "0");
        long minBufferMs = 10000;
        q.a(minBufferMs);
        q.a(minBufferMs);
        q.a(30000);
        q.a(2500);
        q.a(5000);
        q.a(0);

        DefaultTrackSelector.Parameters params = new DefaultTrackSelector.c_2(
                DefaultTrackSelector.Parameters.D
        ).a();

        trackSelector = new DefaultTrackSelector();
        trackSelector.a(params);

        v rendererFactory = new v(this, null, 1);

        t loadControl = new t(
                new j(true, 65536),
                15000,
                50000,
                50000,
                2500,
                5000,
                -1,
                true,
                0,
                false
        );

        player = new p0(
                this,
                rendererFactory,
                trackSelector,
                loadControl,
                null,
                y.a(this),
                new d.c.a.a.r0.a.a_2(),
                a0.a()
        );
        player.z();
        player.c.a(1);

        playerView.setPlayer(player);
        // Keeps the last video frame on screen when the player is reset or replaced, e.g. across
        // the release and rebuild in onStop and onResume.
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setKeepScreenOn(true);

        j0.a events = new j0.a() {
            @Override
            public void a(q0 timeline, Object manifest, int reason) {

            }

            @Override
            public void a(
                    TrackGroupArray trackGroups, d.c.a.a.b1.j trackSelections) {

                // Seeks only when a positive resumePosition has been stored. This runs on every
                // track change.
                if (resumePosition > 0) {
                    player.a(player.t(), resumePosition);
                }

                d.c.a.a.b1.e_2.a mappedTrackInfo = trackSelector.c;
                if (mappedTrackInfo != null) {

                    // 2 = video, 1 = audio; 1 = unsupported tracks
                    if (mappedTrackInfo.a(2) == 1) {
                        Toast.makeText(getApplicationContext(), "Video no soportado", Toast.LENGTH_LONG)
                                .show();
                    }

                    if (mappedTrackInfo.a(1) == 1) {
                        Toast.makeText(getApplicationContext(), "Audio no soportado", Toast.LENGTH_LONG)
                                .show();
                    }
                }

                System.out.println("Track Selections:" + trackSelections.a);
                System.out.println("Track Group:" + trackGroups.b);

                // Debug dump to standard output. Each group listed is expected to hold at least
                // one entry at index 0.
                for (int i = 0; i < mappedTrackInfo.a; i++) {
                    for (int j = 0; j < mappedTrackInfo.c[i].b; j++) {
                        System.out.println("Track mappedTrackInfo " + i + ":" + j + "/" + mappedTrackInfo.c[i].c[j].b + " " + mappedTrackInfo.c[i].c[j].c[0]);
                    }
                }

                for (int i = 0; i < trackGroups.b; i++) {
                    System.out.println("Track Group " + i + ": " + trackGroups.c[i].b);
                    System.out.println("Track Group " + i + ": " + trackGroups.c[i].c[0]);
                }

                for (int i = 0; i < trackSelections.a; i++) {
                    if (trackSelections.b[i] == null) {
                        System.out.println("Track Selections " + i + ": null");
                    } else {
                        System.out.println("Track Selections: " + i + ": " + trackSelections.b[i].length());
                        System.out.println("Track Selections: " + i + ": " + trackSelections.b[i].a(0));
                    }
                }

                new DefaultTrackSelector.SelectionOverride(0, 0);
                DefaultTrackSelector.Parameters parameters = trackSelector.e.get();
                new DefaultTrackSelector.c_2(parameters);
            }

            @Override
            public void a(boolean isLoading) {

            }

            @Override
            public void a(boolean playWhenReady, int playbackState) {
                // Other states leave the progress bar and the screen flag as they are.
                switch (playbackState) {
                    case 2: // buffering
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case 4: // ended
                        progressBar.setVisibility(View.INVISIBLE);
                        playerView.setKeepScreenOn(false);
                        break;
                    case 3: // ready
                        playerView.setKeepScreenOn(true);
                        progressBar.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void b(int repeatMode) {
                i0.a(this, repeatMode);
            }

            @Override
            public void c(boolean shuffleModeEnabled) {
                i0.a(this, shuffleModeEnabled);
            }

            @Override
            public void a(ExoPlaybackException error) {
                error.printStackTrace();
                // 0 = source error
                if (error.b == 0) {
                    // A playlist that lacks this header is treated as a plain media file. Playback
                    // switches to a progressive source for the same URL without using a retry.
                    if (error.getMessage().endsWith("#EXTM3U header.")) {
                        fallbackToProgressive(PlayerActivity.this);
                        return;
                    }

                    // The post-increment allows retries while the count is 0 and 1, so there are
                    // two HLS re-prepares before the dialog appears. Nothing in this class resets
                    // the count, so the limit covers the whole activity life.
                    if (retryCount++ < 2) {
                        prepareHlsSource();
                        return;
                    }
                }

                // Retry re-prepares the last built hlsSource, and exit finishes the activity.
                g.a builder = new g.a(PlayerActivity.this);
                AlertController.b_2 params = builder.a;
                params.f = "Error";
                params.h = "Este contenido no está disponible ahora";
                params.i = "Reintentar";
                params.j = (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    player.a(true);
                    player.a(hlsSource);
                };
                params.k = "Salir";
                params.l = (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                };
                builder.a().show();
            }

            @Override
            public void b() {

            }

            @Override
            public void a(g0 playbackParameters) {

            }

            @Override
            public void d(int reason) {

            }

            @Override
            public void c(int state) {

            }

            @Override
            public void b(boolean isLoading) {

            }
        };
        player.z();
        player.c.h.addIfAbsent(new o.a(events));

        playerView.setAspectRatioListener((targetAspectRatio, naturalAspectRatio, aspectRatioMismatch) -> {
        });

        player.f.add(new d.c.a.a.f1.o() {
            @Override
            public void a(int width, int height, int unappliedRotationDegrees,
                          float pixelWidthHeightRatio) {
                // This is integer division, so 1920/1080 gives 1 and 16:9 video also switches to
                // zoom. Only ratios of 2 or more, e.g. 2560/1080, keep the current mode. Nothing
                // here sets the mode back.
                if ((width / height) < 1.5) {
                    playerView.setResizeMode(
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    );
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                params.gravity = Gravity.CENTER;
            }

            @Override
            public void a() {
                n.a(this);
            }

            @Override
            public void a(int i, int i1) {

            }
        });

        // The extension is taken from the last "." and cut to four characters. "movie/.../42.mkv"
        // gives ".mkv" and goes progressive, while ".m3u8" becomes ".m3u" and goes to HLS.
        // Matching is case-sensitive, so ".MP4" also goes to HLS.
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
     * Builds a new HLS source on every call, including error retries, and keeps it in hlsSource
     * for the retry dialog.
     */
    public final void prepareHlsSource() {
        playerView.setControllerAutoShow(true);
        playerView.setUseController(true);

        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataType -> {
            d.c.a.a.d1.l dataSource = new d.c.a.a.d1.l("Lavf/57.71.100");
            return dataSource;
        });
        // allow chunkless preparation
        e_2.b(!factory.j);
        factory.h = true;
        hlsSource = factory.createMediaSource(Uri.parse(videoUrl));

        player.a(true);
        player.a(hlsSource);
    }

    /**
     * Used for file extensions and for the fallback when the HLS header is missing.
     */
    public final void prepareProgressiveSource() {
        playerView.setControllerAutoShow(true);
        playerView.setUseController(true);

        d.c.a.a.d1.g.a dataSourceFactory = () -> {
            d.c.a.a.d1.l dataSource = new d.c.a.a.d1.l("Lavf/57.71.100");
            return dataSource;
        };

        d.c.a.a.v0.e_2 extractorsFactory = new d.c.a.a.v0.e_2();
        m loadErrorPolicy = new m();

        u videoSource = new u(
                Uri.parse(videoUrl),
                dataSourceFactory,
                extractorsFactory,
                loadErrorPolicy,
                null,
                1048576,
                null
        );

        player.a(true);
        player.a(videoSource);
    }

    @Override
    public void onStop() {
        super.onStop();
        // When a0.a_4 <= 23 the player is released here and rebuilt in onResume. Above that
        // threshold it lives until onDestroy. The same threshold in onStop, onResume and onDestroy
        // must stay in step.
        if (a0.a_4 <= 23) {
            if (playerView != null) {
                if (playerView.d_4 instanceof d.c.a.a.c1.q.h) {
                    ((d.c.a.a.c1.q.h) playerView.d_4).onPause();
                }
            }

            releasePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            player.a(false);

            View surface = playerView.d_4;
            if (surface instanceof d.c.a.a.c1.q.h) {
                ((d.c.a.a.c1.q.h) surface).onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        hideSystemUi();

        // Rebuilds only on the path where onStop released the player. On the other path the next
        // line relies on the player still existing from onCreate.
        if (a0.a_4 <= 23 && player == null)
            initPlayer();

        player.a(true);

        if (playerView != null) {
            View surface = playerView.d_4;
            if (surface instanceof d.c.a.a.c1.q.h) {
                ((d.c.a.a.c1.q.h) surface).onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors onStop: on the other path the player has already been released there.
        if (a0.a_4 > 23)
            releasePlayer();

        super.onDestroy();
    }

    /**
     * Does nothing once player is null, so a second call has no effect.
     */
    public final void releasePlayer() {
        if (player != null) {
            long resumePosition = player.getCurrentPosition();

            player.t();
            player.z();
            player.n.a(true);
            x playerImpl = player.c;
            Integer.toHexString(System.identityHashCode(playerImpl));
            String version = a0.e;
            z.a();
            playerImpl.f.g();

            playerImpl.e.removeCallbacksAndMessages(null);
            playerImpl.t = playerImpl.a(
                    false,
                    false,
                    1
            );

            player.y();
            if (player.q_2 != null) {
                if (player.r) {
                    player.q_2.release();
                }
                player.q_2 = null;
            }
            if (player.A != null) {
                player.A.a(player.m);
                player.A = null;
            }
            if (player.G) {
                throw null;
            }
            player.l.a(player.m);
            player.B = Collections.emptyList();
            // Clearing the field lets onResume detect the released player and build a new one.
            this.player = null;

            playerView.setPlayer(null);
        }
    }

    /**
     * Shows the overlay and hides it again after 5000 ms. The runnable is created once so that
     * removeCallbacks always matches the pending instance. Repeated calls therefore push the hide
     * back instead of queueing several hides.
     */
    public final void showInfoOverlay() {
        infoLayout.setVisibility(View.VISIBLE);
        playerView.b(playerView.e());

        if (hideInfoRunnable == null) {
            hideInfoRunnable = () -> infoLayout.setVisibility(View.GONE);
            playerView.c();
        }

        handler.removeCallbacks(hideInfoRunnable);
        handler.postDelayed(hideInfoRunnable, 5000);
    }

    /**
     * Static entry point called from the anonymous player listener.
     */
    public static void fallbackToProgressive(PlayerActivity playerActivity) {
        playerActivity.prepareProgressiveSource();
    }
}
