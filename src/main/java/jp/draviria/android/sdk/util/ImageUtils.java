/*
 * capture either draws a view into a bitmap or reads the GL viewport into one. Both versions hand
 * the bitmap to save, which scales it, writes a PNG after creating parent folders, and recycles
 * the bitmaps whatever the outcome.
 */
package jp.draviria.android.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.draviria.android.sdk.Kiwi;

/**
 * Screenshots: a view or the GL viewport, scaled, saved as a PNG file.
 */
public class ImageUtils {

	/**
	 * Draws the view into a bitmap and saves it scaled at path.
	 * @return the file, or null when path is null, the view has no size or the file can't be written
	 */
	public static File capture(String path, View view, float scale) {
		if (path == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return save(path, bitmap, scale);
	}

	/**
	 * Reads the current viewport with glReadPixels (run on the GL thread), flips it upright and
	 * saves it scaled at path.
	 * @return the file, or null when path is null, the viewport is empty or the file can't be written
	 */
	public static File capture(String path, GL10 gl, float scale) {
		int[] viewport = new int[4];
		// The viewport gives the origin x, y and the size w, h, which together are the area read.
		gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
		int x = viewport[0], y = viewport[1], w = viewport[2], h = viewport[3];
		if (path == null || w <= 0 || h <= 0) {
			return null;
		}
		// Four bytes per pixel, as GL_RGBA with unsigned bytes delivers them.
		ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		// GL rows run bottom to top, in RGBA bytes; the bitmap wants top to bottom, in ARGB ints.
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++) {
			// Row 0 from GL is the bottom, so it lands in the last bitmap row: with h = 3, GL row
			// 0 fills bitmap row 2.
			int out = (h - 1 - row) * w;
			for (int col = 0; col < w; col++) {
				int i = (row * w + col) * 4;
				int r = buf.get(i) & 0xff, g = buf.get(i + 1) & 0xff, b = buf.get(i + 2) & 0xff, a = buf.get(i + 3) & 0xff;
				// Each byte is masked to 0–255 before shifting, then packed as alpha, red, green,
				// blue into one int.
				pixels[out + col] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		return save(path, Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), scale);
	}

	private static File save(String path, Bitmap bitmap, float scale) {
		// Rounded and kept at least 1: width 101 at scale 0.5 gives 51, and width 3 at 0.1 gives
		// 1.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		// When the size is unchanged, the original is written with no copy.
		Bitmap scaled = (w == bitmap.getWidth() && h == bitmap.getHeight())
				? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);
		File file = new File(path);
		OutputStream out = null;
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file;
		} catch (IOException e) {
			Kiwi.error(path, e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			// Both bitmaps are recycled whether writing worked or not, so neither can be used
			// after save.
			if (scaled != bitmap) {
				scaled.recycle();
			}
			bitmap.recycle();
		}
	}
}
