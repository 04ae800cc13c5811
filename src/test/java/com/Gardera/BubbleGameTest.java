package com.Gardera;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board rules of BubbleGame, run without the emulator (no lcdui needed). */
public class BubbleGameTest {
	@BeforeClass
	public static void trigTables() throws Exception {
		Method m = GameUtil.class.getDeclaredMethod("initTrig");
		m.setAccessible(true);
		m.invoke(null);
	}

	@Test
	public void queueKeepsOrderWhenItWrapsAndGrows() {
		int[] q = BubbleGame.createQueue();
		for (int i = 0; i < 6; i++) q = BubbleGame.pushQueue(i, q);
		for (int i = 0; i < 4; i++) assertEquals(i, BubbleGame.popQueue(q));
		// 2 left; 12 more wrap past the end of the 10 slots and grow the array twice
		for (int i = 6; i < 18; i++) q = BubbleGame.pushQueue(i, q);
		assertEquals(14, BubbleGame.getQueueSize(q));
		assertTrue(BubbleGame.queueContains(17, q));
		assertTrue(BubbleGame.queueContains(4, q));
		assertFalse(BubbleGame.queueContains(3, q));
		BubbleGame.removeFromQueue(9, -1, q);
		assertFalse(BubbleGame.queueContains(9, q));
		assertEquals(14, BubbleGame.getQueueSize(q));
		for (int i = 4; i < 18; i++) assertEquals(i == 9 ? -1 : i, BubbleGame.popQueue(q));
		assertTrue(BubbleGame.isQueueEmpty(q));
		assertEquals(-1, BubbleGame.popQueue(q));
		assertTrue(BubbleGame.isQueueEmpty(q));
	}

	/** A shot from (60,300) at 45 degrees meets the left wall at (0,240) and bounces to a bubble at (40,200). */
	@Test
	public void shotBouncesOffTheWallAndEndsOnTheBubbleCheckHitAccepts() {
		BubbleGame.areaX = 0;
		BubbleGame.areaW = 100;
		BubbleGame.areaH = 300;
		BubbleGame.pathStepCount = 60;
		BubbleGame.bubbleW = 20;
		BubbleGame.hitTolerance = 50;
		BubbleGame.aimRoutes = new int[][][] { { { 60, 300, 45, 0, 240 }, { 0, 240, 135, 40, 200 } }, { { 60, 300, 90, 60, 0 } } };
		BubbleGame.routeSegment = new int[2];
		BubbleGame.pathIndex = 0;
		BubbleGame.buildPath(60, 300, 0, 240);
		List<int[]> points = new ArrayList<>();
		points.add(new int[] { 60, 300 });
		int wallHits = 0, prevX = 60, lastSegment = 0;
		while (!BubbleGame.advancePath()) {
			int x = BubbleGame.pathCoords[BubbleGame.pathIndex], y = BubbleGame.pathCoords[BubbleGame.pathIndex + 1];
			lastSegment = BubbleGame.routeSegment[0];
			assertTrue("x falls before the wall and rises after it", lastSegment == 0 ? x <= prevX : x >= prevX);
			assertTrue("y always rises on screen", y <= points.get(points.size() - 1)[1]);
			if (x == 0) wallHits++;
			prevX = x;
			points.add(new int[] { x, y });
		}
		assertEquals(1, lastSegment);
		assertEquals("the wall point is visited once", 1, wallHits);
		assertArrayEquals(new int[] { 40, 200 }, points.get(points.size() - 1));
		assertTrue(points.size() > 15);
		assertEquals("the path rewinds after its last segment", 0, BubbleGame.routeSegment[0]);

		BubbleGame.routeSegment[0] = 1; // the bounced segment, measured towards the right wall
		assertTrue(BubbleGame.checkHit(40, 200, 0));
		assertTrue(BubbleGame.checkHit(46, 200, 0));
		assertFalse(BubbleGame.checkHit(70, 200, 0));
		// route 1 goes straight up from x 60: tolerance is hitTolerance % of bubbleW squared (200)
		assertTrue(BubbleGame.checkHit(70, 100, 1));
		assertFalse(BubbleGame.checkHit(76, 100, 1));
		BubbleGame.hitTolerance = 110;
		assertTrue(BubbleGame.checkHit(76, 100, 1));
	}

