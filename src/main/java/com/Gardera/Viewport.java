package com.Gardera;

/**
 * A viewport rectangle of MainCanvas (viewports[0] = the whole canvas, viewports[1] = the dialog
 * area): its position x, y and size width, height in canvas pixels, and margin, the smaller gap
 * between it and the view it was laid out in, on each side.
 */
public final class Viewport {
	public int x;
	public int y;
	public int width;
	public int height;
	public int margin;

	/** An empty rectangle of canvas; setBounds places it. */
	public Viewport(MainCanvas canvas) {
	}

	public void setBounds(int x, int y, int width, int height, int viewWidth, int viewHeight) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.margin = Math.min(viewWidth - width, viewHeight - height) / 2;
	}
}
