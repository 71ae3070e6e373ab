/*
 * Draws one filled circle at the centre of the canvas, with a radius that is `size` times half the
 * shorter canvas side. setSize and setColor use postInvalidate, so the redraw request can be made
 * from any thread.
 */
package com.FenteLio.best.voice.fx.funny.effects.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class CircleAnimation extends View {

    Paint paint;
    float size = 0f;

    public CircleAnimation(Context context) {
        super(context);
        init();
    }

    public CircleAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleAnimation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setSize(float size) {
        this.size = size;
        postInvalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int midX = canvas.getWidth() / 2;
        int midY = canvas.getHeight() / 2;
        // For a 400 by 300 canvas and size 0.5, the radius is 0.5 × 150 = 75; at size 1 the circle
        // touches the shorter edges.
        int maxRad = Math.min(midX, midY);

        canvas.drawCircle(midX, midY, this.size * maxRad, paint);

    }
}
