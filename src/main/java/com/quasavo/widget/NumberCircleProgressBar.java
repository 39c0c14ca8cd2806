/*
 * A progress ring: setProgress keeps a value from 0 to 100 and asks for a redraw, and onDraw
 * paints a grey full circle, a white arc over it from the top for that share, and the number with
 * a percent sign in the centre.
 */
package com.quasavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress, 0 to 100, and shows it as "NN%" in its middle.
 */
public class NumberCircleProgressBar extends View {

    private int progress;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF ring = new RectF();

    public NumberCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, not rejected: 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, so a 200 by 100 view gets a stroke of 10, an
        // inset ring and text of size 20.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        ring.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // The sweep starts at -90 degrees, the top, and runs clockwise: progress 25 sweeps 90
        // degrees.
        canvas.drawArc(ring, -90, progress * 360 / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(stroke * 2);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is half a stroke below the centre, so text of height about twice the stroke
        // sits roughly in the middle.
        canvas.drawText(progress + "%", getWidth() / 2f, (getHeight() + stroke) / 2f, paint);
    }
}
