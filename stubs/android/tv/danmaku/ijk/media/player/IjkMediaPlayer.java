// Stand-in for ijkplayer's IjkMediaPlayer (ijkplayer is not served). A plain player that renders
// nothing: it fetches the data source over HTTP, reports prepared when the source answers 200 and
// an error otherwise, lists one video track and the HLS audio renditions (else one audio track),
// runs its position while playing and, for a playlist that ends with #EXT-X-ENDLIST, completes at
// the end of the playlist's duration.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final Pattern AUDIO = Pattern.compile("#EXT-X-MEDIA:.*TYPE=AUDIO.*NAME=\"([^\"]*)\"");
    private static final Pattern SEGMENT = Pattern.compile("#EXTINF:([0-9.]+)");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private Uri uri;
    private Map<String, String> headers;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private final List<Track> tracks = new ArrayList<>();
    private int selectedAudio = -1;
    private long duration;
    private long position;
    private long playingSince;
    private boolean playing;
    private boolean released;

    /**
     * Does nothing in this stub, while ijkplayer loads its native libraries here.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    @Override
    public void prepareAsync() {
        new Thread(() -> {
            int code = 0;
            String body = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet())
                        connection.setRequestProperty(header.getKey(), header.getValue());
                }
                code = connection.getResponseCode();
                if (code == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                        body = out.toString("UTF-8");
                    }
                }
            } catch (Exception e) {
                code = 0;
            }
            final int status = code;
            final String text = body;
            handler.post(() -> prepared(status, text));
        }).start();
    }

    private void prepared(int status, String body) {
        if (released) return;
        if (status != 200) {
            // The extra code is the HTTP status, or 0 when the request threw, not an error code
            // from the native player.
            if (onError != null) onError.onError(this, MEDIA_ERROR_UNKNOWN, status);
            return;
        }
        tracks.clear();
        tracks.add(new Track(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO, "video"));
        Matcher audio = AUDIO.matcher(body);
        while (audio.find()) tracks.add(new Track(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, audio.group(1)));
        if (tracks.size() == 1) tracks.add(new Track(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, "audio"));
        selectedAudio = 1;
        duration = 0;
        // A progressive file gets duration 0 here, so it never completes and its position grows
        // without limit, unlike ijkplayer, which reads the duration from the container.
        if (body.contains("#EXT-X-ENDLIST")) {
            Matcher segment = SEGMENT.matcher(body);
            double seconds = 0;
            while (segment.find()) seconds += Double.parseDouble(segment.group(1));
            duration = (long) (seconds * 1000);
        }
        if (onPrepared != null) onPrepared.onPrepared(this);
    }

    private void complete() {
        position = duration;
        playing = false;
        if (onCompletion != null) onCompletion.onCompletion(this);
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing && duration > 0) handler.postDelayed(completion, Math.max(0, duration - position));
    }

    @Override
    public void start() {
        if (playing || released) return;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    @Override
    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    @Override
    public void stop() {
        pause();
    }

    @Override
    public void release() {
        stop();
        released = true;
    }

    @Override
    public void seekTo(long msec) {
        position = duration > 0 ? Math.min(msec, duration) : msec;
        playingSince = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        long now = playing ? position + SystemClock.uptimeMillis() - playingSince : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return tracks.toArray(new ITrackInfo[0]);
    }

    @Override
    public int getSelectedTrack(int trackType) {
        // Non-audio types always give -1 here, while ijkplayer reports the selected video or
        // subtitle stream.
        return trackType == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ? selectedAudio : -1;
    }

    @Override
    public void selectTrack(int track) {
        // Only audio indices are accepted; ijkplayer can also switch other stream types.
        if (track >= 0 && track < tracks.size() && tracks.get(track).type == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            selectedAudio = track;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        // The listener is stored but never called in this stub, while ijkplayer reports buffering
        // and rendering events through it.
        onInfo = listener;
    }

    private static class Track implements ITrackInfo {
        final int type;
        final String info;

        Track(int type, String info) {
            this.type = type;
            this.info = info;
        }

        @Override
        public int getTrackType() {
            return type;
        }

        @Override
        public String getInfoInline() {
            return info;
        }
    }
}
