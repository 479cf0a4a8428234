/*
 * Plays one media item full screen and reacts to remote-control keys. onCreate builds the stream
 * URL from the Media extra and the stored username and password, choosing a live, series or movie
 * path. It then wires prepared, info, error and completion listeners on the video view and finally
 * calls startPlayback, which points the view at that URL and opens it. The prepared listener fills
 * audioTracks and caches mediaPlayer, which showAudioDialog reads later, so the audio dialog does
 * nothing until playback has been prepared. streamType is set once in onCreate and decides
 * seeking, media controls and channel-list behaviour everywhere else.
 */
package com.lorsano;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.HttpClient;
import app.player.PlayerController;
import app.ui.Player2ClickListener;
import app.ui.Player2LayoutListener;
import app.ui.Player2SystemUiListener;
import app.ui.lists.StreamAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.lorsano.media.IjkVideoView;
import com.lorsano.model.AudioTrack;
import com.lorsano.model.Media;
import com.lorsano.model.Stream;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Full-screen player activity; open it through start or startWithList so the required "media"
 * extra is present.
 */
public class Player2Activity extends AppCompatActivity {

    public ProgressBar progressBar;
    /**
     * Errors since the last successful prepare; it is reset to 0 by the prepared listener and by
     * the dialog's retry button.
     */
    public int retryCount;
    /**
     * Position captured on a non-live error so the reopened video can seek back to it.
     */
    public long savedPosition;
    public IjkVideoView videoView;
    public Media media;
    public ImageView audioButton;
    public RelativeLayout infoLayout;
    public StreamAdapter channelAdapter;

    public RecyclerView channelRecycler;
    /**
     * Static, so it is shared by every instance; toggleChannelList scrolls to it only when it is
     * greater than zero, and onBackPressed resets it to 0.
     */
    public static int lastChannelPosition;

    public RelativeLayout channelsLayout;
    public Handler handler = new Handler();
    /**
     * Created once in onCreate; the same instance must be used so showInfo's removeCallbacks can
     * cancel a pending hide.
     */
    public Runnable hideInfoTask;
    public List<Stream> streamList;
    /**
     * Null until the first prepared callback; showAudioDialog calls selectTrack on it.
     */
    public IMediaPlayer mediaPlayer;
    /**
     * Audio entries found at prepare time, each keeping its index in the player's track-info array
     * as its id.
     */
    public List<AudioTrack> audioTracks;
    public String streamUrl;
    // 1 marks a live stream
    public int streamType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Missing keys fall back to empty strings, which are then inserted into the URL as they
        // are.
        SharedPreferences preferences = getSharedPreferences("", Context.MODE_PRIVATE);
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");

        // getExtras() and the "media" parcelable must be present, or the following dereferences
        // throw.
        media = getIntent().getExtras().getParcelable("media");
        // No container extension marks live content. With streamId 42 the URL becomes baseUrl +
        // "live/u/p/42.m3u8", where u and p are the stored credentials.
        if (media.containerExtension == null) {
            streamType = 1;
            streamUrl = HttpClient.baseUrl +
                    "live/" +
                    username +
                    "/" +
                    password +
                    "/" +
                    media.streamId +
                    ".m3u8";
        } else {
            // A positive id selects the series path keyed by id; otherwise the movie path keyed by
            // streamId is used. For example, id 0, streamId 42 and extension "mp4" give baseUrl +
            // "movie/u/p/42.mp4".
            if (media.id > 0) {
                streamUrl = HttpClient.baseUrl +
                        "series/" +
                        username +
                        "/" +
                        password +
                        "/" +
                        media.id +
                        "." +
                        media.containerExtension;
            } else {
                streamUrl = HttpClient.baseUrl +
                        "movie/" +
                        username +
                        "/" +
                        password +
                        "/" +
                        media.streamId +
                        "." +
                        media.containerExtension;
            }
        }

        // The list extra is optional; without it the channel list falls back to
        // StreamsActivity.streams.
        if (getIntent().getExtras().containsKey("list")) {
            streamList = getIntent().getExtras().getParcelableArrayList("list");
        }

