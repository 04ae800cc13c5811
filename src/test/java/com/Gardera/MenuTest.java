/*
 * Drives one emulated MIDlet run through the main menu and its submenus with key presses, checking
 * the static game state behind each screen. The tests share that run and its static state, so
 * their name order matters and each one leaves the menu where the next expects it. The helpers
 * press a key or choose an item and then block until the numbered row appears, so no assertion
 * reads a screen that is still changing. The exit test ends the MIDlet and must stay last.
 */
package com.Gardera;

import static com.Gardera.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus of one run, in order: each test starts and ends on the main menu (exit comes last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Runs once for the whole class, and two more ticks pass before any test reads the menu.
	 */
	@BeforeClass
	public static void toMainMenu() throws Exception {
		startToMainMenu();
		ticks(2);
	}

	/**
	 * Reads the private menuList field of the current screen, so it only works while a menu row is
	 * shown.
	 */
	private static OptionList menu() {
		return (OptionList) get(screen(), "menuList");
	}

	/** The text the panel of a text row shows. */
	private static String panelText() {
		// Converts the font characters of the panel's layout back into a String for comparison.
		return GameUtil.getFont().toText(BubbleGame.panel.getTextLayout().text);
	}

	/**
	 * Soft-left acts as Back. Waiting for the target row keeps the next step from acting on the
	 * screen being left.
	 */
	static void back(int toRow) {
		press(SOFT_LEFT);
		awaitRow(toRow);
	}

	static void ok(int toRow) {
		press(FIRE);
		awaitRow(toRow);
	}

	/**
	 * Selects item i and waits for the row that choosing it leads to.
	 */
	static void chooseRow(int i, int toRow) {
		choose(i);
		awaitRow(toRow);
	}

	/** Fire that ends the MIDlet: no ticks are awaited after the release. */
	static void lastFire() {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
		// The two ticks between press and release make the key count as held, unlike the one-tick
		// taps in the first test, which do not fire.
		ticks(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
	}

	@Test
	public void a_mainMenuAfterTheSplashMovesWithUpDownAndQuickTaps() {
		// The splash has already run, so the menu no longer counts as a first run.
		assertFalse((Boolean) get(MenuScreen.class, "firstRun"));
		int[] ids = (int[]) get(menu(), "itemIds");
		assertArrayEquals(new int[] { 7, 8, 27, 14, 10, 9 }, ids);
		// Three Downs from item 0 give focus 3, and one Up gives 2.
		press(DOWN, 3);
		assertEquals(3, menu().focusIndex);
		press(UP);
		assertEquals(2, menu().focusIndex);
		// a quick tap (press and release in one tick) of Down or Right is no Back and no Fire
		for (int key : new int[] { DOWN, RIGHT }) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			ticks(5);
		}
		// Focus went from 2 to 3, so the two taps moved focus by one row in total and neither of
		// them left the main menu.
		assertEquals(0, row());
		assertEquals(3, menu().focusIndex);
		// Puts focus back on the first item for the tests that follow.
		press(UP, 3);
	}

	@Test
	public void b_playWithoutPlayerAsksForOneAndCreatesItsRecord() {
		// With no player chosen, Play opens row 9 and its three labels instead of the game menu.
		chooseRow(0, 9);
		assertArrayEquals(new String[] { MainCanvas.labels[35], MainCanvas.labels[36], MainCanvas.labels[37] },
				menu().itemLabels);
		assertNull(RecordStorage.readRecord("Gardera110"));
		// Picking item 1 makes player 1 current and creates the record that was missing a moment
		// ago.
		chooseRow(1, 7);
		assertEquals(1, HighScores.currentPlayer);
		assertNotNull(RecordStorage.readRecord("Gardera110"));
		back(0);
	}

	@Test
	public void c_playerMenuChangesRenamesAndResetsThePlayer() {
		// Play, the player menu (row 10), then the player list (row 8), where item 2 makes player
		// 2 current.
		chooseRow(0, 7);
		chooseRow(3, 10);
		chooseRow(0, 8);
		chooseRow(2, 10);
		assertEquals(2, HighScores.currentPlayer);
		// The rename row 12 is opened, and the name is kept so the edit can be predicted from it.
		chooseRow(1, 12);
		String name = HighScores.playerNames[2];
		chooseRow(0, 11);
		// Down on the first character, Right to the second, Up twice, Left back to the first, and
		// Down again.
		press(DOWN);
		press(RIGHT);
		press(UP, 2);
		press(LEFT);
		press(DOWN);
		ok(12);
		String s = " ABCDEFGHIJKLNMOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		// The assertion holds if each Down moves a character one place forward in s and each Up
		// one place back. For example, "Ed..." would become "Gb...".
		String expected = "" + s.charAt(s.indexOf(name.charAt(0)) + 2) + s.charAt(s.indexOf(name.charAt(1)) - 2)
				+ name.substring(2);
		assertEquals(expected, HighScores.playerNames[2]);
		// A change left with Back instead of Fire is dropped, and the name stays as confirmed.
		chooseRow(0, 11);
		press(DOWN);
		back(12);
		assertEquals(expected, HighScores.playerNames[2]);
		// progress made in a game, then reset
		HighScores.savedGamePlayer[1] = 4;
		HighScores.completedLevels[7] = true;
		// Row 13 asks for confirmation, and Fire confirms the reset.
		chooseRow(1, 13);
		ok(12);
		assertEquals(-1, HighScores.savedGamePlayer[1]);
		assertFalse(HighScores.completedLevels[7]);
		// Setting the field again and reloading player 2's record brings back -1, which shows the
		// reset was stored and not only cleared in memory.
		HighScores.savedGamePlayer[1] = 4;
		assertTrue(GameUtil.loadRecord(1, 2));
		assertEquals(-1, HighScores.savedGamePlayer[1]);
		// Each Back climbs one level: 12 to 10, 10 to 7, then 7 to 0.
		back(10);
		back(7);
		back(0);
	}

	@Test
	public void d_optionsToggleSoundAndReloadTheLanguage() {
		// Options is row 1. Music starts off there, shown by icon 1 on the first item.
		chooseRow(1, 1);
		assertFalse(MainCanvas.musicOn);
		assertEquals(1, menu().itemIconIds[0]);
		choose(0);
		// The toggle takes effect over later ticks, so the test polls for up to five seconds, then
		// lets two ticks pass before checking the player.
		await(() -> MainCanvas.musicOn && menu().itemIconIds[0] == 0, 5000);
		ticks(2);
		assertEquals(0, get(SoundPlayer.class, "currentSlot"));
		assertTrue(SoundPlayer.isPlaying(0));
		choose(0);
		await(() -> !MainCanvas.musicOn && menu().itemIconIds[0] == 1, 5000);
		ticks(2);
		assertEquals(-1, get(SoundPlayer.class, "currentSlot"));
		assertFalse(SoundPlayer.isPlaying(0));
		// Item 1 opens the language list, row 6, with five entries.
		chooseRow(1, 6);
		assertEquals(5, ((int[]) get(menu(), "itemIds")).length);
		// The label is kept in the current language so the switch can be seen as a change of text.
		String english = MainCanvas.labels[13];
		choose(2);
		await(() -> MainCanvas.languageIndex == 2, 5000);
		ticks(2);
		assertNotEquals(english, MainCanvas.labels[13]);
		// Choosing a language also stores its index as the first byte of that record.
		assertEquals(2, RecordStorage.readRecord("Gardera000")[0]);
		// Choosing item 0 brings back the label text seen before the switch.
		choose(0);
		await(() -> english.equals(MainCanvas.labels[13]), 5000);
		ticks(2);
		back(1);
		back(0);
	}

	@Test
	public void e_helpShowsTheControlsAndTheRulesOfEachMode() {
		chooseRow(2, 2);
		// Help items 0 to 3 each open their own row, listed here in order, and each must lay out
		// more than two lines.
		int[] rows = { 21, 25, 31, 39 };
		for (int i = 0; i < 4; i++) {
			chooseRow(i, rows[i]);
			assertTrue(BubbleGame.panel.getTextLayout().lines.size() > 2);
			ok(2);
		}
		back(0);
	}

	@Test
	public void f_aboutShowsNameVersionAndText() {
		chooseRow(4, 4);
		// Item 4 opens row 4. Its text begins with the name, the version, a blank line, and then
		// the first five characters of label 12.
		assertTrue(panelText().startsWith("Gardera\nV1.0.0\n\n" + MainCanvas.labels[12].substring(0, 5)));
		ok(0);
	}

	@Test
	public void g_highScoresShowEmptyTablesAndKeptScoresAndScroll() {
		// Fills table 0 with 900 down to 892, with players cycling 0, 1, 2. Place 8 thus holds 892
		// for player 8 % 3 = 2, the line checked below.
		for (int i = 0; i < 9; i++) {
			HighScores.scores[0][i] = 900 - i;
			HighScores.scorePlayers[0][i] = i % 3;
		}
		// The names are lengthened so the lines wrap, and the copy restores them at the end.
		String[] names = HighScores.playerNames.clone();
		for (int i = 0; i < 3; i++)
			HighScores.playerNames[i] = names[i] + " with a long name to wrap";
		HighScores.scores[2][3] = 55;
		HighScores.scorePlayers[2][3] = 1;
		chooseRow(3, 3);
		chooseRow(0, 24);
		// Newlines are turned into spaces because the long name wraps across lines.
		assertTrue(panelText().replace('\n', ' ').contains(HighScores.playerNames[2] + " : 892"));
		TextLayout text = BubbleGame.panel.getTextLayout();
		// Three Downs scroll the table, and six Ups bring it back to the top, since scrolling does
		// not go below 0.
		press(DOWN, 3);
		assertTrue(text.scrollY > 0);
		press(UP, 6);
		assertEquals(0, text.scrollY);
		ok(3);
		// Table 1 has no scores: it shows label 48 and no "name : score" line.
		chooseRow(1, 30);
		assertTrue(panelText().contains(MainCanvas.labels[48]));
		assertFalse(panelText().contains(" : "));
		ok(3);
		// Table 2 shows its single kept score together with label 48.
		chooseRow(2, 38);
		assertTrue(panelText().replace('\n', ' ').contains(HighScores.playerNames[1] + " : 55"));
		assertTrue(panelText().contains(MainCanvas.labels[48]));
		ok(3);
		back(0);
		System.arraycopy(names, 0, HighScores.playerNames, 0, 3);
	}

	@Test
	public void h_suspendStopsTheTimerAndResumeRestartsIt() throws Exception {
		// Both notify methods are called through reflection because the test cannot call them
		// directly.
		Method hide = GameView.class.getDeclaredMethod("hideNotify"), show = GameView.class.getDeclaredMethod("showNotify");
		hide.setAccessible(true);
		show.setAccessible(true);
		// The first round pauses the whole MIDlet, and the second only hides the canvas.
		for (int i = 0; i < 2; i++) {
			if (i == 0) MIDletBridge.getMIDletAccess().pauseApp();
			else hide.invoke(GameEngine.gameCanvas);
			// The first sleep lets a tick already under way finish. The frame counter then must
			// not move for half a second.
			Thread.sleep(200);
			int frame = MainCanvas.frameCounter;
			Thread.sleep(500);
			assertEquals(frame, MainCanvas.frameCounter);
			if (i == 0) MIDletBridge.getMIDletAccess().startApp();
			else show.invoke(GameEngine.gameCanvas);
			ticks(5);
		}
		// After both resumes the main menu is still shown, and keys still move its focus.
		assertEquals(0, row());
		int focus = menu().focusIndex;
		press(UP);
		assertEquals(focus - 1, menu().focusIndex);
	}

	@Test
	public void z_exitAsksThenSavesTheSettingsAndEndsTheMidlet() {
		// Clear on the main menu opens the exit prompt, row 5. Back cancels it.
		press(CLEAR);
		awaitRow(5);
		back(0);
		// A score set only in memory just before exit must reach storage through the exit itself.
		HighScores.scores[1][0] = 4321;
		chooseRow(5, 5);
		lastFire();
		// The MIDlet is fetched before it ends, because ending it clears its mainCanvas.
		Object midlet = get(MainCanvas.class, "midlet");
		await(() -> get(midlet, "mainCanvas") == null, 5000);
		// Clearing the score before loading proves that the 4321 read back came from storage.
		HighScores.scores[1][0] = 0;
		assertTrue(GameUtil.loadRecord(0, 0));
		assertEquals(4321, HighScores.scores[1][0]);
	}
}
