/*
 * Turns any bitmap into a square with rounded corners. It crops the centered square, draws a
 * rounded rectangle mask of the same size, and combines the two with DST_IN so that only pixels
 * under the mask remain. With returnScaled the result sits on a larger transparent canvas. The
 * canvases, intermediate bitmaps and paint are static fields that each call overwrites.
 */
package com.meldelix.toybox.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {
	private static Canvas canvas, canvas2, canvas3;
	
	private static Bitmap square, rounder, out;
	private static Paint xferPaint;
	
	/**
	 * @param bitmap Any size bitmap.
	 * @return Rounded, square bitmap with rounded corners
	 */
    public static Bitmap roundImageCorners(final Bitmap bitmap, boolean returnScaled) {
    	if (bitmap == null) return null;
    	
        final int w1 = bitmap.getWidth(), h1 = bitmap.getHeight();
        int w2, h2, startx, starty;
        
        // crop to square based on which dimension is smaller
        if(w1 > h1) {
            w2 = h1;
            h2 = w2;
            startx = (w1 - w2) / 2;
            starty = 0;
            
            square = Bitmap.createBitmap(w2, w2, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(square);
            canvas.drawBitmap(bitmap,
                    new Rect(startx, starty, startx + w2, starty + w2),
                    new Rect(0, 0, w2, h2), null);
        }
        else {
            w2 = w1;
            h2 = w2;
            startx = 0;
            starty = (h1 - w2) / 2;

            square = Bitmap.createBitmap(w2, w2, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(square);
            canvas.drawBitmap(bitmap, 
                    new Rect(startx, starty, startx + w2, starty + w2),
                    new Rect(0, 0, w2, h2), null);
        }

        rounder = Bitmap.createBitmap(w2, w2, Bitmap.Config.ARGB_8888);
        canvas2 = new Canvas(rounder);
        
        xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xferPaint.setColor(0xffff0000);

        // set rounding on each corner, which is 0.21875 = 7/32 (0.175 when not scaled)
        float rounding = w2 * 0.21875f;
        if(!returnScaled) {
        	rounding = w2 * 0.175f;
        }
        
        canvas2.drawRoundRect(new RectF(0, 0, w2, h2), rounding, rounding, xferPaint);

        // The transfer mode is set only after the mask is drawn, so the mask itself is drawn
        // plainly; later, drawing rounder with this paint keeps the photo's pixels only where the
        // mask is opaque.
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                
        if(returnScaled) {
            // returning a larger image with a margin around the rounded square
            int paddedSize = (int)(w2 * 1.1875f);
            int margin = (int)(paddedSize * 0.0264f);
            
            out = Bitmap.createBitmap(paddedSize, paddedSize, Bitmap.Config.ARGB_8888);

            canvas3 = new Canvas(out);
            canvas3.drawBitmap(square, new Rect(0, 0, w2, h2), new Rect(margin, margin, margin + w2, margin + w2), null);
            canvas3.drawBitmap(rounder, new Rect(0, 0, w2, h2), new Rect(margin, margin, margin + w2, margin + w2), xferPaint);
        } else {
            out = Bitmap.createBitmap(w2, w2, Bitmap.Config.ARGB_8888);

            canvas3 = new Canvas(out);
            canvas3.drawBitmap(square, 0, 0, null);
            canvas3.drawBitmap(rounder, 0, 0, xferPaint);        	
        }
        
        // The static field is overwritten on the next call, but the bitmap already returned
        // remains the caller's object.
        return out;
    }

}
