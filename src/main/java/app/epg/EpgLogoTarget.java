/*
 * Picasso target for one channel's logo. On a successful load it stores the bitmap in the EPG
 * view's logo map under the channel id, redraws and re-lays out the view, and clears that id's
 * pending-load entry. Prepare and failure callbacks do nothing.
 */
package app.epg;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lorsano.epg.EPG;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class EpgLogoTarget implements Target {
    public final EPG epg;
    public final String channelId;

    public EpgLogoTarget(EPG epg, String channelId) {
        this.epg = epg;
        this.channelId = channelId;
    }

    @Override public void onPrepareLoad(Drawable placeHolderDrawable) { /* no-op */ }

    @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) { /* no-op */ }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        epg.channelLogos.put(channelId, bitmap);
        epg.invalidate();
        epg.requestLayout();
        // This runs only on success, so after a failed load the id stays in the pending set.
        epg.pendingLogoLoads.remove(channelId);
    }
}
