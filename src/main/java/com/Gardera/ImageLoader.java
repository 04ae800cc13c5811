package com.Gardera;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the JAR resources, addressed by (id, pack): images are /img/pack_id.png, data blobs
 * /dat/pack_id.bin. Nothing is cached; each call reads the resource again.
 */
public final class ImageLoader {
	/** Called once at start; resources are read when asked for, so there is nothing to preload. */
	public static void load(int pack) {
	}

	/** Image id of pack, or null when it cannot be read. */
	public static Image getImage(int id, int pack) {
		try {
			return Image.createImage("/img/" + pack + "_" + id + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/** Bytes of data blob id of pack, or null when it cannot be read. */
	public static byte[] readBytes(int id, int pack) {
		try {
			InputStream in = openStream("/dat/" + pack + "_" + id + ".bin");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The resource at path, or null when there is none. */
	public static InputStream openStream(String path) {
		return ImageLoader.class.getResourceAsStream(path);
	}
}
