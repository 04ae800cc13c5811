package com.Gardera;

import static com.Gardera.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Device key codes reach the screens as internal codes (KeyTables.keyGroups): direction keys on
 * press, action keys (-20 fire, -21/-22 soft, 6001 clear) on release. The running screen is
 * replaced by a stand-in that records what GameUtil.getKeyCode gives it each tick.
 */
public class KeyHandlingTest {
	static final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());

	@BeforeClass
	public static void startWithRecordingScreen() throws Exception {
		start();
		MainCanvas canvas = canvas();
		synchronized (canvas) {
			final Object real = get(canvas, "screen");
			Object stub = Proxy.newProxyInstance(Screen.class.getClassLoader(), new Class<?>[] { Screen.class },
					(proxy, method, args) -> {
						switch (method.getName()) {
						case "tick":
							int key = GameUtil.getKeyCode();
							if (key != 0) seen.add(key);
							return -1;
						case "onKeyPressed":
						case "onKeyReleased":
							return null;
						default:
							return method.invoke(real, args);
						}
					});
			Field f = MainCanvas.class.getDeclaredField("screen");
			f.setAccessible(true);
			f.set(canvas, stub);
		}
		ticks(2);
	}

	/** Press and release handed over before the next tick, as a quick tap on a phone does. */
	private static List<Integer> tap(int key) {
		seen.clear();
		synchronized (canvas()) { // no tick runs in between
			GameEngine.gameCanvas.keyPressed(key);
			GameEngine.gameCanvas.keyReleased(key);
		}
		ticks(4);
		return new ArrayList<>(seen);
	}

	@Test
	public void aQuickTapActsOnceWithTheMappedCode() {
		int[][] deviceToInternal = { { UP, -1 }, { DOWN, -6 }, { LEFT, -2 }, { RIGHT, -5 }, { FIRE, -20 },
				{ SOFT_LEFT, -21 }, { SOFT_RIGHT, -22 }, { CLEAR, 6001 }, { '2', -1 }, { '8', -6 }, { '4', -2 },
				{ '6', -5 }, { '5', -20 } };
		for (int[] pair : deviceToInternal) {
			assertEquals("device key " + pair[0], Collections.singletonList(pair[1]), tap(pair[0]));
		}
		seen.clear();
		ticks(25); // no late release from the idle counter
		assertEquals(Collections.emptyList(), seen);
	}

	@Test
	public void aHeldKeyActsOnceWhetherItActsOnPressOrOnRelease() {
		for (int[] pair : new int[][] { { DOWN, -6 }, { SOFT_LEFT, -21 } }) {
			seen.clear();
			GameEngine.gameCanvas.keyPressed(pair[0]);
			ticks(3);
			assertEquals(pair[1] == -6 ? Collections.singletonList(-6) : Collections.emptyList(), new ArrayList<>(seen));
			GameEngine.gameCanvas.keyReleased(pair[0]);
			ticks(3);
			assertEquals(Collections.singletonList(pair[1]), new ArrayList<>(seen));
		}
	}

	@Test
	public void aRepeatedKeyWhoseReleaseIsLostIsReleasedWithTheSameCode() {
		seen.clear();
		GameEngine.gameCanvas.keyPressed(DOWN);
		ticks(2);
		GameEngine.gameCanvas.keyRepeated(DOWN);
		ticks(25); // the idle counter releases it
		assertFalse("Down released as Back", seen.contains(-21));
		assertEquals(-6, (int) seen.get(0));
	}
}
