/*
 * Checks how HighScores ranks a new score against static tables that every test shares. fill
 * writes a table directly, and insertScore then ranks a score in it. Group 0 is one ranking of
 * nine slots. Groups 1 and 2 split their nine slots into three ranks of three, and insertScore's
 * third argument picks the rank.
 */
package com.Gardera;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Score tables: group 0 is one table of nine; groups 1-2 keep three slots per rank. */
public class HighScoresTest {
	/**
	 * The tables are static, so each test starts from the state that resetAll leaves rather than
	 * from what the previous test wrote.
	 */
	@Before
	public void emptyTables() {
		HighScores.resetAll();
	}

	/**
	 * Players are tagged 100 + slot, so the player arrays show which entries moved down and which
	 * one dropped off the end.
	 */
	private static void fill(int group, int... values) {
		System.arraycopy(values, 0, HighScores.scores[group], 0, values.length);
		for (int i = 0; i < values.length; i++) HighScores.scorePlayers[group][i] = 100 + i;
	}

	@Test
	public void aBetterScoreTakesItsRankAndPushesTheRestDown() {
		fill(0, 90, 80, 70, 60, 50, 40, 30, 20, 10);
		HighScores.currentPlayer = 7;
		// 65 beats 60, so it lands in slot 3. The 10 in slot 8 falls out, and player 7 takes slot
		// 3.
		assertTrue(HighScores.insertScore(0, 65, 0));
		assertArrayEquals(new int[] { 90, 80, 70, 65, 60, 50, 40, 30, 20 }, HighScores.scores[0]);
		assertArrayEquals(new int[] { 100, 101, 102, 7, 103, 104, 105, 106, 107 }, HighScores.scorePlayers[0]);
		assertTrue(HighScores.insertScore(0, 95, 0));
		assertEquals(95, HighScores.scores[0][0]);
		assertEquals(30, HighScores.scores[0][8]);
		assertTrue("an equal score ranks after the one already there", HighScores.insertScore(0, 80, 0));
		assertArrayEquals(new int[] { 95, 90, 80, 80, 70, 65, 60, 50, 40 }, HighScores.scores[0]);
		assertEquals(101, HighScores.scorePlayers[0][2]);
		assertEquals(7, HighScores.scorePlayers[0][3]);
	}

	@Test
	public void aFullTableRefusesATieWithItsLowestScoreOrLess() {
		fill(0, 90, 80, 70, 60, 50, 40, 30, 20, 10);
		assertFalse(HighScores.insertScore(0, 10, 0));
		assertFalse(HighScores.insertScore(0, 3, 0));
		// Rank 0 is slots 0-2, rank 1 is slots 3-5 and rank 2 is slots 6-8. Each refused score
		// below equals the lowest score of its own rank.
		fill(1, 50, 40, 30, 9, 9, 9, 20, 20, 20);
		assertFalse(HighScores.insertScore(1, 30, 0));
		assertFalse(HighScores.insertScore(1, 9, 1));
		assertFalse(HighScores.insertScore(1, 20, 2));
		assertArrayEquals(new int[] { 90, 80, 70, 60, 50, 40, 30, 20, 10 }, HighScores.scores[0]);
		assertArrayEquals(new int[] { 50, 40, 30, 9, 9, 9, 20, 20, 20 }, HighScores.scores[1]);
	}

	@Test
	public void ranksOfGroupsOneAndTwoStayInTheirOwnThreeSlots() {
		fill(1, 50, 40, 30, 60, 50, 40, 70, 60, 50);
		fill(2, 5, 4, 3, 6, 5, 4, 7, 6, 5);
		HighScores.currentPlayer = 1;
		// In rank 1 (60, 50, 40), 55 goes into slot 4. The 40 and its player 105 drop out, and
		// slots 0-2 and 6-8 stay as they were.
		assertTrue(HighScores.insertScore(1, 55, 1));
		assertArrayEquals(new int[] { 50, 40, 30, 60, 55, 50, 70, 60, 50 }, HighScores.scores[1]);
		assertArrayEquals(new int[] { 100, 101, 102, 103, 1, 104, 106, 107, 108 }, HighScores.scorePlayers[1]);
		assertTrue(HighScores.insertScore(1, 99, 0));
		assertArrayEquals(new int[] { 99, 50, 40, 60, 55, 50, 70, 60, 50 }, HighScores.scores[1]);
		// 8 beats the 7 in slot 6 of group 2. The old 5 drops out and group 1 is untouched.
		assertTrue(HighScores.insertScore(2, 8, 2));
		assertArrayEquals(new int[] { 5, 4, 3, 6, 5, 4, 8, 7, 6 }, HighScores.scores[2]);
		assertArrayEquals(new int[] { 99, 50, 40, 60, 55, 50, 70, 60, 50 }, HighScores.scores[1]);
	}
}
