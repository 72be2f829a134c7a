/*
 * Keeps one offscreen ARGB_8888 bitmap, with a canvas drawing into it, at the size of a target
 * canvas, and reuses the pair across calls until that size changes. getParams checks the held pair
 * with verifyParams and, on any mismatch, frees the old bitmap before making a new one.
 */
package org.solnera.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class DrawingCache {

	private Params fParams = null;
	
	public Params getParams(Canvas canvas) {
		if (! verifyParams(fParams, canvas)) {
			// Frees the old pixels first. Params.recycle also nulls both fields, so a recycled
			// Params fails isValid and is rebuilt on the next getParams call.
			recycle();			
			fParams = new Params();
			fParams.bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			fParams.canvas = new Canvas(fParams.bitmap);
		}
		return fParams;
	}
	
	public void recycle() {
		if (fParams != null) fParams.recycle();
	}
	
	public class Params {		
		public Canvas canvas;
		public Bitmap bitmap;
		
		public boolean isValid() {
			return (canvas != null && bitmap != null);
		}	
		
		public void recycle() {
			if (canvas != null) {
				canvas = null;
			}
			
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}	
	
	public static boolean verifyParams(Params params, Canvas canvas) {
		if (params == null) return false;
		if (! params.isValid()) return false;
		if (params.canvas.getWidth() != canvas.getWidth()) return false;
		if (params.canvas.getHeight() != canvas.getHeight()) return false;
		
		return true;
	}
}
