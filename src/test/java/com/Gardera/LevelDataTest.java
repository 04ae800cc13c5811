package com.Gardera;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The 18 stages of the level mode, read through the program's own loader. */
public class LevelDataTest {
	/** Stage n of /dat/20_72.bin decoded here independently: count, cols, rows, then length-led records. */
	static int[] decode(int n) throws Exception {
		try (InputStream in = LevelDataTest.class.getResourceAsStream("/dat/20_72.bin")) {
			DataInputStream d = new DataInputStream(in);
			d.readUnsignedByte();
			int[] cells = new int[d.readUnsignedByte() * d.readUnsignedByte()];
			for (int i = 0; i < n; i++) d.skipBytes(d.readUnsignedByte());
			int j = 0;
			for (int left = d.readUnsignedByte(); left > 0; left--) {
				int b = d.readUnsignedByte();
				if (b != 0xFF) cells[j++] = b;
				else {
					left--; // 0xFF n: n empty cells
					for (int k = d.readUnsignedByte(); k > 0; k--) cells[j++] = -1;
				}
			}
			assertEquals("stage " + n + " fills the board", cells.length, j);
			return cells;
		}
	}

	/**
	 * Every stage decodes to a full board the shots can clear: colours 0-6 (what the launcher draws
	 * from), stones (7) below the top row only, power-ups 1-15 on colours, every cell held by the top
	 * row, and the groups 3 x 6 as the level grid counts them.
	 */
	@Test
	public void everyStageLoadsAsAClearableBoard() throws Exception {
		assertArrayEquals(new int[] { 6, 6, 6 }, BubbleGame.levelCounts);
		for (int n = 0; n < 18; n++) {
			BubbleGame.colorCounts = new int[9];
			BubbleGame.loadLevel(n);
			int[] cells = BubbleGame.cellValues;
			assertArrayEquals("stage " + n, decode(n), cells);
			int cols = BubbleGame.cols;
			int colours = 0;
			for (int c = 0; c < 7; c++) if (BubbleGame.colorCounts[c] > 0) colours++;
			assertTrue("stage " + n, colours >= 3 && BubbleGame.colorCounts[8] == 0);
			boolean[] held = new boolean[cells.length];
			for (boolean grew = true; grew;) {
				grew = false;
				for (int i = 0; i < cells.length; i++) {
					if (cells[i] != -1 && !held[i] && (i < cols || held[i - cols] || i % cols > 0 && held[i - 1]
							|| i % cols < cols - 1 && held[i + 1] || i + cols < cells.length && held[i + cols])) held[i] = grew = true;
				}
			}
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] == -1) continue;
				int colour = cells[i] % 9, power = cells[i] / 9;
				assertTrue("stage " + n + " cell " + i, colour <= 7 && power <= 15 && (power == 0 || colour < 7));
				assertFalse("stage " + n + ": a stone in the top row never falls", i < cols && colour == 7);
				assertTrue("stage " + n + " cell " + i + " hangs from the top", held[i]);
			}
		}
	}
}
