package com.Gardera;

/**
 * Input event hooks of GameView and RepaintTask; nothing reads what they would record, so they do nothing.
 */
public final class InputHandler {
	public static void keyDown() {
	}

	public static void keyRepeat() {
	}

	public static void keyUp() {
	}

	public static void pointerDown() {
	}

	public static void pointerUp() {
	}

	public static void pointerMove() {
	}

	public static void frameDone() {
	}

	public static void poll() {
	}
}
