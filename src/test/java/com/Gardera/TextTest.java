package com.Gardera;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text rules that need the game font (lcdui): BubbleGame.formatText codes and TextLayout's line breaking. */
public class TextTest {
	static BitmapFont font;

	@BeforeClass
	public static void startForTheFont() throws Exception {
		Emulator.start();
		font = GameUtil.getFont();
	}

	private static String format(String text, int[] values, String[] strings, String string) {
		return font.toText(BubbleGame.formatText(font, font.toChars(text), values, 0, strings, string));
	}

	@Test
	public void everyCodeIsReplacedAndCodesInARowTakeTheirOwnValues() {
		int[] values = { 7, 5, 42, -42, 14 * 3725, 14 * 125 };
		assertEquals("7 +5 000042 -000042 01:02:05 02:05 Bob [q",
				format("[a [b [c [d [g [h [z [q", values, null, "Bob"));
		assertEquals("12-3", format("[a[a[b", new int[] { 1, 2, -3 }, null, null));
		assertEquals("xy!", format("[z[z!", null, new String[] { "x", "y" }, null));
		assertEquals("once the values run out the last repeats", "4 9 9", format("[a [a [a", new int[] { 4, 9 }, null, null));
	}

	/** The lines TextLayout made of text at the given width. */
	private static List<String> lines(String text, int width) {
		TextLayout layout = new TextLayout(font, font.toChars(text), 0, 0, width, 200, 4);
		List<String> out = new ArrayList<>();
		for (Object o : layout.lines) {
			int line = (Integer) o;
			String s = new String(layout.text, line >> 16, line & 0xffff);
			assertTrue("'" + s + "' fits in " + width, font.stringWidth(font.toChars(s)) <= width);
			out.add(font.toText(s.toCharArray()));
		}
		return out;
	}

	@Test
	public void linesBreakAtSpacesWithinTheWidth() {
		String text = "alpha beta gamma delta epsilon zeta eta theta iota kappa";
		List<String> lines = lines(text, 70);
		assertTrue(lines.toString(), lines.size() >= 4);
		assertEquals(text, String.join(" ", lines));
		assertEquals(1, lines(text, 1000).size());
	}

	@Test
	public void aNewlineForcesABreak() {
		assertEquals(List.of("ab", "cd", "ef"), lines("ab\ncd\nef", 1000));
	}

	@Test
	public void aWordWiderThanTheLineIsCut() {
		String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		List<String> lines = lines(word, 50);
		assertTrue(lines.size() >= 3);
		assertEquals(word, String.join("", lines));
	}
}
