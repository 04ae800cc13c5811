package com.Gardera;

import static com.Gardera.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The intro: logo, language list, sound question, then the title splash and the main menu. */
public class IntroTest {
	@Test
	public void languageAndSoundChoiceLeadToTheMainMenu() throws Exception {
		start();
		await(() -> get(screen(), "state").equals(1), 15000);
		ticks(2); // a key pressed before the state is built is lost
		press(DOWN, 2);
		press(FIRE);
		await(() -> get(screen(), "state").equals(2), 5000);
		ticks(2); // a key pressed before the state is built is lost
		assertEquals("Deutsch", MainCanvas.labels[2]);
		assertEquals(2, MainCanvas.languageIndex);
		press(SOFT_RIGHT);
		awaitRow(22);
		assertTrue(MainCanvas.musicOn);
		press(FIRE);
		awaitRow(0);
	}
}