	/**
	 * 4 x 3 board, colours (-1 empty):  2 0 0 0 / 2 -1 1 -1 / -1 -1 1 -1. A shot locked into cell 3
	 * matches cells 1-3; the pair of 1s hangs from cell 2 only and falls, the 2s hang from the top row.
	 */
	@Test
	public void threeOfAColourPopTwoDoNotAndUnattachedCellsDrop() throws Exception {
		int[] board = { 2, 0, 0, 0, 2, -1, 1, -1, -1, -1, 1, -1 };
		setBoard(board, 4);
		assertFalse("a pair does not pop", BubbleGame.collectMatchGroup(6));
		assertTrue(BubbleGame.collectMatchGroup(3));
		BubbleGame.setScore(0);
		BubbleGame.scoreMultiplier = 1;
		Method pop = LevelModeScreen.class.getDeclaredMethod("popMatches");
		pop.setAccessible(true);
		LevelModeScreen screen = new LevelModeScreen();
		int calls = 0;
		while (!(Boolean) pop.invoke(screen)) assertTrue(++calls < 10);
		int[] expected = { 1, 10, 10, 10, 1, 0, 13, 0, 0, 0, 13, 0 }; // 10 pops, 13 falls
		for (int i = 0; i < board.length; i++) assertEquals("cell " + i, expected[i], BubbleGame.cellStates[i]);
		assertEquals(5 * BubbleGame.SCORES[0], BubbleGame.getScore());
		assertEquals(2, BubbleGame.colorCounts[2]);
		assertEquals(0, BubbleGame.colorCounts[0] + BubbleGame.colorCounts[1]);
	}

	/** Lays out a board and links same-colour orthogonal neighbours as the level screen does. */
	private static void setBoard(int[] cells, int cols) {
		BubbleGame.cols = cols;
		BubbleGame.rows = cells.length / cols;
		BubbleGame.cellCount = cells.length;
		BubbleGame.cellValues = cells.clone();
		BubbleGame.cellStates = new int[cells.length];
		BubbleGame.cellPositions = new int[cells.length][2];
		BubbleGame.sameColorNeighbors = new int[cells.length][9];
		BubbleGame.colorCounts = new int[9];
		BubbleGame.bubbleW = 20;
		for (int i = 0; i < cells.length; i++) {
			BubbleGame.cellPositions[i] = new int[] { i % cols * 20, i / cols * 20 };
			if (cells[i] != -1) {
				BubbleGame.cellStates[i] = 1;
				BubbleGame.colorCounts[cells[i] % 9]++;
			}
		}
		for (int i = 0; i < cells.length; i++) {
			int[] near = { i % cols > 0 ? i - 1 : -1, i % cols < cols - 1 ? i + 1 : -1, i - cols, i + cols };
			for (int n : near) {
				if (cells[i] != -1 && n >= 0 && n < cells.length && cells[n] == cells[i]) {
					BubbleGame.sameColorNeighbors[i][BubbleGame.sameColorNeighbors[i][8]++] = n;
				}
			}
		}
	}

	@Test
	public void scoresPayPerCellKindTimesTheMultiplierAndStopAt999999() {
		BubbleGame.setScore(0);
		BubbleGame.scoreMultiplier = 1;
		BubbleGame.addScore(2, 3);
		assertEquals(2 * 25 + 3 * 10, BubbleGame.getScore());
		BubbleGame.scoreMultiplier = 3;
		BubbleGame.addScore(1, 1);
		assertEquals(80 + 3 * 35, BubbleGame.getScore());
		BubbleGame.setScore(999990);
		BubbleGame.addScore(1, 0);
		assertEquals(999999, BubbleGame.getScore());
		BubbleGame.scoreMultiplier = 1;
	}

	/** Level file: 18 stages of 11 x 11 cells, each led by its length; 0xFF n is n empty cells; colour + 9 * special. */
	@Test
	public void levelsDecodeFromTheShippedFile() {
		BubbleGame.colorCounts = new int[9];
		BubbleGame.loadLevel(1);
		assertEquals(11, BubbleGame.cols);
		assertEquals(11, BubbleGame.rows);
		assertEquals(121, BubbleGame.cellValues.length);
		int[] row1 = { -1, 0, 3, 3, 0, 0, 2, 2, 0, 0, -1 };
		for (int c = 0; c < 11; c++) assertEquals(row1[c], BubbleGame.cellValues[11 + c]);
		assertEquals(-1, BubbleGame.cellValues[120]);
		assertEquals(0, BubbleGame.cellStates[11]);
		assertEquals(1, BubbleGame.cellStates[12]);

		BubbleGame.colorCounts = new int[9];
		BubbleGame.loadLevel(9);
		assertEquals(45, BubbleGame.cellValues[21]); // colour 0 with special 5
		assertEquals(57, BubbleGame.cellValues[31]); // colour 3 with special 6
		assertEquals(7, BubbleGame.cellValues[35]); // a stone
		int[] counts = new int[9];
		for (int v : BubbleGame.cellValues) if (v != -1) counts[v % 9]++;
		assertArrayEquals(counts, BubbleGame.colorCounts);
		assertEquals(1, counts[7]);
	}
}
