/*
 * Draws a red circular badge with a white count in the top-right corner of its bounds, hidden when
 * the count is zero or negative. setBadgeCount installs or reuses one in a LayerDrawable's
 * ic_badge layer so that an icon can show a number.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.alsanix.android.R;

public class MYTBadgeDrawable extends Drawable {

    private Paint mBadgePaint;
    private Paint mTextPaint;
    private Rect mTxtRect = new Rect();

    private String mCount = "";
    private boolean mWillDraw = false;
    private float mTextSize;

    public MYTBadgeDrawable(Context context) {
        mTextSize = context.getResources().getDimension(R.dimen.application_text_medium);

        mBadgePaint = new Paint();
        mBadgePaint.setColor(Color.RED);
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }

        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // The radius is a quarter of the shorter side less half a pixel, e.g. 48x48 bounds give
        // (24 - 1) / 2 = 11.5, so cx = 48 - 11.5 - 1 = 35.5 and cy = 12.5, one pixel in from the
        // top-right corner.
        Float radius = ((Math.min(width,height) / 2) -1) / 2;
        float padding = 1;

        float cx = width - radius - padding;
        float cy = padding + radius;

        // Draw the badge
        canvas.drawCircle(cx, cy, radius, mBadgePaint);

        // Draw the badge text
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        float textHeight = mTxtRect.bottom - mTxtRect.top;
        // CENTER alignment centres the text horizontally on cx, and shifting the baseline down by
        // half the measured text height roughly centres it vertically on the circle.
        float textY = cy + (textHeight / 2f);
        canvas.drawText(mCount, cx, textY, mTextPaint);
    }

    public void setCount(int count) {
        mCount = Integer.toString(count);

        // Only draw a badge if there are notifications.
        mWillDraw = (count > 0);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing
    }

    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        MYTBadgeDrawable badge;

        // An existing badge in the layer is reused so repeated calls only change its count.
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof MYTBadgeDrawable) {
            badge = (MYTBadgeDrawable) reuse;
        } else {
            badge = new MYTBadgeDrawable(context);
        }

        badge.setCount(count);
        // mutate keeps the layer change from affecting other users of the same drawable state.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }
}
