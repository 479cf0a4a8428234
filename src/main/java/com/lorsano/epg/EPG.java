/*
 * Draws a programme guide as one custom View over a three-hour time axis. setEPGData stores the
 * channel list and starts one Picasso logo load per channel that has a URL, and redraw fixes the
 * window start half an hour before now and asks for a new layout and a repaint. onMeasure sizes
 * the height from the row count, and onDraw paints the half-hour labels, one row per channel with
 * its programme blocks and a red line at the current time. Rows pair data.channels and
 * data.programs by index, and windowStart stays 0 until redraw is called.
 */
package com.lorsano.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.channel.list.ChannelList;
import app.channel.model.Channel;
import app.channel.model.Program;
import app.epg.EpgLogoTarget;
import app.epg.EpgTag;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The programme guide: one row per channel, its logo (or its name until the logo is loaded) on the
 * left and its programmes as titled blocks on a time axis that starts half an hour before now.
 */
public class EPG extends View {
    /**
     * Three hours, 10,800,000 ms, span the full grid width.
     */
    public static final long WINDOW_MILLIS = 3 * 60 * 60 * 1000L;
    public static final long BEFORE_NOW_MILLIS = 30 * 60 * 1000L;

    /** Loaded logos by channel id. */
    public final Map<String, Bitmap> channelLogos = new HashMap<>();
    /** The targets of the logos still loading, by channel id; Picasso holds targets only weakly. */
    public final Map<String, EpgLogoTarget> pendingLogoLoads = new HashMap<>();
    public ChannelList data;
    public EpgTag clickListener;
    /**
     * Epoch milliseconds at the left edge of the programme area; set only by redraw.
     */
    public long windowStart;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used to turn all sizes in dp into pixels.
     */
    private final float density;

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setEPGData(ChannelList data) {
        this.data = data;
        // The two containsKey checks stop a channel from being loaded twice when data is set
        // again.
        for (Channel channel : data.channels) {
            if (channel.url != null && !channel.url.isEmpty() && !channelLogos.containsKey(channel.key)
                    && !pendingLogoLoads.containsKey(channel.key)) {
                EpgLogoTarget target = new EpgLogoTarget(this, channel.key);
                pendingLogoLoads.put(channel.key, target);
                Picasso.get().load(channel.url).into(target);
            }
        }
    }

    /** Lays the guide out again around the current time. */
    public void redraw(boolean withAnimation) {
        // withAnimation is not read; the window always restarts 30 minutes before the current
        // time.
        windowStart = System.currentTimeMillis() - BEFORE_NOW_MILLIS;
        // requestLayout is needed because the height depends on the row count measured in
        // onMeasure.
        requestLayout();
        invalidate();
    }

    public void setEPGClickListener(EpgTag listener) {
        this.clickListener = listener;
    }

    private float rowHeight() {
        return 56 * density;
    }

    private float headerHeight() {
        return 28 * density;
    }

    private float channelWidth() {
        return 96 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 with 10 channels the height is 28*2 + 10*56*2 = 1176 px, before the height
        // spec limits it.
        int rows = data == null ? 0 : data.count();
        int height = (int) (headerHeight() + rows * rowHeight());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float xOf(long millis, float left, float width) {
        // Maps time linearly onto the grid: windowStart + 90 minutes gives left + width/2, and
        // times before windowStart fall left of the grid.
        return left + width * (millis - windowStart) / (float) WINDOW_MILLIS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(18, 18, 30));
        if (data == null) return;
        float left = channelWidth();
        float width = getWidth() - left;
        float header = headerHeight();
        paint.setTextSize(13 * density);
        // Labels use the device's default time zone.
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        long halfHour = 30 * 60 * 1000L;
        // Rounds windowStart down to a half-hour boundary and steps one ahead, so a 10:10 start
        // gives labels at 10:30, 11:00, and so on up to 13:00.
        for (long t = windowStart - windowStart % halfHour + halfHour; t < windowStart + WINDOW_MILLIS; t += halfHour) {
            paint.setColor(Color.LTGRAY);
            canvas.drawText(hours.format(new Date(t)), xOf(t, left, width) + 4 * density, header - 8 * density, paint);
        }
        // Row i uses channels.get(i) and programs.get(i), so both lists must be in the same order.
        for (int row = 0; row < data.count(); row++) {
            Channel channel = data.channels.get(row);
            float top = header + row * rowHeight();
            float bottom = top + rowHeight() - 2 * density;
            Bitmap logo = channelLogos.get(channel.key);
            if (logo != null) {
                // The logo is scaled to fill the logo column inset by 4 dp on each side.
                canvas.drawBitmap(logo, null, new RectF(4 * density, top + 4 * density, left - 4 * density, bottom - 4 * density), paint);
            } else {
                paint.setColor(Color.WHITE);
                canvas.drawText(channel.name, 4 * density, top + rowHeight() / 2, paint);
            }
            for (Program program : data.programs.get(row)) {
                // Skips programmes that end before the window or start after it.
                if (program.endMillis <= windowStart || program.startMillis >= windowStart + WINDOW_MILLIS) continue;
                // Clamping keeps a programme that is only partly in the window inside the grid.
                float x0 = Math.max(left, xOf(program.startMillis, left, width));
                float x1 = Math.min(getWidth(), xOf(program.endMillis, left, width));
                // The programme playing now gets the blue fill.
                boolean now = program.startMillis <= System.currentTimeMillis() && System.currentTimeMillis() < program.endMillis;
                paint.setColor(now ? Color.rgb(40, 70, 160) : Color.rgb(50, 50, 70));
                canvas.drawRect(x0 + density, top, x1 - density, bottom, paint);
                paint.setColor(Color.WHITE);
                // The clip keeps a long title inside its own block, and restore removes it for the
                // next block.
                canvas.save();
                canvas.clipRect(new Rect((int) x0, (int) top, (int) x1, (int) bottom));
                canvas.drawText(program.title, x0 + 6 * density, top + rowHeight() / 2, paint);
                canvas.restore();
            }
        }
        paint.setColor(Color.RED);
        // Right after redraw this is left + width/6, since now is 30 of the 180 minutes into the
        // window.
        float nowX = xOf(System.currentTimeMillis(), left, width);
        canvas.drawRect(nowX - density, header, nowX + density, getHeight(), paint);
    }
}
