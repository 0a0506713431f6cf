package nz.co.meldavia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Simplifies working with Bitmaps.
 * The purpose of this class is to extract generally useful Bitmap manipulations from other classes.
 */
public class JSABitmapUtil {

    /**
     * Alias for loadBitmapFromView or loadUnparentedBitmapFromView, depending on whether the view has a parent
     */
    @NonNull
    public static BitmapDrawable loadBitmapDrawableFromView(@NonNull final Context context, @NonNull final View view) {
        final Bitmap bitmap;
        // The parent decides which path is taken. A view that is attached keeps its existing
        // layout, while a detached view gets measured from scratch.
        if (view.getParent() != null) {
            bitmap = loadBitmapFromView(view);
        } else {
            bitmap = loadUnparentedBitmapFromView(view);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Because this sub-/view is in the UI tree, it's layout and size should be managed by the parent Views.
     *
     * @param view the View in the UI tree from which we will create the bitmap
     * @return a bitmap representation of that View
     * @throws IllegalArgumentException if the view has no parent in the UI tree
     */
    @NonNull
    public static Bitmap loadBitmapFromView(@NonNull final View view) throws IllegalArgumentException {
        if (view.getParent() == null)
            throw new IllegalArgumentException("view: " + view + " does not have a parent");
        if (view.getLayoutParams() == null)
            throw new IllegalArgumentException("view: " + view + " does not have layout params");

        // This re-applies the view's current bounds so that its children are laid out before
        // drawing, without changing its size. The view must already have a non-zero size from its
        // parent.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Same as loadUnparentedBitmapFromView(view, 0, 0), i.e. measured with unspecified measure specs
     */
    @Deprecated
    @NonNull
    public static Bitmap loadUnparentedBitmapFromView(@NonNull final View view) throws IllegalArgumentException {
        return loadUnparentedBitmapFromView(view, 0, 0);
    }

    /**
     * See loadUnparentedBitmapFromView(view)
     *
     * @throws IllegalArgumentException if the view has a parent in the UI tree
     */
    @NonNull
    public static Bitmap loadUnparentedBitmapFromView(@NonNull final View view, int widthMeasureSpec, int heightMeasureSpec) throws IllegalArgumentException {
        if (view.getParent() != null)
            throw new IllegalArgumentException("view: " + view + " has a parent: " + view.getParent());

        // A detached view has no parent to supply layout params, so WRAP_CONTENT is set to let it
        // measure to its content. This replaces any params the view already had.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A spec of 0 is UNSPECIFIED with size 0, so the view takes whatever size its content asks
        // for.
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The measured size is used because the view has no parent to give it a layout size. A
        // content-less view measuring 0 cannot be turned into a bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap loadBitmapResource(@NonNull final Context context, final int rawResId) {
        // decodeStream returns null when the resource cannot be decoded.
        return BitmapFactory.decodeStream(context.getResources().openRawResource(rawResId));
    }

    public static Bitmap maskBitmap(Bitmap maskedBitmap, Bitmap maskBitmap) {
        if (maskedBitmap == null || maskBitmap == null)
            return null;

        Bitmap canvasBitmap = Bitmap.createBitmap(maskedBitmap.getWidth(), maskedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);

        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        canvas.drawBitmap(maskedBitmap, 0, 0, paint);
        // DST_IN keeps the already drawn pixels only where the mask has alpha, scaled by that
        // alpha. The result keeps the masked bitmap's size.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The mask is centred. When the mask is larger than the masked bitmap, these offsets go
        // negative and the mask's edges are cut off.
        canvas.drawBitmap(maskBitmap, (maskedBitmap.getWidth() - maskBitmap.getWidth()) / 2, (maskedBitmap.getHeight() - maskBitmap.getHeight()) / 2, paint);

        return canvasBitmap;
    }

    /**
     * @param degs the number of degrees to rotate
     * @return a rotated copy
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degs) {
        if (bitmap == null)
            return null;
        final double radAngle = JSAMathUtil.toRadians(degs);
        // bounding box of the rotated bitmap
        final float newWidth = (float) (Math.abs(bitmap.getWidth() * Math.cos(radAngle)) + Math.abs(bitmap.getHeight() * Math.sin(radAngle)));
        final float newHeight = (float) (Math.abs(bitmap.getWidth() * Math.sin(radAngle)) + Math.abs(bitmap.getHeight() * Math.cos(radAngle)));

        Matrix matrix = new Matrix();
        // The bitmap is rotated about its own centre and then shifted by half the growth, which
        // centres it in the larger box.
        matrix.postRotate(degs, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        matrix.postTranslate((newWidth - bitmap.getWidth()) / 2, (newHeight - bitmap.getHeight()) / 2);

        Bitmap biggerBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(biggerBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        // Multiples of 90 degrees keep the pixels axis-aligned, so anti-aliasing is only needed
        // for other angles.
        paint.setAntiAlias(degs % 90 != 0);
        canvas.drawBitmap(bitmap, matrix, paint);

        return biggerBitmap;
    }

    /**
     * Wraps the bitmap with a leading- and trailing-edge, so that the original bitmap is centered within a new bitmap that is the given size
     * If you want to set the edge size use tileBitmapEnds(Bitmap, int, int)
     * @see #tileBitmapEnds(Bitmap, int, int)
     *
     * @param maxSize the size of the resulting bitmap wrap
     * @return a wrapped bitmap
     */
    public static Bitmap tileBitmapEnds(Bitmap bitmap, int maxSize) {
        return tileBitmapEnds(bitmap, maxSize, 1);
    }

    /**
     * Wraps the bitmap with a leading- and trailing-edge, so that the original bitmap is centered within a new bitmap that is the given size
     *
     * @param maxSize the size of the resulting bitmap wrap
     * @param edgeWidth the width of the leading- and trailing-edges than go to either end of the original bitmap
     * @return a wrapped bitmap
     */
    public static Bitmap tileBitmapEnds(Bitmap bitmap, int maxSize, int edgeWidth) {
        // An edgeWidth of 0 passes this check, but it gives zero-width edge slices.
        if (bitmap == null || edgeWidth < 0 || edgeWidth > bitmap.getWidth())
            return null;

        // A bitmap that is already at least maxSize wide is returned as a copy and is never
        // shrunk.
        if (bitmap.getWidth() >= maxSize)
            return Bitmap.createBitmap(bitmap);

        final int originalSide = bitmap.getWidth();
        final int height = bitmap.getHeight();

        Bitmap newBitmap = Bitmap.createBitmap(maxSize, height, Bitmap.Config.ARGB_8888);
        Bitmap startEdgeBitmap = Bitmap.createBitmap(bitmap, 0, 0, edgeWidth, height);
        Bitmap endEdgeBitmap = Bitmap.createBitmap(bitmap, originalSide - edgeWidth, 0, edgeWidth, height);
        Canvas canvas = new Canvas(newBitmap);

        // The left and right gaps are each stretched from an edgeWidth-wide slice. With maxSize
        // 100 and width 60, offset = 20 and the right gap runs from 80 to 100. For an odd
        // difference, the right gap gets the extra pixel.
        int offset = (maxSize - originalSide) / 2;

        canvas.drawBitmap(startEdgeBitmap, new Rect(0, 0, edgeWidth, height), new Rect(0, 0, offset, height), null);
        canvas.drawBitmap(bitmap, new Rect(0, 0, originalSide, height), new Rect(offset, 0, originalSide + offset, height), null);
        canvas.drawBitmap(endEdgeBitmap, new Rect(0, 0, edgeWidth, height), new Rect(offset + originalSide, 0, maxSize, height), null);

        return newBitmap;
    }

    /**
     * Size one, or both sides of the bitmap whilst preserving the aspect ratio
     *
     * @return null if illegal params, or a new bitmap that isn't too big
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, Integer newWidth, Integer newHeight) {
        return scaleBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * See scaleBitmap(bitmap, newWidth, newHeight)
     *
     * @param isBilinear true if the scaling can be bilinear
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, Integer newWidth, Integer newHeight, boolean isBilinear) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0
                || (newWidth == null && newHeight == null)
                || (newWidth != null && newWidth <= 0)
                || (newHeight != null && newHeight <= 0))
            return null;

        // The start value only serves as an upper bound for Math.min, so a single given side sets
        // the scale on its own. With 200x100 and both sides set to 50, scale = min(0.25, 0.5) =
        // 0.25, giving 50x25 so that both sides fit.
        double scale = Integer.MAX_VALUE;
        if (newWidth != null)
            scale = ((double) newWidth) / bitmap.getWidth();
        if (newHeight != null)
            scale = Math.min(scale, ((double) newHeight) / bitmap.getHeight());

        // The sizes are truncated to int, so a very small scale can round a side down to 0.
        return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), isBilinear);
    }

    public static Bitmap scaleLargerBitmap(Bitmap bitmap, Integer newWidth, Integer newHeight) {
        return scaleLargerBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap scaleLargerBitmap(Bitmap bitmap, Integer newWidth, Integer newHeight, boolean isBilinear) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0
                || (newWidth == null && newHeight == null)
                || (newWidth != null && newWidth <= 0)
                || (newHeight != null && newHeight <= 0))
            return null;

        // The mirror of scaleBitmap: Math.max makes the result cover both requested sides. With
        // 200x100 and both sides set to 50, scale = 0.5, giving 100x50.
        double scale = Integer.MIN_VALUE;
        if (newWidth != null)
            scale = ((double) newWidth) / bitmap.getWidth();
        if (newHeight != null)
            scale = Math.max(scale, ((double) newHeight) / bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), isBilinear);
    }

    public static Bitmap cropBitmapToRatio(Bitmap bitmap, int widthRatio, int heightRatio) {
        return cropBitmapToRatio(bitmap, widthRatio, heightRatio, Gravity.CENTER);
    }

    public static Bitmap cropBitmapToRatioAndRecycle(Bitmap bitmap, int widthRatio, int heightRatio) {
        return cropBitmapToRatioAndRecycle(bitmap, widthRatio, heightRatio, Gravity.CENTER);
    }

    public static Bitmap cropBitmapToRatio(Bitmap bitmap, int widthRatio, int heightRatio, int gravity) {
        if (bitmap == null || widthRatio <= 0 || heightRatio <= 0)
            throw new IllegalArgumentException();

        return cropBitmapToRatio(bitmap, ((double) widthRatio) / ((double) heightRatio), gravity);
    }

    public static Bitmap cropBitmapToRatioAndRecycle(Bitmap bitmap, int widthRatio, int heightRatio, int gravity) {
        if (bitmap == null || widthRatio <= 0 || heightRatio <= 0)
            throw new IllegalArgumentException();

        return cropBitmapToRatioAndRecycle(bitmap, ((double) widthRatio) / ((double) heightRatio), gravity);
    }

    public static Bitmap cropBitmapToRatio(Bitmap bitmap, double ratio, int gravity) {
        return cropBitmapToRatio(bitmap, ratio, gravity, false);
    }

    public static Bitmap cropBitmapToRatioAndRecycle(Bitmap bitmap, double ratio, int gravity) {
        return cropBitmapToRatio(bitmap, ratio, gravity, true);
    }

    /**
     * Crops a cloned bitmap so that it is desired ratio of width to height without scaling any further
     *
     * @param gravity alignment options, see Gravity
     * @return a new resized and cloned bitmap, or the original bitmap if it already has the ratio or is empty
     */
    public static Bitmap cropBitmapToRatio(Bitmap bitmap, double ratio, int gravity, boolean recycleOriginal) {
        // An empty bitmap is returned as is and is never recycled, even when recycleOriginal is
        // true.
        if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
            return bitmap;

        if (ratio < 0)
            throw new IllegalArgumentException();

        // The ratio is computed in float, so it can differ slightly from the double passed in. In
        // that case this equality fails and a full-size crop is made.
        final double refRatio = ((float)bitmap.getWidth()) / bitmap.getHeight();

        if (ratio == refRatio)
            return bitmap;

        // The target ratio decides which side is kept whole. For a 400x300 bitmap (ref 1.333) and
        // ratio 2.0, the target is wider, so the width stays 400 and the height becomes 400 / 2 =
        // 200. That gives clipH = 100 and clipW = 0.
        final int wRef = ratio > refRatio ? bitmap.getWidth() : (int)((double)bitmap.getHeight() * ratio);
        final int hRef = ratio > refRatio ? (int)((double)bitmap.getWidth() / ratio) : bitmap.getHeight();
        final int clipW = bitmap.getWidth() - wRef;
        final int clipH = bitmap.getHeight() - hRef;

        final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        // Gravity LEFT starts the crop at 0 and CENTER_HORIZONTAL splits the clip in two. Any
        // other value, including RIGHT or no horizontal gravity at all, keeps the right edge.
        final int x;
        if (horizontalGravity == Gravity.LEFT) {
            x = 0;
        } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
            x = clipW / 2;
        } else {
            x = clipW;
        }

        // Vertical works the same way. In the 400x300 to 2.0 example, CENTER_VERTICAL gives y = 50
        // and TOP gives 0. BOTTOM or no vertical gravity gives y = 100.
        final int y;
        if (verticalGravity == Gravity.TOP) {
            y = 0;
        } else if (verticalGravity == Gravity.CENTER_VERTICAL) {
            y = clipH / 2;
        } else {
            y = clipH;
        }

        Bitmap result = Bitmap.createBitmap(bitmap, x, y, wRef, hRef);

        // Bitmap.createBitmap can return the source itself when the subset covers the whole
        // bitmap. Recycling it then would recycle the returned result.
        if (recycleOriginal && result != bitmap) {
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Clones a bitmap
     * @param bitmap
     * @return a newly created bitmap with the contents of the passed bitmap
     * @throws IllegalArgumentException if the bitmap parameter is null
     */
    public static Bitmap cloneBitmap(Bitmap bitmap) {
        if (bitmap == null)
            throw new IllegalArgumentException("bitmap cannot be null");

        // The clone keeps the source's config and size. Drawing at 0,0 with a default paint copies
        // the pixels unscaled.
        Bitmap cloned = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(cloned);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return cloned;
    }
}
