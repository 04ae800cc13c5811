package com.Gardera;

import static com.Gardera.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** With the link attributes the main menu has the link entry, which leads to the intro's link prompt. */
public class WapLinkTest {
	@Test
	public void linkEntryOpensThePromptWhichGoesBackOrOpensTheLinkAndEnds() throws Exception {
		StringBuffer messages = new StringBuffer();
		Message.addListener((level, title, text, e) -> messages.append(text));
		startToMainMenu("INFUSIO-WAPLINK-ACTIVATE: yes", "INFUSIO-WAPLINK-NAME: MoreGames",
				"MoreGames: http://localhost/x", "INFUSIO-WAPLINK-PREVSCREEN: yes");
		ticks(2);
		OptionList menu = (OptionList) get(screen(), "menuList");
		assertArrayEquals(new int[] { 7, 6, 14, 8, 27, 10, 9 }, (int[]) get(menu, "itemIds"));
		choose(1);
		await(() -> screen() instanceof IntroScreen && get(screen(), "state").equals(10), 5000);
		ticks(2);
		assertNotNull(get(screen(), "linkImage"));
		// back to a new GameFlow: the title splash is not shown again
		MenuTest.back(0);
		choose(1);
		await(() -> screen() instanceof IntroScreen && get(screen(), "state").equals(10), 5000);
		Object midlet = get(MainCanvas.class, "midlet");
		MenuTest.lastFire();
		await(() -> get(midlet, "mainCanvas") == null, 5000);
		await(() -> messages.indexOf("http://localhost/x") >= 0, 5000);
	}
}
