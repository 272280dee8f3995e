/*
 * An off-screen map image backed by a Bitmap. The constructor allocates the bitmap and binds a new
 * RenderEngineCanvas2D to a Canvas over it, so anything drawn through getRenderEngine lands in the
 * bitmap. The shorter constructors default the density to 1.0 and the pixel format to RGB_565.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderEngine;

public class OfflineRenderImageAndroid extends RenderImageAndroidBitmap implements OfflineRenderImage {
	RenderEngineCanvas render_engine = null;
	
	public OfflineRenderImageAndroid(int width, int height, float density, Bitmap.Config pixelFormat) {
		super();
		// width and height keep the logical size, while the bitmap is sized in pixels. For
		// example, 100 by 60 at density 1.5 gives 150 by 90, with any fractions truncated by the
		// cast.
		this.width = width;
		this.height = height;
		this.density = density;
		
		render_engine = new RenderEngineCanvas2D();
		
		bitmap = Bitmap.createBitmap((int)(width * density), (int)(height * density), pixelFormat);
		render_engine.setCanvas(new Canvas(bitmap), (int)(width * density), (int)(height * density), density);
	}
	
	public OfflineRenderImageAndroid(int width, int height) {
		this(width, height, 1.0f, Bitmap.Config.RGB_565);
	}
	
	public OfflineRenderImageAndroid(int width, int height, Bitmap.Config pixelFormat) {
		this(width, height, 1.0f, pixelFormat);
	}
	
	public OfflineRenderImageAndroid(int width, int height, float density) {
		this(width, height, density, Bitmap.Config.RGB_565);
	}

	@Override
	public RenderEngine getRenderEngine() {
		return render_engine;
	}
}
