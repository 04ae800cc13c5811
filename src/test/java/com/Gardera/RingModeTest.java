/*
 * Plays the ring mode in one MIDlet run. The tests follow in name order and share the static game
 * state and the game field. Game fields are read and written through reflection, and private
 * RingModeScreen methods are called through find. quietBoard freezes and empties the board before
 * a test plants its own cells. New games in the save, restore and win tests replace game, so later
 * tests always act on the current screen.
 */
package com.Gardera;

import static com.Gardera.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The ring mode (Play 23, RingModeScreen): one MIDlet run, the tests follow one another in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RingModeTest {
	/**
	 * The RingModeScreen being played. It is reassigned whenever a test starts or continues a
	 * game.
	 */
	private static Object game;

	@Test
	public void a_newGameLoadsWithATipThenCountsDownToTheRing() throws Exception {
		// Play leads to row 9, Fire to row 7, item 2 to row 44, and item 0 there starts a new ring
		// game.
		startToMainMenu();
		choose(0);
		awaitRow(9);
		press(FIRE);
		awaitRow(7);
		choose(2);
		awaitRow(44);
		choose(0);
		await(() -> screen() instanceof RingModeScreen, 5000);
		game = screen();
		// The loading bar's elapsed count must grow past its first reading out of a total of 20.
		int bar = (Integer) get(GameFlow.class, "elapsed");
		await(() -> (Integer) get(GameFlow.class, "elapsed") > bar, 5000);
		assertEquals(20, get(GameFlow.class, "totalTime"));
		// The tip is stored as font characters, so it is converted before checking its prefix.
		String tip = GameUtil.getFont().toText((char[]) get(get(BubbleGame.class, "messageText"), "text"));
		assertTrue(tip, tip.startsWith("Tip: "));
		// Phase 3 is the countdown, and the HUD text must exist before it is compared.
		await(() -> get(game, "phase").equals(3) && get(game, "hudText") != null, 10000);
		int bubbles = (Integer) get(game, "bubbleTotal");
		assertEquals(30, bubbles);
		// The HUD shows remaining plus the 30 bubbles, formatted to three digits.
		assertEquals(GameUtil.formatNumber((Integer) get(game, "remaining") + bubbles, 3), get(game, "hudText"));
		assertEquals(0, BubbleGame.getScore());
		// Fire ends the countdown, and play runs in phase 0.
		press(FIRE);
		await(() -> get(game, "phase").equals(0), 2000);
	}

	@Test
	public void b_keysAimAndColourAndAShotPopsAGroupForItsScore() throws Exception {
		quietBoard();
		// Each press turns the aim 5 degrees from 90. Two taps in a row turn it 15 (90 to 105),
		// and three Left presses bring it back.
		press(RIGHT);
		assertEquals(95, BubbleGame.aimAngle);
		press(LEFT);
		assertEquals(90, BubbleGame.aimAngle);
		tap(RIGHT);
		tap(RIGHT);
		assertEquals(105, BubbleGame.aimAngle);
		press(LEFT, 3);
		assertEquals(90, BubbleGame.aimAngle);
		press(UP);
		press(SOFT_RIGHT);
		assertEquals(2, BubbleGame.currentColor);
		press(DOWN);
		assertEquals(1, BubbleGame.currentColor);
		// two bubbles of colour 1 in ring 3 straight above the hub; the shot makes three
		int high = (Integer) find("rowStart", 3);
		for (int c = high; c <= (Integer) find("rowEnd", 3); c++) {
			if (BubbleGame.cellPositions[c][1] < BubbleGame.cellPositions[high][1]) high = c;
		}
		int top = high;
		int next = top == (Integer) find("rowEnd", 3) ? (Integer) find("rowStart", 3) : top + 1;
		BubbleGame.cellValues[top] = 1;
		BubbleGame.cellValues[next] = 1 + 45; // colour 1 carrying power-up 45, which slows the waves
		// State 1 marks both planted cells as filled.
		BubbleGame.cellStates[top] = BubbleGame.cellStates[next] = 1;
		// Right then Left leaves the aim at 90 degrees.
		press(RIGHT);
		press(LEFT);
		int score = BubbleGame.getScore();
		press(FIRE);
		await(() -> get(game, "phase").equals(0) && BubbleGame.cellStates[top] == 0, 3000);
		assertEquals(0, BubbleGame.cellStates[next]);
		assertEquals(3, get(game, "poppedCount"));
		// The score grows by two SCORES[0] and one SCORES[1] for the three popped bubbles.
		assertEquals(score + 2 * BubbleGame.SCORES[0] + BubbleGame.SCORES[1], BubbleGame.getScore());
		assertTrue((Boolean) get(game, "slowWaves"));
	}

	@Test
	public void ba_aShotAimedBetweenTheCellsOfAFullBoardKeepsTheGameRunning() throws Exception {
		quietBoard();
		// Every cell is filled, cycling through colours 0 to 4.
		for (int c = 0; c < BubbleGame.cellCount; c++) {
			BubbleGame.cellValues[c] = c % 5;
			BubbleGame.cellStates[c] = 1;
		}
		// Ten Left presses from 90 degrees give 40, at 5 degrees each.
		press(LEFT, 10);
		assertEquals(40, BubbleGame.aimAngle);
		press(FIRE);
		// Thirty ticks after the shot the game is still in play, phase 0.
		ticks(30);
		assertEquals(0, get(game, "phase"));
	}

	@Test
	public void c_pauseResumesOrRestartsTheSameGame() throws Exception {
		int score = BubbleGame.getScore();
		// Soft-left opens the pause menu, row 14. Resume must return to the same screen object
		// with the phase and score unchanged.
		press(SOFT_LEFT);
		awaitRow(14);
		choose(0);
		await(() -> screen() == game && get(canvas(), "changingScreen").equals(false), 10000);
		assertEquals(0, get(game, "phase"));
		assertEquals(score, BubbleGame.getScore());
		// Pausing and restarting the MIDlet brings back the pause menu.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		awaitRow(14);
		// Item 1 asks for confirmation in row 18. Fire restarts the same screen from the countdown
		// with a zero score.
		choose(1);
		awaitRow(18);
		press(FIRE);
		await(() -> screen() == game && get(game, "phase").equals(3), 10000);
		assertEquals(0, BubbleGame.getScore());
		press(FIRE);
	}

	@Test
	public void d_leavingSavesTheGameAndContinueRestoresIt() throws Exception {
		// The score is set after play has run, and Clear opens the pause menu.
		await(() -> get(game, "phase").equals(0), 2000);
		ticks(30);
		BubbleGame.setScore(41230);
		press(CLEAR);
		awaitRow(14);
		// an incoming shot on its way to the last slot of the outer ring
		int outer = BubbleGame.cellCount - 1;
		assertTrue("slots " + outer, outer > 127);
		((int[][]) get(game, "shots"))[0] = new int[] { 1, 10, 10, 0, 0, outer, -10 };
		// Board and time are copied before leaving so the restored game can be compared with them.
		int[] board = BubbleGame.cellValues.clone();
		int time = (Integer) get(game, "elapsed");
		// Item 2 leaves through confirmation row 20. Fire saves the game and returns to row 7.
		choose(2);
		awaitRow(20);
		press(FIRE);
		awaitRow(7);
		// the puzzle mode's group list also sets the menu choice the ring mode keeps its difficulty in
		choose(1);
		// Group 1 of the puzzle list is chosen, then two Clears climb back to row 7.
		awaitRow(36);
		choose(1);
		awaitRow(37);
		press(CLEAR);
		awaitRow(36);
		press(CLEAR);
		awaitRow(7);
		choose(2);
		awaitRow(41);
		choose(0);
		// Item 0 of row 41 continues the game as a new screen object, which replaces game.
		await(() -> screen() instanceof RingModeScreen && screen() != game, 5000);
		game = screen();
		await(() -> get(game, "phase").equals(0) && get(canvas(), "changingScreen").equals(false), 10000);
		assertEquals(41230, BubbleGame.getScore());
		// Difficulty is still 0 although group 1 was chosen meanwhile, so the restored game keeps
		// its saved difficulty.
		assertEquals(0, get(game, "difficulty"));
		assertEquals(outer, ((int[][]) get(game, "shots"))[0][5]);
		// Less than five counts of elapsed time pass between leaving and restoring.
		assertTrue((Integer) get(game, "elapsed") - time < 5);
		assertArrayEquals(board, BubbleGame.cellValues);
	}

	@Test
	public void e_anEmptiedBoardWinsAndTheScoreEntersTable2() throws Exception {
		quietBoard();
		set(game, "remaining", 0);
		// With nothing remaining the game turns to phase 2 and counts as won.
		await(() -> get(game, "phase").equals(2), 2000);
		assertTrue((Boolean) get(game, "won"));
		press(FIRE);
		awaitRow(43);
		String text = GameUtil.getFont().toText(BubbleGame.resultText);
		assertTrue(text, text.startsWith("Well done!\nAll rings cleared!\nScore: 41230\n"));
		assertTrue(text, text.endsWith("New high score!"));
		// The winning score takes place 0 of table 2, and the player's saved game is cleared.
		assertEquals(41230, HighScores.scores[2][0]);
		assertEquals(-1, HighScores.savedGamePlayer[2]);
		press(FIRE);
		awaitRow(44);
	}

	@Test
	public void f_aWinWithoutARecordLeavesTheLastLineBlank() throws Exception {
		// Item 0 of row 44 starts a fresh game, which replaces game.
		choose(0);
		await(() -> screen() instanceof RingModeScreen && screen() != game, 5000);
		game = screen();
		await(() -> get(game, "phase").equals(3) && get(canvas(), "changingScreen").equals(false), 10000);
		press(FIRE);
		quietBoard();
		HighScores.scores[2][1] = HighScores.scores[2][2] = 1000; // the three Easy places are taken
		set(game, "remaining", 0);
		// With places 0 to 2 filled, a score of 0 does not enter the table, and the last line of
		// the result stays blank.
		await(() -> get(game, "phase").equals(2), 2000);
		press(FIRE);
		awaitRow(43);
		String text = GameUtil.getFont().toText(BubbleGame.resultText);
		assertTrue(text, text.startsWith("Well done!\nAll rings cleared!\nScore: 0\n") && text.endsWith("\n  "));
		assertEquals(41230, HighScores.scores[2][0]);
	}

	/** Empties the board and holds back the incoming waves and ring shifts. */
	private static void quietBoard() throws Exception {
		// Waits for play, then puts waves and ring shifts far off and turns every shot slot off
		// with -1. After the board is emptied, one tick runs with the new state before the caller
		// continues.
		await(() -> get(game, "phase").equals(0), 2000);
		set(game, "waveInterval", 100000);
		set(game, "waveIndex", -1);
		BubbleGame.shiftTimer = -100000;
		int[][] shots = (int[][]) get(game, "shots");
		for (int[] s : shots) s[0] = -1;
		for (int c = 0; c < BubbleGame.cellCount; c++) {
			BubbleGame.cellValues[c] = -1;
			BubbleGame.cellStates[c] = 0;
		}
		ticks(1);
	}

	/** A key tap one tick long, so that two in a row make a double tap. */
	private static Object find(String method, int arg) throws Exception {
		// Calls the named private int-argument method on the current game, for example
		// rowStart(3).
		java.lang.reflect.Method m = RingModeScreen.class.getDeclaredMethod(method, int.class);
		m.setAccessible(true);
		return m.invoke(game, arg);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
