/*
 * Plays the level mode through the emulator as a chain of tests that each start where the previous
 * one stopped. A level is chosen and loaded, one rigged shot clears the board and wins, the next
 * level is lost when the ceiling descends, the pause menu is tried, and a saved game is left and
 * continued. Several tests change the static board under the canvas lock before the next tick, and
 * they read private state by reflection through Emulator.get.
 */
package com.Gardera;

import static com.Gardera.Emulator.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The level mode (Play 22, LevelModeScreen): one MIDlet run, the tests follow one another in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelModeTest {
	/**
	 * The screen in play, replaced whenever a test starts a new level. phase() reads from it, so
	 * it has to be updated before any wait on phase().
	 */
	private static LevelModeScreen game;

	@Test
	public void a_newGameShowsATipFillsTheBarAndPlaysTheChosenLevel() throws Exception {
		startToMainMenu();
		choose(0);
		awaitRow(9);
		press(FIRE);
		awaitRow(7);
		choose(1);
		awaitRow(36);
		choose(1);
		awaitRow(37);
		press(RIGHT);

		// no tick waits here: the tick counter stands still while the loader runs
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
		Thread.sleep(200);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
		// An elapsed count above 1 shows that the loading bar has begun to move for the new
		// screen.
		await(() -> screen() instanceof LevelModeScreen && (Integer) get(GameFlow.class, "elapsed") > 1, 5000);
		game = (LevelModeScreen) screen();
		String tip = GameUtil.getFont().toText((char[]) get(get(BubbleGame.panel, "textLayout"), "text"));
		assertTrue(tip, tip.startsWith("Tip: "));
		assertEquals(32, get(GameFlow.class, "totalTime"));
		int bar = (Integer) get(GameFlow.class, "elapsed");
		await(() -> (Integer) get(GameFlow.class, "elapsed") > bar + 5, 5000);
		// In these tests phase 3 is a level that is loaded and waiting. FIRE moves it to 0, where
		// the keys aim, and a win or loss leads to 2.
		await(() -> phase() == 3 && get(GameFlow.class, "changingScreen").equals(false), 10000);
		assertEquals(7, BubbleGame.selectedLevel);
		int[] level = LevelDataTest.decode(7);
		// Compares the board with the independent decoder. Each cell holding a bubble must start
		// in state 1 and each empty cell in state 0.
		for (int i = 0; i < level.length; i++) {
			assertEquals("cell " + i, level[i], BubbleGame.cellValues[i]);
			assertEquals(level[i] == -1 ? 0 : 1, BubbleGame.cellStates[i]);
		}
		assertEquals(0, BubbleGame.getScore());
		press(FIRE);
		await(() -> phase() == 0, 2000);
	}

	@Test
	public void b_keysAimAndAShotPopsDropsScoresAndStartsAPowerUp() throws Exception {
		// One press turns the aim 3 degrees (90 to 93). Two quick taps count as a double tap and
		// turn it 9 degrees in all (93 to 84).
		press(RIGHT);
		assertEquals(93, BubbleGame.aimAngle);
		tap(LEFT);
		tap(LEFT);
		assertEquals(84, BubbleGame.aimAngle);
		press(RIGHT, 2);
		assertEquals(90, BubbleGame.aimAngle);
		// top row colour 1 with a long-aim power-up (1 + 9 * 9) at the left, a colour 2 hanging under it
		synchronized (canvas()) {
			for (int i = 0; i < BubbleGame.cellCount; i++) {
				// The rest of the board is emptied. colorCounts and currentColor below are set to
				// match this layout, and shiftTimer 0 keeps the ceiling from descending during the
				// shot.
				BubbleGame.cellValues[i] = i == 0 ? 82 : i < 11 ? 1 : i == 11 ? 2 : -1;
				BubbleGame.cellStates[i] = i < 12 ? 1 : 0;
			}
			BubbleGame.colorCounts = new int[] { 0, 11, 1, 0, 0, 0, 0, 0, 0 };
			BubbleGame.currentColor = 1;
			BubbleGame.scoreMultiplier = 1;
			BubbleGame.shiftTimer = 0;
		}
		press(FIRE);
		await(() -> BubbleGame.getScore() > 0, 3000);
		// popped: the power-up (special) and 10 + the shot (plain); dropped: the colour 2 (plain)
		assertEquals(BubbleGame.SCORES[1] + 12 * BubbleGame.SCORES[0], BubbleGame.getScore());
		// Thirteen cleared: 11 in the top row, the shot, and the colour 2 that had hung from cell
		// 0.
		assertEquals(13, get(game, "totalCleared"));
		assertTrue((Boolean) get(game, "longAim"));
		assertTrue(BubbleGame.queueContains(81, (int[]) get(game, "effectQueue")));
		// The eight ticks let the pop and fall finish before the board is checked empty.
		ticks(8);
		for (int i = 0; i < 12; i++) assertEquals(0, BubbleGame.cellStates[i]);
	}

	@Test
	public void c_aClearedBoardWinsMarksTheLevelAndEntersTable1() throws Exception {
		await(() -> phase() == 2, 3000);
		assertTrue((Boolean) get(game, "won"));
		press(FIRE);
		awaitRow(35);
		String text = GameUtil.getFont().toText(BubbleGame.resultText);
		// 145 is the score of the shot above: 25 for the power-up plus 12 plain cells at 10.
		assertTrue(text, text.startsWith("Well done!\nLevel complete!\nScore: 145\nBubbles: 13\n"));
		assertTrue(text, text.endsWith("New high score!"));
		assertTrue(HighScores.completedLevels[7]);
		// Level 7 is in the second group of six levels (rank 1), so its best score takes slot 3,
		// the first slot of that rank in table 1.
		assertEquals(145, HighScores.scores[1][3]);
		assertEquals(-1, HighScores.savedGamePlayer[1]);
		press(FIRE);
		awaitRow(37);
		// Focus moves on to level 8, which is cell 2 of its group of six.
		assertEquals(2, ((TileGrid) get(screen(), "levelGrid")).focusCell);
	}

	@Test
	public void d_theCeilingDescendsAndALossEndsTheLevel() throws Exception {
		press(FIRE);
		await(() -> screen() instanceof LevelModeScreen && screen() != game, 10000);
		game = (LevelModeScreen) screen();
		await(() -> phase() == 3, 10000);
		assertEquals(8, BubbleGame.selectedLevel);
		press(FIRE);
		await(() -> phase() == 0, 2000);
		// The y of cell 0 before the ceiling moves, so the move can be seen.
		int top = BubbleGame.cellPositions[0][1];
		// a bubble in the last row still above the launcher line: one step down takes it over
		int cell = 0, limit = BubbleGame.cannonY - BubbleGame.boardWidth / 2 - 2 * BubbleGame.boardWidth;
		while (cell + 11 < BubbleGame.cellCount && BubbleGame.cellPositions[cell + 11][1] <= limit) cell += 11;
		synchronized (canvas()) {
			BubbleGame.cellValues[cell] = 3;
			BubbleGame.cellStates[cell] = 1;
		}
		// A bubble that has just been placed does not end the game; only the descent that follows
		// does.
		ticks(3);
		assertEquals(0, phase());
		// Leaves 43 ticks before the next ceiling step, which fits inside the 4-second wait.
		BubbleGame.shiftTimer = BubbleGame.shiftInterval - 43;
		await(() -> phase() == 2, 4000);
		assertTrue(BubbleGame.cellPositions[0][1] > top);
		assertFalse((Boolean) get(game, "won"));
		press(FIRE);
		awaitRow(35);
		String text = GameUtil.getFont().toText(BubbleGame.resultText);
		assertTrue(text, text.startsWith("Game over\nBubbles: 0\nTime: "));
		// A lost level stays unmarked.
		assertFalse(HighScores.completedLevels[8]);
		press(FIRE);
		awaitRow(37);
	}

	@Test
	public void e_pauseMenuResumesRestartsAndItsOptionsAndHelpComeBack() throws Exception {
		press(FIRE);
		await(() -> screen() instanceof LevelModeScreen && screen() != game, 10000);
		game = (LevelModeScreen) screen();
		await(() -> phase() == 3, 10000);
		press(FIRE);
		await(() -> phase() == 0, 2000);
		// The RIGHT press sets the aim to 93, so the resume below can be seen to keep it.
		press(RIGHT);
		press(SOFT_LEFT);
		awaitRow(14);
		choose(3);
		awaitRow(16);
		press(SOFT_LEFT);
		awaitRow(14);
		choose(4);
		awaitRow(15);
		press(SOFT_LEFT);
		awaitRow(14);
		choose(0);
		await(() -> screen() == game && get(GameFlow.class, "changingScreen").equals(false), 10000);
		assertEquals(0, phase());
		assertEquals(93, BubbleGame.aimAngle);
		// Pausing and restarting the MIDlet brings up the pause menu (row 14) without any key.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		awaitRow(14);
		choose(1);
		awaitRow(18);
		press(FIRE);
		// The restart reloads the level into phase 3 and resets the aim to 90.
		await(() -> screen() == game && get(GameFlow.class, "changingScreen").equals(false), 10000);
		assertEquals(3, phase());
		assertEquals(90, BubbleGame.aimAngle);
	}

	@Test
	public void f_leavingSavesTheGameAndContinueRestoresIt() throws Exception {
		press(FIRE);
		await(() -> phase() == 0, 2000);
		// Six double taps of 9 degrees each take the aim from 90 to 36. The four ticks keep each
		// pair apart from the next.
		for (int i = 0; i < 6; i++) {
			tap(LEFT);
			tap(LEFT);
			ticks(4);
		}
		assertEquals(36, BubbleGame.aimAngle);
		// the aim line meets the left wall and goes on mirrored
		int[][] route = BubbleGame.aimRoutes[1];
		// The second segment starts at the wall x, and its angle is the mirror of the first: 180 -
		// 36 = 144.
		assertEquals(BubbleGame.pivotX + BubbleGame.boardWidth / 2, route[1][0]);
		assertEquals(144, route[1][2]);
		press(SOFT_RIGHT);
		await(() -> phase() == 1, 2000);
		await(() -> phase() == 0, 3000);
		// A distinctive score, so the continued game can be checked against it.
		BubbleGame.setScore(41230);
		press(CLEAR);
		awaitRow(14);
		// a power-up 200 ticks into its 420 (code 81: the long aim line) is saved with the game
		java.lang.reflect.Field effects = LevelModeScreen.class.getDeclaredField("effectQueue");
		effects.setAccessible(true);
		// The queue is read back in push order: code, age, then the last value.
		effects.set(game, BubbleGame.pushQueue(40, BubbleGame.pushQueue(200, BubbleGame.pushQueue(81, BubbleGame.createQueue()))));
		// The board and tick count are kept so that the restored game can be compared with them.
		int[] board = BubbleGame.cellValues.clone();
		int time = (Integer) get(game, "tickCount");
		choose(2);
		awaitRow(20);
		press(FIRE);
		awaitRow(7);
		choose(1);
		awaitRow(33);
		choose(0);
		await(() -> screen() instanceof LevelModeScreen && screen() != game, 10000);
		game = (LevelModeScreen) screen();
		await(() -> get(GameFlow.class, "changingScreen").equals(false), 10000);
		assertEquals(41230, BubbleGame.getScore());
		// The restored clock is within a few ticks of the saved one, and so is the power-up's age
		// below.
		assertTrue((Integer) get(game, "tickCount") - time < 5);
		int[] effect = ((int[]) get(game, "effectQueue")).clone();
		assertEquals(81, BubbleGame.popQueue(effect));
		int age = BubbleGame.popQueue(effect);
		assertTrue("age " + age, age >= 200 && age < 210);
		assertArrayEquals(board, BubbleGame.cellValues);
	}

	/** Waits for the row and two more ticks, for its menu to be built. */
	private static int phase() {
		// The phase value used by the waits above, read by reflection from the current game
		// screen.
		return (Integer) get(game, "phase");
	}

	/** A key tap one tick long, so that two in a row make a double tap. */}
