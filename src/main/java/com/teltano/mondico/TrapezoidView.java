/*
 * Draws a filled tab shape: a bottom edge with curved shoulders rising to a flat top. makePath
 * builds the shape, the constructor wraps it in a ShapeDrawable sized in onSizeChanged, and the
 * outline provider rebuilds it at the view's real size for the outline.
 */
package com.teltano.mondico;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

public class TrapezoidView extends View {

    private ShapeDrawable trapezoid;

    /**
     * Coordinates are in 300ths of the size. At 300 by 300 the flat top runs at y 20 from x 50 to
     * x 250, and the curves drop to the bottom corners at (0, 300) and (300, 300).
     */
    private static Path makePath(float w, float h) {
        Path p = new Path();
        p.moveTo(0, h);
        p.quadTo(10*w/300,20*h/300,50*w/300, 20*h/300);
        p.lineTo(250*w/300, 20*h/300);
        p.quadTo(w, 20*h/300, w, h);
        p.lineTo(0, h);
        return p;
    }

    public TrapezoidView(Context context, int color) {
        super(context);

        float width = 300;
        float height = 300;

        Path path = makePath(width, height);

        // PathShape scales the 300 by 300 path to whatever bounds the drawable gets.
        trapezoid = new ShapeDrawable(new PathShape(path, width, height));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setOutlineProvider(new TrapezoidOutlineProvider());
        }
        setColor(color);
    }

    /**
     * No invalidate is called here, so a color change made after display shows on the next redraw.
     */
    public void setColor(int color)
    {
        Paint paintTrapezoid = trapezoid.getPaint();
        paintTrapezoid.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTrapezoid.setStrokeWidth(1);
        paintTrapezoid.setColor(color);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        trapezoid.setBounds(0, 0, w, h);
    }

    protected void onDraw(Canvas canvas) {
        trapezoid.draw(canvas);
    }

    public class TrapezoidOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            Path outlinePath = makePath(view.getWidth(), view.getHeight());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                outline.setPath(outlinePath);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                outline.setConvexPath(outlinePath);
            }
        }
    }

    public ShapeDrawable getTrapezoid(){
        return trapezoid;
    }
}
