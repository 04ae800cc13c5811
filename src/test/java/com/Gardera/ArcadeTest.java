package com.Gardera;

import static com.Gardera.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The arcade mode (ArcadeScreen): new game to result, aim and shot, pause menu, save and continue. */
public class ArcadeTest {
	@BeforeClass
	public static void toMainMenu() throws Exception {
		startToMainMenu();
	}

	/** From the main menu or the Play menu: Play, Arcade (New game if a save is offered), until the countdown runs. */
	static ArcadeScreen newGame() {
		if (row() == 29) press(FIRE);
		if (row() == 0) {
			choose(0);
			await(() -> row() == 9 || row() == 7, 5000);
			ticks(2);
			if (row() == 9) press(FIRE);
		}
		awaitRow(7);
		choose(0);
		await(() -> row() == 27 || screen() instanceof ArcadeScreen, 5000);
		if (row() == 27) {
			ticks(2);
			choose(1);
			awaitRow(28);
			press(FIRE);
		}
		await(() -> screen() instanceof ArcadeScreen && get(GameFlow.class, "changingScreen").equals(false), 10000);
		return (ArcadeScreen) screen();
	}

	/** After each test: a game still on show is paused and quit to the Play menu (row 14, entry 19, row 20, OK). */
	@After
	public void quitToPlayMenu() {
		if (!(screen() instanceof ArcadeScreen)) return;
		press(SOFT_LEFT);
		awaitRow(14);
		choose(2);
		awaitRow(20);
		press(FIRE);
		awaitRow(7);
	}

	static int state(ArcadeScreen game) {
		return (Integer) get(game, "gameState");
	}

	@Test
	public void newGameRunsToTheResultAndEntersTheHighScores() {
		ArcadeScreen game = newGame();
		// the loading panel showed one of the tips 99-102 and its bar filled
		String tip = new String((char[]) get(get(BubbleGame.class, "messageText"), "text"));
		assertTrue(tip, java.util.Arrays.asList(99, 100, 101, 102).stream()
				.anyMatch(id -> tip.equals(new String(BitmapFont.getText(id)))));
		assertTrue((Integer) get(GameFlow.class, "elapsed") >= (Integer) get(GameFlow.class, "totalTime"));
		assertEquals(0, get(GameFlow.class, "phase")); // once loaded, GameFlow stops painting the loading frame
		assertEquals(3, state(game));
		press(FIRE);
		await(() -> state(game) == 0, 2000);
		// the drop clock near its end: the queued row comes in on top, the board moves down a row
		int[] row0, next = new int[9];
		synchronized (canvas()) {
			row0 = java.util.Arrays.copyOf(BubbleGame.cellValues, 9);
			for (int i = 0; i < 9; i++) next[i] = BubbleGame.nextRow[i][0];
			BubbleGame.shiftTimer = BubbleGame.shiftInterval - 3;
		}
		await(() -> BubbleGame.shiftTimer < 10, 3000);
		assertArrayEquals(next, java.util.Arrays.copyOf(BubbleGame.cellValues, 9));
		assertArrayEquals(row0, java.util.Arrays.copyOfRange(BubbleGame.cellValues, 9, 18));
		// a bubble in the last rows: the next drop ends the game
		synchronized (canvas()) {
			BubbleGame.cellStates[BubbleGame.cellCount - 2] = 1;
			BubbleGame.setScore(4321);
			BubbleGame.shiftTimer = BubbleGame.shiftInterval - 3;
		}
		await(() -> state(game) == 2, 3000);
		awaitRow(29);
		assertTrue(GameUtil.getFont().toText(BubbleGame.resultText).contains("4321"));
		assertEquals(4321, HighScores.scores[0][0]);
		press(FIRE);
		awaitRow(7);
	}

