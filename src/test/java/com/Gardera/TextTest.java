/*
 * Checks, in the game's bitmap font, text formatting codes, line breaking and sprite clipping.
 * These need the emulator's lcdui, so one start provides the font for every test. Strings are
 * converted to font characters, passed to the game code, and converted back for comparison.
 */
package com.Gardera;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that need lcdui: BubbleGame.formatText codes and TextLayout's line breaking in the game font, DrawUtil's clipping. */
public class TextTest {
	/**
	 * Shared by every test, set once after the emulator starts.
	 */
	static BitmapFont font;

	@BeforeClass
	public static void startForTheFont() throws Exception {
		Emulator.start();
		font = GameUtil.getFont();
	}

	/**
	 * Converts to font characters and formats from value index 0, so the first code takes
	 * values[0].
	 */
	private static String format(String text, int[] values, String[] strings, String string) {
		return font.toText(BubbleGame.formatText(font, font.toChars(text), values, 0, strings, string));
	}

	@Test
	public void everyCodeIsReplacedAndCodesInARowTakeTheirOwnValues() {
		// [a is plain, [b signed, [c six digits, and [d signed six digits. [g and [h show value/14
		// as seconds: 52150/14 = 3725 s gives 01:02:05, and 1750/14 = 125 s gives 02:05. [z takes
		// the string, and [q has no replacement and stays.
		int[] values = { 7, 5, 42, -42, 14 * 3725, 14 * 125 };
		assertEquals("7 +5 000042 -000042 01:02:05 02:05 Bob [q",
				format("[a [b [c [d [g [h [z [q", values, null, "Bob"));
		// Adjacent codes each take the next value: 1, 2, then -3.
		assertEquals("12-3", format("[a[a[b", new int[] { 1, 2, -3 }, null, null));
		// With no single string, each [z takes the next entry of the array.
		assertEquals("xy!", format("[z[z!", null, new String[] { "x", "y" }, null));
		assertEquals("once the values run out the last repeats", "4 9 9", format("[a [a [a", new int[] { 4, 9 }, null, null));
	}

	/** The lines TextLayout made of text at the given width. */
	private static List<String> lines(String text, int width) {
		// Each line entry packs its start in the high 16 bits and its length in the low 16. For
		// example, 0x00050003 means start 5, length 3.
		TextLayout layout = new TextLayout(font, font.toChars(text), 0, 0, width, 200, 4);
		List<String> out = new ArrayList<>();
		for (Object o : layout.lines) {
			int line = (Integer) o;
			String s = new String(layout.text, line >> 16, line & 0xffff);
			// Every line must fit the width in font pixels.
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
		// Joining with single spaces restores the text, so each break uses up exactly one space.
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
		// Joining without separators restores the word, so cutting it loses no character.
		assertEquals(word, String.join("", lines));
	}

	@Test
	public void aRegionStartingLeftOfTheImageDrawsItsPixelsWhereTheyFall() {
		Image red = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFFFF0000 }, 2, 1, false);
		Image screen = Image.createImage(6, 1);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 6, 1);
		// the 4-pixel region starts 2 pixels left of the image: only its right half holds pixels
		DrawUtil.drawSprite(g, red, -2, 0, 4, 1, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] rgb = new int[6];
		screen.getRGB(rgb, 0, 6, 0, 0, 6, 1);
		// Alpha is masked off so that only RGB is compared.
		for (int i = 0; i < 6; i++) rgb[i] &= 0xFFFFFF;
		assertArrayEquals(new int[] { 0, 0, 0xFF0000, 0xFF0000, 0, 0 }, rgb);
	}
}
