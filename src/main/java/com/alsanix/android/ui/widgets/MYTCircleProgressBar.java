/*
 * Draws a circular progress ring with an optional centred text label as a custom View. Attribute
 * values read once in init set the stroke, colour, range, completion flag and text size, and the
 * four Paint objects are built from them. The setters update these fields and paints and then
 * invalidate. onMeasure forces a square size and computes ring bounds inset by half the stroke,
 * and onSizeChanged builds a DynamicLayout over a shared Editable. onDraw paints either a filled
 * disc or a faint full ring with a bright arc, then draws the text centred on top, while setText
 * edits the Editable in place.
 */
package com.alsanix.android.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.alsanix.android.R;

/**
 * Custom progress bar view, that draws a circle ring with <2> arcs to indicate progress
 */
public class MYTCircleProgressBar extends View
{
    /**
     * Stroke width in pixels; onMeasure insets the ring by half of it so that the stroke is not
     * cut off at the view's edge.
     */
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    private int startAngle = -90;    // 0 = East, 90 = South, 180 = West, 270(-90) = North
    private int color = Color.WHITE;
    /**
     * When true, onDraw fills the whole circle instead of drawing the progress arc.
     */
    private boolean complete = false;

    private TextPaint textPaint;
    private Paint backgroundPaint;
    private Paint foregroundPaint;
    private Paint completePaint;
    private RectF mBounds;
    private DynamicLayout mDynamicLayout;
    /**
     * Text size in sp, converted to pixels each time it is applied to textPaint.
     */
    private int textSize;

    /**
     * Text buffer behind mDynamicLayout; setText changes it in place so the layout reflows without
     * being rebuilt.
     */
    Editable editable;
    Spannable primaryTextSpannable;
    Editable.Factory fac;


    public MYTCircleProgressBar(Context context,
                                AttributeSet attrs)
    {
        super(context,
              attrs);
        init(context,
             attrs);
    }


    public float getStrokeWidth()
    {
        return strokeWidth;
    }


    /**
     * Both ring paints take the new width, and requestLayout lets onMeasure recompute the bounds
     * inset, which depends on the stroke width.
     */
    public void setStrokeWidth(float strokeWidth)
    {
        this.strokeWidth = strokeWidth;

        backgroundPaint.setStrokeWidth(strokeWidth);
        foregroundPaint.setStrokeWidth(strokeWidth);

        this.invalidate();
        this.requestLayout();
    }


    public float getProgress()
    {
        return progress;
    }


    /**
     * No clamping is done here; onDraw turns the value into a sweep angle against max, and the
     * animator in setProgressWithAnimation calls this for every frame.
     */
    public void setProgress(float progress)
    {
        this.progress = progress;

        this.invalidate();
    }


    public int getMin()
    {
        return min;
    }


    public void setMin(int min)
    {
        this.min = min;

        this.invalidate();
    }


    public int getMax()
    {
        return max;
    }


    public void setMax(int max)
    {
        this.max = max;

        this.invalidate();
    }


    public int getColor()
    {
        return color;
    }


    /**
     * sets the color and updates the progressive arc color.
     *
     * @param color
     */
    public void setColor(int color)
    {
        // The background ring gets the same colour at 30% of its alpha, so for white (alpha 255)
        // the ring alpha is round(76.5) = 77; the arc and the complete fill use the full colour.
        this.color = color;
        this.backgroundPaint.setColor(adjustAlpha(color,
                                                  .3f));
        this.foregroundPaint.setColor(color);
        this.completePaint.setColor(color);

        this.invalidate();
        this.requestLayout();
    }


    /**
     * Sets the color of the text
     *
     * @param color
     */
    public void setTextColor(int color)
    {
        // Only textPaint changes; the ring colours are unaffected.
        this.textPaint.setColor(color);

        this.invalidate();
        this.requestLayout();
    }


    /**
     * Whether or not the progress view should be complete
     *
     * @param complete
     */
    public void setComplete(boolean complete)
    {
        this.complete = complete;

        this.invalidate();
        this.requestLayout();
    }


    private void init(Context context,
                      AttributeSet attrs)
    {
        mBounds = new RectF();

        // Values not set in the layout XML fall back to the field defaults above, and the text
        // size falls back to 64.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                                                                 R.styleable.MYTCircleProgressBar,
                                                                 0,
                                                                 0);

