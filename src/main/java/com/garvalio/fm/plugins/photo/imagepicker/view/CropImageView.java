/*
 * Places a frame of the focus size's proportions, 90% of the view's tighter side, at the view's
 * centre, and scales the bitmap so it just covers the frame, centred too. onDraw then dims
 * everything but the frame. setImageBitmap records the bitmap that onSizeChanged uses to build the
 * image matrix, so the bitmap has to be set before the view is sized for the matrix to apply.
 * getCropBitmap cuts the same centred region from the full-resolution bitmap.
 */
package com.garvalio.fm.plugins.photo.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows an image centred under a focus frame of the focus size's proportions, scaled so that it
 * covers the frame; the part outside the frame is dimmed. The crop is the part under the frame.
 */
public class CropImageView extends ImageView {
    public enum Style {
        RECTANGLE
    }

    private final Paint dim = new Paint();
    private final Paint border = new Paint();
    private final RectF frame = new RectF();
    private Bitmap bitmap;
    /**
     * Both focus sides stay at least 1, here and in setFocusSize, so the divisions in
     * onSizeChanged and getCropBitmap never divide by zero. Only their ratio matters.
     */
    private int focusWidth = 1;
    private int focusHeight = 1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        dim.setColor(0x99000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2);
    }

    public void setFocusSize(int width, int height) {
        focusWidth = Math.max(1, width);
        focusHeight = Math.max(1, height);
        requestLayout();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 1000x600 view with a 1:1 focus gives fit = min(900, 540) = 540, so the frame
        // is 540x540 from (230,30) to (770,570).
        float fit = Math.min(w * 0.9f / focusWidth, h * 0.9f / focusHeight);
        float fw = focusWidth * fit;
        float fh = focusHeight * fit;
        frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        if (bitmap != null) {
            // max, not min, makes the image cover the frame. In that frame a 1000x800 bitmap takes
            // max(0.54, 0.675) = 0.675, becomes 675x540 and is centred at (162.5, 30), reaching
            // past the frame only sideways.
            float scale = Math.max(fw / bitmap.getWidth(), fh / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path outside = new Path();
        // With EVEN_ODD, points inside both rectangles stay unfilled, so the dim paint covers the
        // view but leaves a hole at the frame.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        canvas.drawPath(outside, dim);
        canvas.drawRect(frame, border);
    }

    /** The part of the image under the frame, scaled to width x height. */
    public Bitmap getCropBitmap(int width, int height) {
        // Finds the largest centred region of the focus proportions that fits the bitmap, which is
        // what the frame covers on screen. A 1000x800 bitmap with a 1:1 focus gives scale 800 and
        // an 800x800 part at (100, 0).
        float scale = Math.min((float) bitmap.getWidth() / focusWidth, (float) bitmap.getHeight() / focusHeight);
        int cw = Math.max(1, (int) (focusWidth * scale));
        int ch = Math.max(1, (int) (focusHeight * scale));
        Bitmap part = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cw) / 2, (bitmap.getHeight() - ch) / 2, cw, ch);
        return Bitmap.createScaledBitmap(part, width, height, true);
    }
}
