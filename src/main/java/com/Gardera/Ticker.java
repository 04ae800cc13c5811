package com.Gardera;

/**
 * Per-tick hook of RepaintTask; nothing reads what it would record, so it does nothing.
 */
public final class Ticker {
	public static void tick() {
	}
}
