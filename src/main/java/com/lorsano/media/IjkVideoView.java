/*
 * Plays a URI or path through an ijkplayer IMediaPlayer and exposes it as a
 * MediaController.MediaPlayerControl. openVideo releases any old player, creates a new one, wires
 * its callbacks and prepares it asynchronously. Two states are kept: currentState is where the
 * player really is, and targetState is what callers asked for. start, pause and seekTo only act on
 * the player once it is prepared; before that they record targetState or seekWhenPrepared, which
 * the prepared callback applies. The optional PlayerControls is attached once both it and a player
 * exist.
 */
package com.lorsano.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.util.Map;

import app.player.PlayerControls;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view of the second player: a MediaPlayerControl that drives an ijkplayer IMediaPlayer.
 */
public class IjkVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public IMediaPlayer mediaPlayer;
    /**
     * The state of the actual player, changed only by this class and the player callbacks.
     */
    public int currentState = STATE_IDLE;
    /**
     * The state callers asked for, applied when preparation finishes.
     */
    public int targetState = STATE_IDLE;
    public Context appContext;
    public Uri uri;
    public Map<String, String> headers;
    /** A path opened instead of uri when set. */
    public String dataSource;
    public boolean sourceChanged;
    /**
     * Set through setStreaming and used only by canSeekBackward and canSeekForward.
     */
    public boolean streaming;
    public PlayerControls mediaController;
    /**
     * Milliseconds to seek to once prepared; 0 means no pending seek.
     */
    public long seekWhenPrepared;

    public IMediaPlayer.OnPreparedListener onPreparedListener;
    public IMediaPlayer.OnCompletionListener onCompletionListener;
    public IMediaPlayer.OnErrorListener onErrorListener;
    public IMediaPlayer.OnInfoListener onInfoListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The player, the audio service and setDataSource all use the application context.
        appContext = context.getApplicationContext();
        setFocusable(true);
    }

    /** Releases any player and opens the current source in a new one, which starts once prepared. */
    public void openVideo() {
        // Nothing is opened until either uri or dataSource is set.
        if (uri == null && dataSource == null) {
            return;
        }
        // Releasing first leaves at most one player in use.
        releasePlayer();
        ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        IMediaPlayer player = new IjkMediaPlayer();
        mediaPlayer = player;
        sourceChanged = false;
        player.setOnPreparedListener(mp -> {
            // The state must be PREPARED before seekTo and start below run, or they would only
            // record their request again.
            currentState = STATE_PREPARED;
            if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
            if (mediaController != null) mediaController.setEnabled(true);
            if (seekWhenPrepared != 0) seekTo((int) seekWhenPrepared);
            // openVideo sets the target to PLAYING, so playback starts unless pause was called
            // while preparing.
            if (targetState == STATE_PLAYING) start();
        });
        player.setOnCompletionListener(mp -> {
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (mediaController != null) mediaController.hide();
            if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (mediaController != null) mediaController.hide();
            // The error counts as handled only if a caller listener exists and returns true.
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        });
        player.setOnInfoListener((mp, what, extra) -> onInfoListener != null && onInfoListener.onInfo(mp, what, extra));
        // dataSource takes precedence over uri and is parsed into a Uri.
        player.setDataSource(appContext, dataSource != null ? Uri.parse(dataSource) : uri, headers);
        player.prepareAsync();
        currentState = STATE_PREPARING;
        targetState = STATE_PLAYING;
        // Attaching here covers a controller that was set before any player existed.
        attachMediaController();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
        }
    }

    /**
     * True only for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a player present.
     */
    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    /** Live streams have no end and no position to seek to. */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void setMediaController(PlayerControls controller) {
        // The old controller is hidden before it is replaced.
        if (mediaController != null) mediaController.hide();
        mediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            // The controller is anchored to the parent when it is a View, otherwise to this view.
            mediaController.setAnchorView(getParent() instanceof android.view.View ? (android.view.View) getParent() : this);
            // Controls stay disabled until the player is prepared; the prepared callback enables
            // them.
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    public void toggleMediaControls() {
        if (mediaController == null) return;
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        // The target is recorded even without a prepared player, so a call during preparation
        // starts playback later.
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Only a playing player is paused, but the target becomes PAUSED in every case.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // -1 is reported until the player is prepared.
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        // Before preparation the position is kept and applied by the prepared callback.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reports 100 whenever a player exists, whatever has really been buffered.
        return mediaPlayer != null ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return !streaming;
    }

    @Override
    public boolean canSeekForward() {
        return !streaming;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