        try
        {
            strokeWidth = a.getDimension(4,
                                         strokeWidth);
            progress = a.getFloat(3,
                                  progress);
            color = a.getInt(5,
                             color);
            min = a.getInt(2,
                           min);
            max = a.getInt(1,
                           max);
            complete = a.getBoolean(0,
                                    false);
            textSize = a.getInt(6,
                                64);
        }
        finally
        {
            // The TypedArray must be recycled after reading, so this runs even if one of the
            // getters throws.
            a.recycle();
        }


        // this is the color of the inactive arc
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(adjustAlpha(color,
                                             .3f));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        // this is the color of the active arc
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint.setColor(color);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
        // Round caps give the progress arc rounded ends.
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);

        // this is the complete fill color
        completePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        completePaint.setColor(color);
        // Used to fill the whole oval in onDraw when complete is true.
        completePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Text starts white whatever the colour attribute is; setTextColor changes it.
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                                                        textSize,
                                                        getResources().getDisplayMetrics()));

        // The Editable starts empty, so no text is drawn until setText is called.
        fac = Editable.Factory.getInstance();
        editable = fac.newEditable("");

        primaryTextSpannable = new SpannableString("");
    }


    @Override
    protected void onSizeChanged(int w,
                                 int h,
                                 int oldw,
                                 int oldh)
    {
        super.onSizeChanged(w,
                            h,
                            oldw,
                            oldh);

        // The layout spans the full new width with centre alignment, so each line is centred
        // horizontally; it is rebuilt on every size change, and onDraw needs it to exist before it
        // can draw.
        mDynamicLayout = new DynamicLayout(editable,
                                           textPaint,
                                           w,
                                           Layout.Alignment.ALIGN_CENTER,
                                           1.0f,
                                           0.0f,
                                           false);
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Complete mode replaces both rings with a filled disc in the same bounds.
        if (complete)
        {
            canvas.drawOval(mBounds,
                            completePaint);
        }
        else
        {
            // background circle
            canvas.drawOval(mBounds,
                            backgroundPaint);

            // progress arc
            float sweepAngle = (progress * 360.0f / max);

            // Sweep is progress * 360 / max degrees, drawn clockwise from startAngle; progress 25
            // with max 100 gives 90 degrees, from the top of the ring to its right side.
            canvas.drawArc(mBounds,
                           startAngle,
                           sweepAngle,
                           false,
                           foregroundPaint);
        }

        // Moves the origin so the centre of the text layout sits on the centre of the canvas; a
        // 200 px canvas with a 200 px wide, 40 px tall layout gives a shift of (0, 80).
        canvas.translate(canvas.getWidth() / 2 - mDynamicLayout.getWidth() / 2,
                         canvas.getHeight() / 2 - mDynamicLayout.getHeight() / 2);

        mDynamicLayout.draw(canvas);
    }


    /**
     * draw the text
     *
     * @param text
     */
    public void setText(CharSequence text)
    {
        // Clearing and appending keeps the same Editable instance that mDynamicLayout observes.
        this.editable.clear();
        this.editable.append(text);

        this.invalidate();
        this.requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec)
    {
        // Takes the smaller of the offered width and height so the view is always square.
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                                    heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(),
                                   widthMeasureSpec);
        int size = Math.min(width,
                            height);
        setMeasuredDimension(size,
                             size);

        // Bounds are inset by half the stroke on every side: size 200 with stroke 4 gives a
        // rectangle from 2 to 198, so the whole stroke stays inside the view.
        mBounds.set(0 + strokeWidth / 2,
                    0 + strokeWidth / 2,
                    size - strokeWidth / 2,
                    size - strokeWidth / 2);
    }


    /**
     * Convert a color to translucent variation by applying the alpha factor to it.
     *
     * @param color
     * @param factor
     * @return
     */
    public int adjustAlpha(int color,
                           float factor)
    {
        // Only the alpha channel is scaled, while red, green and blue are kept; factor 0.3 on
        // alpha 200 gives 60.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha,
                          red,
                          green,
                          blue);
    }


    public void setProgressWithAnimation(float progress)
    {
        // ObjectAnimator drives the "progress" property through getProgress and setProgress,
        // starting from the current value and ending at the given one, and each frame's
        // setProgress redraws the view.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this,
                                                          "progress",
                                                          progress);

        // Runs for 1500 ms with deceleration, so the arc slows down as it approaches the target.
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }


    /**
     * Set the text size of the text to be displayed in the view
     *
     * @param textSize
     */
    public void setTextSize(int textSize)
    {
        this.textSize = textSize;

        // Converts sp to pixels with the current display metrics, the same conversion init applies
        // to the attribute value.
        this.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                                                             this.textSize,
                                                             getResources().getDisplayMetrics()));

        this.invalidate();
        this.requestLayout();
    }
}