        videoView = findViewById(R.id.videoView);
        PlayerController mediaController = new PlayerController(this);
        // Handles the same keys as onKeyDown for events delivered to the controller; returning
        // false for any other key lets it propagate.
        mediaController.setOnKeyListener((v, keyCode, event) -> {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    finish();
                    return true;
                case KeyEvent.KEYCODE_TV:
                case KeyEvent.KEYCODE_TV_CONTENTS_MENU:
                    startActivity(new Intent(this, MenuActivity.class));
                    finish();
                    return true;
                case KeyEvent.KEYCODE_INFO:
                    showInfo();
                    return true;
                case KeyEvent.KEYCODE_PROG_GREEN:
                    if (streamType == 1) {
                        toggleChannelList();
                    }
                    return true;
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    showAudioDialog();
                    return true;
            }
            return false;
        });
        // Live streams never get a media controller, so only non-live content shows seek controls.
        if (streamType != 1) {
            videoView.setMediaController(mediaController);
        }

        videoView.setOnClickListener(new Player2ClickListener(this));

        // The native libraries must be loaded before the first openVideo in startPlayback.
        IjkMediaPlayer.loadLibrariesOnce(null);

        // Scans the track info for audio tracks and marks the one the player reports as selected.
        // For example, tracks [video, audio, audio] with track 2 selected give two entries with
        // ids 1 and 2, the second one marked. The button appears only when there is more than one
        // track.
        videoView.setOnPreparedListener(iMediaPlayer -> {
            mediaPlayer = iMediaPlayer;
            retryCount = 0;
            progressBar.setVisibility(View.INVISIBLE);
            ITrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            int audioTrackId = mediaPlayer.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            audioTracks = new ArrayList<>();
            for (int i = 0; i < trackInfo.length; i++) {
                int trackType = trackInfo[i].getTrackType();
                if (trackType == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (audioTrackId == i) {
                        audioTracks.add(new AudioTrack(i, trackInfo[i].getInfoInline(), true));
                    } else {
                        audioTracks.add(new AudioTrack(i, trackInfo[i].getInfoInline()));
                    }
                }
            }
            if (audioTracks.size() > 1) {
                audioButton.setVisibility(View.VISIBLE);
            }
        });

        // Shows the spinner only while the player reports buffering; returning false leaves the
        // event for other handlers.
        videoView.setOnInfoListener((iMediaPlayer, what, extra) -> {
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
            }
            return false;
        });

        videoView.setOnErrorListener((iMediaPlayer, what, extra) -> {
            System.out.println("onError " + what);
            // Post-increment means the first two errors (counts 0 and 1) retry, and the third
            // shows the dialog.
            if (retryCount++ < 2) {
                // A live stream is restarted from scratch after one second; on-demand content
                // records its current position, seeks to it and reopens the same source.
                if (streamType == 1) {
                    new Handler()
                            .postDelayed(this::startPlayback, 1000);
                } else {
                    savedPosition = iMediaPlayer.getCurrentPosition();
                    if (savedPosition > 0) {
                        videoView.seekTo((int) savedPosition);
                        savedPosition = 0;
                    }
                    videoView.openVideo();
                }
            } else {
                String streamName = streamType == 1 ? "canal" : "video";
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("Ok", (dialogInterface, which) -> finish());
                // Retrying resets the counter, so the player again gets two automatic retries
                // before this dialog returns.
                builder.setNeutralButton("Reintentar", (dialogInterface, which) -> {
                    retryCount = 0;
                    startPlayback();
                    dialogInterface.dismiss();
                });
                builder.setTitle("Lo sentimos este " + streamName + " no esta disponible, intente mas tarde");
                Dialog alertErrorDialog = builder.create();
                // Returning true for every key means only the buttons or Back close the dialog,
                // and Back also ends the activity.
                alertErrorDialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                        dialogInterface.dismiss();
                    }
                    return true;
                });
                alertErrorDialog.show();
            }
            return false;
        });

        // Reaching the end of a live stream shows the spinner and keeps the activity open; any
        // other content closes the player.
        videoView.setOnCompletionListener(iMediaPlayer -> {
            System.out.println("Completion");
            if (streamType == 1) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                finish();
            }
        });

        infoLayout = findViewById(R.id.info_layout);

        ImageView logo = findViewById(R.id.logo);
        // The logo is loaded only for a non-empty icon URL; otherwise the view keeps its layout
        // default.
        if (media.streamIcon != null && !media.streamIcon.isEmpty()) {
            Picasso.get().load(media.streamIcon).into(logo, null);
        }
        TextView name = findViewById(R.id.title);
        setTitle(media.name);
        name.setText(media.name);
        if (hideInfoTask == null) {
            hideInfoTask = () -> infoLayout.setVisibility(View.GONE);
        }
        // Stores the layout's visibility as an Integer tag before the global layout listener is
        // attached.
        infoLayout.setTag(infoLayout.getVisibility());
        infoLayout.getViewTreeObserver().addOnGlobalLayoutListener(new Player2LayoutListener(this));
        // infoLayout and hideInfoTask are both set at this point, which showInfo requires.
        showInfo();

        progressBar = findViewById(R.id.progressBar);
        audioButton = findViewById(R.id.btn_audio);
        ImageView channelsButton = findViewById(R.id.btn_channel_list);

        // The channel list exists only for Stream media. A missing or empty list extra falls back
        // to the static StreamsActivity.streams. For other media the button is hidden, so
        // toggleChannelList is not reachable through it while channelsLayout is null.
        if (media instanceof Stream) {
            channelsLayout = findViewById(R.id.channels_layout);
            channelRecycler = findViewById(R.id.channel_list);
            channelAdapter = new StreamAdapter();
            if (streamList == null || streamList.size() == 0) {
                channelAdapter.addStreams(StreamsActivity.streams);
            } else {
                channelAdapter.addStreams(streamList);
            }
            channelAdapter.isPlayer = true;
            channelAdapter.activity = this;
            channelRecycler.setHasFixedSize(true);
            channelRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            channelRecycler.setAdapter(channelAdapter);
        } else {
            channelsButton.setVisibility(View.GONE);
        }

        audioButton.setOnClickListener(v -> showAudioDialog());
        channelsButton.setOnClickListener(v -> toggleChannelList());

        // Starts playback only after every listener and view reference is in place.
        startPlayback();

    }

    @Override
    public void onDestroy() {
        if (videoView != null) {
            IMediaPlayer player = videoView.mediaPlayer;
            if (player != null) {
                player.stop();
                videoView.mediaPlayer.release();
                videoView.mediaPlayer = null;
                videoView.currentState = IjkVideoView.STATE_IDLE;
                videoView.targetState = IjkVideoView.STATE_IDLE;
                ((AudioManager) videoView.appContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
            }
        }
        IjkMediaPlayer.native_profileEnd();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Playback pauses whenever the activity leaves the foreground.
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive sticky full-screen flags are reapplied on every resume, because the system can
        // clear them while the activity is in the background.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new Player2SystemUiListener(this, decorView));
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_INFO:
                showInfo();
                return true;
            case KeyEvent.KEYCODE_PROG_RED:
                return false;
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (streamType == 1) {
                    toggleChannelList();
                }
                return true;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                showAudioDialog();
                return true;
            case KeyEvent.KEYCODE_TV:
            case KeyEvent.KEYCODE_TV_CONTENTS_MENU:
                startActivity(new Intent(this, MenuActivity.class));
                finish();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                return true;
            // Seeks 10 s forward only if the target is still before the end. At position 95000
            // with duration 100000, the target 105000 is not less than the duration, so nothing
            // happens.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (streamType != 1) {
                    int duration = videoView.getDuration();
                    int currentPosition = videoView.getCurrentPosition() + 10000;
                    if (currentPosition < duration) {
                        videoView.seekTo(currentPosition);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                videoView.start();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                videoView.pause();
                return true;
            // Seeks 10 s back, clamped at the start: position 4000 gives -6000, so the player
            // seeks to 0.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (streamType != 1) {
                    int currentPosition = videoView.getCurrentPosition() - 10000;
                    if (currentPosition > 0) {
                        videoView.seekTo(currentPosition);
                    } else {
                        videoView.seekTo(0);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_GUIDE:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        lastChannelPosition = 0;
        if (channelsLayout != null && channelsLayout.getVisibility() == View.VISIBLE) {
            channelsLayout.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Each call cancels the pending hide and posts a new one, so the info panel stays visible for
     * 5 s after the latest call. For non-live content the media controls are toggled as well.
     */
    public final void showInfo() {
        infoLayout.setVisibility(View.VISIBLE);
        infoLayout.requestFocus();
        if (streamType != 1) {
            videoView.toggleMediaControls();
        }
        handler.removeCallbacks(hideInfoTask);
        handler.postDelayed(hideInfoTask, 5000);
        infoLayout.requestFocus();
    }

    /**
     * Clears headers and the data source and flags the source as changed before openVideo, so the
     * view reopens streamUrl itself. It is used for the first start, for live retries and for the
     * dialog's retry button. The streaming flag is only ever set to true here.
     */
    public final void startPlayback() {
        if (streamType == 1) {
            videoView.setStreaming(true);
        }
        videoView.uri = Uri.parse(streamUrl);
        videoView.headers = null;
        videoView.dataSource = null;
        videoView.sourceChanged = true;
        videoView.openVideo();
        videoView.requestLayout();
        videoView.invalidate();
    }

    /**
     * Returns early until the prepared callback has built audioTracks.
     */
    public final void showAudioDialog() {
        if (audioTracks == null) {
            return;
        }
        List<String> audioTracksName = new ArrayList<>();
        // Stays 0 when no entry is marked, so the first track is preselected.
        int selectedTrack = 0;

        System.out.println("audioTracks size: " + audioTracks.size());

        for (int i = 0; i < audioTracks.size(); i++) {
            audioTracksName.add(audioTracks.get(i).info);
            if (audioTracks.get(i).isSelected) {
                selectedTrack = i;
            }
        }
        AlertDialog.Builder audioDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Player2Activity.this, R.style.MyAlertDialogStyle));
        audioDialogBuilder.setIcon(R.drawable.logo);
        audioDialogBuilder.setTitle("Seleccione el audio");
        // which indexes audioTracks, and its id (the track-info index) is what the player selects.
        audioDialogBuilder.setSingleChoiceItems(audioTracksName.toArray(new String[audioTracksName.size()]), selectedTrack, (dialog, which) -> {
            mediaPlayer.selectTrack(audioTracks.get(which).id);
            dialog.dismiss();
            Toast.makeText(Player2Activity.this, audioTracks.get(which)
                            .info,
                    Toast.LENGTH_SHORT)
                    .show();
        });
        audioDialogBuilder.create().show();
    }

    /**
     * Expects channelsLayout and channelRecycler to be set, which onCreate only does for Stream
     * media.
     */
    public final void toggleChannelList() {
        if (lastChannelPosition > 0) {
            channelRecycler.scrollToPosition(lastChannelPosition);
        }
        // When hiding, the layout becomes GONE only once the slide-out finishes, so it stays
        // visible while it animates. When showing, it is made visible first so the slide-in can be
        // seen.
        if (channelsLayout.getVisibility() == View.VISIBLE) {
            final Animation slideLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left);
            slideLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    channelsLayout.setVisibility(View.GONE);
                }
            });
            channelsLayout.startAnimation(slideLeft);
        } else {
            channelsLayout.setVisibility(View.VISIBLE);
            final Animation slideRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right);
            channelsLayout.startAnimation(slideRight);
        }

    }

    /**
     * Opens the player without a list extra, so a channel list falls back to
     * StreamsActivity.streams.
     */
    public static void start(Context context, final Media media) {
        final Intent intent = new Intent(context, Player2Activity.class);
        intent.putExtra("media", media);
        context.startActivity(intent);
    }

    /**
     * The streams passed here become the channel list when non-empty.
     */
    public static void startWithList(
            Context context,
            final Media media,
            ArrayList<Stream> streams) {
        final Intent intent = new Intent(context, Player2Activity.class);
        intent.putExtra("media", media);
        intent.putParcelableArrayListExtra("list", streams);
        context.startActivity(intent);
    }

    /**
     * Static entry point that lets other classes holding the activity trigger the info panel and
     * restart its 5 s hide timer.
     */
    public static void showInfoOf(Player2Activity activity) {
        activity.showInfo();
    }
}
