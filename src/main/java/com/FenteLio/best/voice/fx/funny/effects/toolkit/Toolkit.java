/*
 * Static helpers that mask bitmaps to rounded or circular shapes, convert between dp and px using
 * the display density of the global context, and copy view bounds. They also check for Android
 * 4.0, hash to MD5 hex, and turn phone numbers, names and ages into short strings.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Toolkit {
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The output starts transparent and a rounded rectangle with 6 px corners is drawn opaque;
        // SRC_IN then keeps bitmap pixels only where that shape was drawn, which leaves the
        // corners clear. The paint colour matters only through its alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, 6, 6, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // The height is passed as dp and converted, so at density 2 a bitmap 100 px tall yields a
        // 200 px circle.
        return getCircleBitmap(bitmap, bitmap.getHeight());
    }

    public static Bitmap getCircleBitmap(Bitmap bitmap, int diameter) {
        return getCircleBitmapPX(bitmap, dp2px(diameter) , 1.0f);
    }
    public static Bitmap getCircleBitmapPX(Bitmap bitmap, int diameter) {
        return getCircleBitmapPX(bitmap, diameter , 1.0f);
    }
    public static Bitmap getCircleBitmapPX(Bitmap bitmap, int diameter, float scale) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float radius = diameter / 2.f;
        Bitmap ret = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);

        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(0xFF000000);
        canvas.drawColor(0x00000000);
        canvas.drawCircle(radius, radius, radius, circlePaint);

        Paint drawPic = new Paint();
        drawPic.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
        // With diameter 100 and scale 1.25, 125 - 100 = 25, which integer division halves to 12.
        // dst then runs from -12 to 112, so the image is enlarged and the circle crops its edge;
        // scale 1 gives 0. The source is stretched to a square rather than kept in proportion.
        int distDiff = (int)(diameter * scale - diameter) / 2;
        Rect dst = new Rect(-distDiff, -distDiff, diameter + distDiff, diameter + distDiff);

        // Recolours the black circle white while keeping its alpha, so the antialiased edge
        // carries through the SRC_IN bitmap draw.
        canvas.drawColor(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
        canvas.drawBitmap(bitmap, src, dst, drawPic);
        return ret;
    }
    public static int dp2px(float dp) {
        // Adding 0.5 before truncation rounds the result: density 1.5 and 7 dp give 10.5 + 0.5 =
        // 11 px.
        return (int)(GlobalContext.getContext().getResources().getDisplayMetrics().density * dp + 0.5f);
    }
    public static float px2dp(int px) {
        // Inverse of dp2px without rounding, so a round trip can differ by a fraction of a dp.
        return ((float)px) / GlobalContext.getContext().getResources().getDisplayMetrics().density;
    }
    public static Rect getViewBounds(View v) {
        Rect ret = new Rect();
        getViewBounds(ret, v);
        return ret;
    }
    /**
     * Fills a caller's Rect to avoid allocating one; getLeft and the other getters give positions
     * relative to the view's parent.
     */
    public static void getViewBounds(Rect r, View v) {
        r.left = v.getLeft();
        r.top = v.getTop();
        r.right = v.getRight();
        r.bottom = v.getBottom();
    }
    public static boolean hasIceCreamSandwich() {
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }
    /**
     * Same as the String variant, but hashes the bytes exactly as given.
     */
    public static String md5(byte[] s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s);
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    private static final long TOAST_DELAY = 1500;
    private static long lastToastTime = 0;
    public static String sanitizePhoneNumber(final StringBuilder sb, final String phoneNumber) {
        if (phoneNumber != null) {
            // The caller's builder is cleared and reused; null input returns null and leaves it
            // untouched. For example, "(12) 34-5" becomes "12345".
            sb.setLength(0);
            sb.append(phoneNumber.replaceAll("[^0-9]", ""));
            return sb.toString();
        }
        return null;
    }
    public static String cleanName(String name) {
        // name must be non-null. " a  b, c " becomes "a-b-c" after trimming, collapsing runs of
        // spaces, turning spaces into hyphens and dropping commas.
        return name.trim().replaceAll("[ ]+", " ").replace(' ',  '-').replace(",", "");
    }
    public static String timeToString(long time) {
        long age = System.currentTimeMillis() - time;
        // Each threshold is strict and division floors: 90 minutes (5,400,000 ms) gives "1h",
        // while exactly one hour falls through to "60m".
        if (age > 1000 * 60 * 60 * 24 * 7) {
            return (age / (1000 * 60 * 60 * 24 * 7)) + "w";
        } else if (age > 1000 * 60 * 60 * 24) {
            return (age / (1000 * 60 * 60 * 24)) + "d";
        } else if (age > 1000 * 60 * 60) {
            return (age / (1000 * 60 * 60)) + "h";
        } else if (age > 1000 * 60) {
            return (age / (1000 * 60)) + "m";
        } else {
            // Under a minute shows seconds, at least 1, so a time in the future also prints "1s".
            return Math.max(1, age / 1000) + "s";
        }
    }
}
