package com.Gardera;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/** Test helper: starts the MIDlet in MicroEmulator's headless mode in this JVM, presses its keys, reads its state. */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	private Emulator() {}

	/** Starts com.Gardera.Gardera with the suite's attributes plus the given extra "Key: value" lines. */
	static void start(String... extraProperties) throws Exception {
		System.setProperty("java.awt.headless", "true");
		File jad = File.createTempFile("gardera", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("MIDlet-1: Gardera, , com.Gardera.Gardera\nMIDlet-Name: Gardera\nMIDlet-Vendor: Gardera\n"
					+ "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
			for (String line : extraProperties) w.write(line + "\n");
		}
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
				"com.Gardera.Gardera" });
		await(() -> GameEngine.gameCanvas != null && MainCanvas.frameCounter > 0, 10000);
	}

	/** From a fresh start: logo, language (English), sound off, title splash, main menu. */
	static void startToMainMenu(String... extraProperties) throws Exception {
		start(extraProperties);
		await(() -> get(screen(), "state").equals(1), 15000);
		ticks(2); // a key pressed before the state is built is lost
		press(FIRE);
		await(() -> get(screen(), "state").equals(2), 5000);
		ticks(2); // a key pressed before the state is built is lost
		press(SOFT_LEFT);
		awaitRow(22);
		press(FIRE);
		awaitRow(0);
	}

	/** A key tap: pressed, held for two ticks, released, then two ticks for the screen to answer. */
	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		ticks(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		ticks(3);
	}

	/** A quick tap: pressed and released one tick apart (two taps in a row are a double tap). */
	static void tap(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		ticks(1);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		ticks(1);
	}

	/** Presses key n times. */
	static void press(int key, int n) {
		for (int i = 0; i < n; i++) press(key);
	}

	/** Waits for n logic ticks of the game. */
	static void ticks(int n) {
		int end = MainCanvas.frameCounter + n;
		await(() -> MainCanvas.frameCounter >= end, 20000 + n * 200L);
	}

	static void await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for MenuScreen's row n and for the two ticks that build it (keys pressed before are lost). */
	static void awaitRow(int n) {
		await(() -> row() == n, 5000);
		ticks(2);
	}

	static MainCanvas canvas() {
		return (MainCanvas) get(GameEngine.gameCanvas, "engine");
	}

	/** The screen MainCanvas runs, or the one GameFlow runs inside it. */
	static Object screen() {
		Object s = get(canvas(), "screen");
		return s instanceof GameFlow ? get(s, "current") : s;
	}

	/** The row of MenuScreen's state table on show, or -1 when another screen runs. */
	static int row() {
		Object s = screen();
		return s instanceof MenuScreen ? (Integer) get(s, "state") : -1;
	}

	/** Chooses entry i of the menu on show and confirms it. */
	static void choose(int i) {
		OptionList list = (OptionList) get(screen(), "menuList");
		press(list.focusIndex > i ? UP : DOWN, Math.abs(list.focusIndex - i));
		press(FIRE);
	}

	static Object get(Object o, String name) {
		try {
			for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o instanceof Class ? null : o);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}
}
