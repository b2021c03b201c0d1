/*
 * Draws its image clipped to a rounded rectangle the size of the view, with corners of 8
 * density-independent pixels.
 */
package cn.calvadex.client.widget.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image with rounded corners.
 */
public class RoundedImageView extends ImageView {
    private final Path clip = new Path();
    private final float radius;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 8 dp to pixels once; at density 2 the radius is 16 pixels.
        radius = 8 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw so the clip follows size changes, and clipping comes
        // before super.onDraw so the image is drawn only inside it.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
