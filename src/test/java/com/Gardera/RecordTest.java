/*
 * Checks record storage on top of the emulator's RMS: raw records are created, overwritten and
 * read back, and game state goes through a save and load cycle. State is set, saved with
 * GameUtil.saveRecord, wiped, and then compared after loadRecord.
 */
package com.Gardera;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saved data in MicroEmulator's RMS (in memory for the test JVM): RecordStorage and GameUtil's records. */
public class RecordTest {
	@BeforeClass
	public static void startForTheRms() throws Exception {
		// The RMS only works once the emulator has started.
		Emulator.start();
	}

	@Test
	public void aRecordReadsBackWhatWasWrittenAndNullWhenMissing() throws Exception {
		// A name never created reads as null and does not exist.
		assertNull(RecordStorage.readRecord("m5-none"));
		assertFalse(RecordStorage.recordExists("m5-none"));
		// A record created with size 3 holds three zero bytes.
		RecordStorage.createRecord("m5-rec", 3);
		assertTrue(RecordStorage.recordExists("m5-rec"));
		assertArrayEquals(new byte[3], RecordStorage.readRecord("m5-rec"));
		// The shorter second write replaces the whole record and does not overlay the first five
		// bytes.
		RecordStorage.writeRecord("m5-rec", new byte[] { 1, 2, 3, 4, 5 });
		RecordStorage.writeRecord("m5-rec", new byte[] { 9, 8 });
		assertArrayEquals(new byte[] { 9, 8 }, RecordStorage.readRecord("m5-rec"));
	}

	@Test
	public void scoresSettingsAndProgressSurviveSaveAndLoad() {
		// Starts from reset tables and then sets one value in each kind of saved state.
		HighScores.resetAll();
		HighScores.currentPlayer = 1;
		HighScores.playerNames[1] = "Ann";
		HighScores.scores[0][0] = 1234;
		HighScores.scorePlayers[0][0] = 1;
		HighScores.scores[2][8] = 77;
		HighScores.savedGamePlayer[1] = 5;
		HighScores.completedLevels[49] = true;
		MainCanvas.languageIndex = 3;
		MainCanvas.musicOn = true;
		MainCanvas.soundMuted = false;
		GameUtil.saveRecord(0, 0);
		GameUtil.saveRecord(1, 1);

		// Wipes memory again so that every value asserted below must come from the loads.
		HighScores.resetAll();
		HighScores.currentPlayer = -1;
		HighScores.playerNames[1] = "";
		MainCanvas.languageIndex = 0;
		MainCanvas.musicOn = false;
		assertTrue(GameUtil.loadRecord(0, 0));
		assertTrue(GameUtil.loadRecord(1, 1));
		assertEquals(1, HighScores.currentPlayer);
		assertEquals("Ann", HighScores.playerNames[1]);
		assertEquals(1234, HighScores.scores[0][0]);
		assertEquals(1, HighScores.scorePlayers[0][0]);
		assertEquals(77, HighScores.scores[2][8]);
		// A place that was never set reads back as -1 after the reset and load.
		assertEquals(-1, HighScores.scores[1][0]);
		assertEquals(5, HighScores.savedGamePlayer[1]);
		assertTrue(HighScores.completedLevels[49]);
		assertFalse(HighScores.completedLevels[0]);
		assertEquals(3, MainCanvas.languageIndex);
		assertTrue(MainCanvas.musicOn);
		assertFalse("another player's record was never saved", GameUtil.loadRecord(1, 2));
	}
}
