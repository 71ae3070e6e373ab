/*
 * Draws a round avatar: a coloured ring while selected, a white disc, the face bitmap cut into a
 * circle, an optional translucent black fade and a small overlay image in the bottom-right corner.
 * The face comes from setBitmap or from setImageResource, which decodes off the UI thread and then
 * calls setBitmap. Once a face is set, onMeasure picks a square side, `height`, and calcDimen
 * derives the radius, ring width, overlay box and circular bitmap from it. onDraw reads only those
 * derived fields, so they are valid only after a measure pass with a face. runOnAttach holds a
 * Runnable until the view is attached.
 */
package com.FenteLio.best.voice.fx.funny.effects.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.FenteLio.best.voice.fx.funny.effects.R;
import com.FenteLio.best.voice.fx.funny.effects.toolkit.Toolkit;

public class ChatHead extends View implements RunOnAttach {

    /**
     * Fraction of the side given to the overlay square in the bottom-right corner; at height 100
     * the square spans 70 to 100 on both axes.
     */
    private static final float lockRatio = 0.3f;
    /**
     * Ring width as a fraction of the side; at height 100 the ring is 4 px and the face circle is
     * 92 px across.
     */
    private static final float thicknessRatio = 0.04f;

    private Rect lockSrcRect, lockDestRect;


    private static final int TEXT_SIZE_DP = 16;


    private int height, origHeight;
    /**
     * -1 means no height was read from XML; any other value overrides the measure specs in
     * onMeasure.
     */
    private int xmlHeight = -1;


    private Paint white, lockDarkenPaint, circleColor, facePaint, textPaint;

    private Paint fadePaint;


    private int radius, thickness;

    /**
     * Shrink factor used by calcDimen; onMeasure resets it to 0 through reset(), so the full
     * measured height is used.
     */
    private float heightScaleDown = 0;

    private Rect textBounds;
    private Rect buyRect;

    private Path trianglePath;

    private Bitmap roundFace, face;

    /**
     * Once attached, the Runnable is posted to run later on the UI thread; before that, it is
     * stored, replacing any runnable already waiting, so only the latest one runs.
     */
    @Override
    public void runOnAttach(Runnable run) {
        if (attached) {
            post(run);
        } else {
            onAttach = run;
        }
    }

    Runnable onAttach;