	/** A quick tap: one tick down, one tick up, as a thumb does it. */
	@Test
	public void aimShotPopAndDropScoreThroughAddScore() {
		ArcadeScreen game = newGame();
		press(FIRE);
		await(() -> state(game) == 0, 2000);
		press(RIGHT);
		assertEquals(91, BubbleGame.aimAngle);
		tap(LEFT);
		tap(LEFT);
		assertEquals(87, BubbleGame.aimAngle);
		press(RIGHT, 3);
		assertEquals(90, BubbleGame.aimAngle);
		// aimed far left, the aim line bounces off the left wall, its angle mirrored
		BubbleGame.aimAngle = 61;
		press(LEFT);
		assertTrue(BubbleGame.aimRoutes[1].length > 1);
		assertEquals(180 - 60, BubbleGame.aimRoutes[1][1][2]);
		BubbleGame.aimAngle = 91;
		press(LEFT);
		// the top row all colour 1, one colour 2 hanging under it at the left, the rest empty
		synchronized (canvas()) {
			for (int i = 0; i < BubbleGame.cellCount; i++) {
				BubbleGame.cellStates[i] = i < 9 || i == 9 ? 1 : 0;
				BubbleGame.cellValues[i] = i == 9 ? 2 : 1;
			}
			BubbleGame.cellValues[4] = 1 + 81; // colour 1 carrying effect 81 (full aim line)
			BubbleGame.colorCounts = new int[] {0, 9, 1, 0, 0, 0, 0, 0, 0};
			BubbleGame.currentColor = 1;
			BubbleGame.setScore(0);
			BubbleGame.shiftTimer = 0;
		}
		press(SOFT_RIGHT);
		await(() -> BubbleGame.getScore() > 0, 3000);
		// 9 + the shot popped, 1 dropped: 10 plain bubbles at SCORES[0], one special at SCORES[1]
		assertEquals(10 * BubbleGame.SCORES[0] + BubbleGame.SCORES[1], BubbleGame.getScore());
		assertEquals(11, get(game, "totalPopped"));
		for (int i = 0; i < 10; i++) assertNotEquals(1, BubbleGame.cellStates[i]);
		// the power-up is announced (queued with its age, drawn with text 116) and applied
		await(() -> (Boolean) get(game, "longAim"), 2000);
		int[] effects = (int[]) get(game, "effectQueue");
		assertEquals(81, effects[effects[0]]);
	}

	@Test
	public void pauseResumesTheSameGameAndRestartStartsOver() throws Exception {
		ArcadeScreen game = newGame();
		press(FIRE);
		await(() -> state(game) == 0, 2000);
		press(RIGHT);
		BubbleGame.setScore(50);
		press(SOFT_LEFT);
		awaitRow(14);
		choose(0);
		await(() -> screen() == game, 5000);
		// a suspend (the canvas hidden, then shown again) pauses too; Clear resumes
		java.lang.reflect.Method hide = GameView.class.getDeclaredMethod("hideNotify");
		java.lang.reflect.Method show = GameView.class.getDeclaredMethod("showNotify");
		hide.setAccessible(true);
		show.setAccessible(true);
		hide.invoke(GameEngine.gameCanvas);
		show.invoke(GameEngine.gameCanvas);
		awaitRow(14);
		// Options and Help open from the pause menu and come back to it
		choose(3);
		awaitRow(16);
		press(SOFT_LEFT);
		awaitRow(14);
		choose(4);
		awaitRow(15);
		press(CLEAR);
		awaitRow(14);
		press(CLEAR);
		await(() -> screen() == game && state(game) == 0, 5000);
		assertEquals(91, BubbleGame.aimAngle);
		assertEquals(50, BubbleGame.getScore());
		// Restart asks first, then the same game starts over with the countdown (and no x4 bonus left running)
		synchronized (canvas()) {
			int[] effects = (int[]) get(game, "effectQueue");
			effects = BubbleGame.pushQueue(4, BubbleGame.pushQueue(0, BubbleGame.pushQueue(54, effects)));
			Field f = ArcadeScreen.class.getDeclaredField("effectQueue");
			f.setAccessible(true);
			f.set(game, effects);
		}
		await(() -> BubbleGame.scoreMultiplier == 4, 2000);
		press(CLEAR);
		awaitRow(14);
		choose(1);
		awaitRow(18);
		press(FIRE);
		await(() -> screen() == game && get(GameFlow.class, "changingScreen").equals(false), 10000);
		assertEquals(3, state(game));
		assertEquals(0, BubbleGame.getScore());
		assertEquals(90, BubbleGame.aimAngle);
		assertEquals(1, BubbleGame.scoreMultiplier);
	}

	@Test
	public void leavingSavesTheGameAndContinueRestoresIt() {
		ArcadeScreen game = newGame();
		press(FIRE);
		await(() -> state(game) == 0, 2000);
		press(RIGHT, 3);
		BubbleGame.setScore(40777);
		int[] cells = BubbleGame.cellValues.clone();
		int[] anim = BubbleGame.cellStates.clone();
		quitToPlayMenu();
		int time = (Integer) get(game, "tickCount");
		choose(0);
		awaitRow(27);
		ticks(2);
		choose(0);
		await(() -> screen() instanceof ArcadeScreen && get(GameFlow.class, "changingScreen").equals(false), 10000);
		assertNotSame(game, screen());
		assertEquals(40777, BubbleGame.getScore());
		assertEquals(93, BubbleGame.aimAngle);
		int timeNow = (Integer) get(screen(), "tickCount");
		assertTrue(timeNow + " after " + time, timeNow >= time && timeNow < time + 5);
		assertArrayEquals(cells, BubbleGame.cellValues);
		assertArrayEquals(anim, BubbleGame.cellStates);
	}
}
