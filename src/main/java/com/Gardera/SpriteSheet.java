package com.Gardera;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames cut from images, each with an offset. anchors has one row per frame,
 * {srcX, srcY, w, h, anchorX, anchorY}; frame f is region (srcX, srcY, w, h) of images[f], drawn
 * with its top-left at (x + anchorX, y + anchorY). A row with w == 0 is a layout point only.
 * Frame tables come from sprite data /dat/pack_id.bin (u16 width, u16 height, u16 rows, then rows
 * x 6 s16); the grid forms cut one image into cols x rows equal frames, row-major.
 */
public final class SpriteSheet {
	public int width;
	public int height;
	public int count;
	public int[][] anchors;
	public Image[] images;
	private int[] imageIds;
	private int pack;
	private int loaded;

	/** Frame table only; images are attached through images, or there are none. */
	public SpriteSheet(int dataId, int pack) {
		readData(dataId, pack);
	}

	/** Frame table over one image shared by every frame. */
	public SpriteSheet(int dataId, int imageId, int pack) {
		readData(dataId, pack);
		Image img = ImageLoader.getImage(imageId, pack);
		images = new Image[count];
		for (int f = 0; f < count; f++) {
			images[f] = img;
		}
	}

	/** Image imageId cut into cols x rows frames. */
	public SpriteSheet(int imageId, int pack, int cols, int rows) {
		this(ImageLoader.getImage(imageId, pack), cols, rows);
	}

	/**
	 * Frame table over images imageIds: frame f takes imageIds[f], frames past the last id take the
	 * last image. With loadNow false the images are read later by loadImages.
	 */
	public SpriteSheet(int dataId, int[] imageIds, int pack, boolean loadNow) {
		readData(dataId, pack);
		this.imageIds = imageIds;
		this.pack = pack;
		images = new Image[count];
		if (loadNow) {
			loadImages(count);
		}
	}

	/** img cut into cols x rows frames. */
	public SpriteSheet(Image img, int cols, int rows) {
		width = img.getWidth() / cols;
		height = img.getHeight() / rows;
		count = cols * rows;
		anchors = new int[count][];
		images = new Image[count];
		for (int f = 0; f < count; f++) {
			anchors[f] = new int[] {f % cols * width, f / cols * height, width, height, 0, 0};
			images[f] = img;
		}
	}

	private void readData(int dataId, int pack) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ImageLoader.readBytes(dataId, pack)));
			width = in.readUnsignedShort();
			height = in.readUnsignedShort();
			count = in.readUnsignedShort();
			anchors = new int[count][6];
			for (int f = 0; f < count; f++) {
				for (int k = 0; k < 6; k++) {
					anchors[f][k] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("sprite data " + pack + "_" + dataId + ": " + e);
		}
	}

	/** Loads the images of the next n frames not yet loaded. */
	public void loadImages(int n) {
		for (; n > 0 && loaded < count; n--, loaded++) {
			if (loaded < imageIds.length) {
				images[loaded] = ImageLoader.getImage(imageIds[loaded], pack);
			} else {
				images[loaded] = images[loaded - 1];
			}
		}
	}

	public void drawFrame(Graphics g, int f, int x, int y) {
		drawFrame(g, f, x, y, Graphics.TOP | Graphics.LEFT, 0);
	}

	public void drawFrame(Graphics g, int f, int x, int y, int anchor, int transform) {
		int[] a = anchors[f];
		if (a[2] != 0) {
			g.drawRegion(images[f], a[0], a[1], a[2], a[3], transform, x + a[4], y + a[5], anchor);
		}
	}

	public int frameWidth(int f) {
		return anchors[f][2];
	}

	public int frameHeight(int f) {
		return anchors[f][3];
	}

	/** Drops the images. */
	public void release() {
		images = null;
	}
}
