// Stand-in for ijkplayer's ITrackInfo (ijkplayer is not served): a track of the stand-in player.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;

    int getTrackType();

    String getInfoInline();
}
