package com.Gardera;

import static com.Gardera.Emulator.*;
import static com.Gardera.MenuTest.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.microemu.app.Common;

/** Settings, players and scores saved by one run are loaded by the next, which skips the language list. */
public class RestartTest {
	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test
	public void secondStartLoadsWhatTheFirstSaved() throws Exception {
		start();
		await(() -> get(screen(), "state").equals(1), 15000);
		press(DOWN, 2);
		press(FIRE);
		await(() -> get(screen(), "state").equals(2), 5000);
		press(SOFT_RIGHT);
		awaitRow(22);
		ok(0);
		chooseRow(0, 9);
		chooseRow(1, 7);
		HighScores.scores[1][0] = 777;
		HighScores.scorePlayers[1][0] = 1;
		String german = MainCanvas.labels[13];
		press(CLEAR);
		awaitRow(0);
		press(CLEAR);
		awaitRow(5);
		Object midlet = get(MainCanvas.class, "midlet");
		lastFire();
		await(() -> get(midlet, "mainCanvas") == null, 5000);
		synchronized (canvas()) {
			// the tick that ended the MIDlet has returned
		}
		// a new start in this JVM: the static state a fresh class load gives, then the emulator starts the MIDlet
		set(HighScores.class, "currentPlayer", -1);
		set(HighScores.class, "playerNames", new String[] { "", "", "" });
		set(HighScores.class, "scores", new int[3][9]);
		set(HighScores.class, "playerRecordLoaded", false);
		set(MenuScreen.class, "firstRun", true);
		for (Field f : MainCanvas.class.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType().isPrimitive())
				set(MainCanvas.class, f.getName(), f.getType() == boolean.class ? (Object) false : (Object) 0);
		((Common) get(Common.class, "instance")).initMIDlet(true);
		await(() -> get(MainCanvas.class, "midlet") != midlet && MainCanvas.frameCounter > 0, 10000);
		assertTrue(MainCanvas.settingsLoaded);
		await(() -> !get(screen(), "state").equals(0), 15000);
		assertEquals(2, get(screen(), "state"));
		assertEquals(2, MainCanvas.languageIndex);
		assertEquals(german, MainCanvas.labels[13]);
		assertTrue(MainCanvas.musicOn);
		assertEquals(1, HighScores.currentPlayer);
		assertEquals(777, HighScores.scores[1][0]);
		assertEquals(MainCanvas.labels[36], HighScores.playerNames[1]);
		press(SOFT_LEFT);
		awaitRow(22);
		ok(0);
		chooseRow(0, 7);
	}
}