    boolean attached = false;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Runs the stored Runnable right away and clears it, so it runs once per runOnAttach call.
        if (onAttach != null) {
            onAttach.run();
            onAttach = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    private String buy;

    private boolean voiceBought = true;

    /**
     * Subtracted from TEXT_SIZE_DP in calcDimen; reset to 0 on each measure.
     */
    private int textSizeDown = 0;

    public ChatHead(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ChatHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ChatHead(Context context) {
        super(context);
        init(null);
    }


    private void init(AttributeSet attrs) {
        // The text starts empty, so the first text bounds measured below have zero width.
        buy = "";

        circleColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        white = new Paint(Paint.ANTI_ALIAS_FLAG);
        facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint();

        fadePaint = new Paint();


        lockDarkenPaint = new Paint();

        fadePaint.setAntiAlias(true);
        // Alpha 0 makes the fade fully transparent, and onDraw then skips drawing it.
        ChatHead.setFade(fadePaint, 0);

        circleColor.setColor(getContext().getResources().getColor(R.color.default_blue));
        circleColor.setStyle(Paint.Style.FILL);

        white.setColor(0xFFFFFFFF);
        textPaint.setColor(0xFFFFFFFF);
        lockDarkenPaint.setAntiAlias(true);
        lockDarkenPaint.setStyle(Paint.Style.FILL);
        lockDarkenPaint.setColor(Color.BLACK);
        lockDarkenPaint.setAlpha(125);

        lockDestRect = new Rect();

        textBounds = new Rect();

        textPaint.setTextSize(dpToPx(TEXT_SIZE_DP));
        textPaint.getTextBounds(buy, 0, buy.length(), textBounds);


        buyRect = new Rect();
        trianglePath = new Path();

        // Any failure while reading attributes is printed and ignored, leaving no face and
        // xmlHeight at -1.
        if (attrs != null) {
            try {
                parseAttributes(attrs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Keeps the coloured ring drawn in onDraw.
        setSelected(true); // always selected

    }

    private void parseAttributes(AttributeSet attributeSet) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {

        // Skipped in the layout editor, where the reflection lookups below are not run.
        if (!isInEditMode()) {
            String heightVal = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height");
            String src = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "src");

            if (src != null) {
                // "@drawable/name" is stripped of its 10-character prefix and the name is looked
                // up by reflection as a field of android.R.drawable; any other value is read as
                // "@" followed by a numeric resource id.
                if (src.startsWith("@drawable")) {
                    int resId = android.R.drawable.class.getDeclaredField(src.substring(10)).getInt(null);
                    setImageResource(resId);
                } else {
                    setImageResource(Integer.parseInt(src.substring(1)));
                }


            }

            if (heightVal != null) {
                // A value such as "48.0dip" loses its suffix and becomes 48 dp, which is 96 px at
                // density 2.
                if (heightVal.endsWith("dip")) {
                    xmlHeight = dpToPx(Float.parseFloat(heightVal.substring(0, heightVal.length() - 3)));

                } else if (heightVal.startsWith("@dimen/")) {
                    // Strips the 7-character "@dimen/" prefix and resolves the name through
                    // android.R.dimen by reflection.
                    xmlHeight = (int) getResources().getDimension(android.R.dimen.class.getDeclaredField(heightVal.substring(7)).getInt(null));
                } else if (heightVal.startsWith("@")) {
                    xmlHeight = (int) getResources().getDimension(Integer.parseInt(heightVal.substring(1)));
                }
            }

        }
    }

    private void reset() {
        heightScaleDown = 0;
        textSizeDown = 0;
    }

    private int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by the logical density. At density 2.0, 16 dp gives 32 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Without a face the view falls back to the default View measurement, and no dimensions
        // are derived.
        if (face == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {

            reset();

            if (xmlHeight != -1) {
                height = xmlHeight;
            } else {

                // When neither side is EXACTLY, the side is the smaller offered size, capped at
                // the face bitmap height; for offers of 300 by 500 and a 200 px face, it is 200.
                // Otherwise the exact size wins, with width checked first.
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                    height = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                    height = Math.min(face.getHeight(), height);
                } else {

                    height = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : MeasureSpec.getSize(heightMeasureSpec);
                }
            }

            // A zero result, for example from UNSPECIFIED specs of size 0, falls back to the
            // larger offered size.
            if (height == 0) {
                height = Math.max(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            }

            origHeight = height;

            calcDimen();

            if (!voiceBought) {
                // Widens the view for the text beside the circle; height 100 and text 60 px wide
                // give 100 + 60 + 25 = 185.
                int w = height + getRectWidth(textBounds) + (radius / 2);
                setMeasuredDimension(w, height);

            } else {
                setMeasuredDimension(height, height);
            }
        }
    }

    private int getRectHeight(Rect rect) {
        return rect.bottom - rect.top;
    }

    private int getRectWidth(Rect rect) {
        return rect.right - rect.left;
    }

    /**
     * Maps alpha in 0..1 to the top byte of an ARGB colour and leaves RGB at zero, so the result
     * is black; 0.5 gives alpha 127.
     */
    private static int getFadeColor(float alpha) {
        int alphaInt = (int) (alpha * 255) << 24;
        return alphaInt;
    }

    private static void setFade(Paint fadeP, float alpha) {
        fadeP.setColor(getFadeColor(alpha));
    }

    /**
     * Changes only the fade paint, so a redraw is enough and no layout is requested.
     */
    public void setFade(float alpha) {
        setFade(fadePaint, alpha);
        invalidate();
    }

    private void calcDimen() {
        // With heightScaleDown at 0, which onMeasure always sets, the side equals origHeight.
        this.height = (int) (origHeight * (1 - heightScaleDown));

        textPaint.setTextSize(dpToPx(TEXT_SIZE_DP - textSizeDown));
        textPaint.getTextBounds(buy, 0, buy.length(), textBounds);

        radius = height / 2;
        thickness = (int) (height * thicknessRatio);

        int lockSize = (int) (height * lockRatio);
        lockDestRect.left = height - lockSize;
        lockDestRect.right = height;
        lockDestRect.top = height - lockSize;
        lockDestRect.bottom = height;

        if (face != null) {

            if (!voiceBought) {
                buildBuyFlag();
            }
            // The circle is narrower than the side by one ring width on each side, so drawn at
            // (thickness, thickness) it sits inside the ring.
            roundFace = Toolkit.getCircleBitmapPX(face, height - (thickness * 2));
        }
    }


    private void buildBuyFlag() {
        // With radius 50 and text 60 px wide, the flag box spans x 75 to 160 and y 12 to 87; the
        // triangle below points right, reaching x 185 at the box's vertical centre.
        buyRect.left = (int) (radius * 1.5);
        buyRect.top = radius / 4;
        buyRect.right = (radius * 2) + getRectWidth(textBounds);
        buyRect.bottom = (int) (radius * 1.75);

        trianglePath.reset();
        trianglePath.moveTo(buyRect.right, buyRect.top);
        trianglePath.lineTo(buyRect.right + radius / 2, buyRect.exactCenterY());
        trianglePath.lineTo(buyRect.right, buyRect.bottom);
        trianglePath.lineTo(buyRect.right, buyRect.top);
        trianglePath.close();
    }

    /**
     * setBitmap clears this flag, so a decode still in flight cannot replace a bitmap that was set
     * directly after it began.
     */
    private boolean allowResSet = false;

    public void setImageResource(final int resId) {
        allowResSet = true;
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs on a background thread; onPostExecute then runs on the UI thread, where
                // setBitmap may touch the view.
                return BitmapFactory.decodeResource(getResources(), resId);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (allowResSet) {
                    setBitmap(result);
                }
            }
        }.execute();
    }

    public void setBitmap(Bitmap bmp) {
        allowResSet = false;
        boolean refresh = false;
        // A layout pass is needed only for a first face, a cleared one or a change in height,
        // because the measured size depends on the face. Otherwise the circle is rebuilt at the
        // current size.
        if (face == null || bmp == null || face.getHeight() != bmp.getHeight()) {
            refresh = true;
        }

        face = bmp;

        // The old circular bitmap is recycled and dropped, so onDraw skips the face until it is
        // rebuilt here or in the next measure.
        if (roundFace != null && !roundFace.isRecycled()) {
            roundFace.recycle();
        }
        roundFace = null;

        if (refresh) {
            requestLayout();
        } else if (height != 0) {
            roundFace = Toolkit.getCircleBitmapPX(face, height - (thickness * 2));
        }

        invalidate();
    }


    public void setVoiceBought(boolean bought) {
        voiceBought = bought;
        // The measured width depends on voiceBought, so a new layout is needed, not just a redraw.
        requestLayout();
        invalidate();
    }

    public Bitmap getImageOverlay() {
        return imageOverlay;
    }

    public void setImageOverlay(Bitmap b) {
        imageOverlay = b;
        if (imageOverlay != null) {
            // The whole overlay bitmap is the source, scaled into lockDestRect when drawn; a null
            // overlay keeps the old rectangle, but onDraw then skips it.
            lockSrcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
        }
        invalidate();
    }

    public void setColor(int color) {
        circleColor.setColor(color);
        invalidate();
    }

    private ColorFilter faceColorFilter;

    public void setColorFilter(ColorFilter colorFilter) {
        // No invalidate here; the filter takes effect on the next draw.
        faceColorFilter = colorFilter;
    }

    private Bitmap imageOverlay = null;

    @Override
    public void onDraw(Canvas canvas) {

        // background
        if (isSelected()) {
            canvas.drawCircle(radius, radius, radius, circleColor); // colored ring around the face
        }
        canvas.drawCircle(radius, radius, radius - thickness, white);


        // face
        if (roundFace != null) {


            // A null filter clears the one set before.
            facePaint.setColorFilter(faceColorFilter);

            canvas.drawBitmap(roundFace, thickness, thickness, facePaint);

        }

        // The fade covers the ring too while selected; otherwise only the inner disc is darkened.
        if (fadePaint.getAlpha() != 0) {
            if (isSelected()) {
                canvas.drawCircle(radius, radius, radius, fadePaint);
            } else {
                canvas.drawCircle(radius, radius, radius - thickness, fadePaint);
            }
        }


        // lock
        if (imageOverlay != null) {
            canvas.drawBitmap(imageOverlay, lockSrcRect, lockDestRect, white);
        }

    }

}
