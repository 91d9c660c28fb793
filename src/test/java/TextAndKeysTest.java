/*
 * Checks the static helpers GameCanvas uses for text and keys: wrapping by newline and pixel
 * width, folding digit keys into direction and fire codes, and translating device key codes under
 * each gameVersion.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** wrapText, mapKey and normalizeKey. */
public class TextAndKeysTest {

	@BeforeClass
	public static void fonts() {
		// The emulator serves the fonts GameCanvas measures with.
		Phone.launch();
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndAtTheWidth() {
		Font font = GameCanvas.font;
		assertArrayEquals(new String[] { "" }, GameCanvas.wrapText("", 100));
		assertArrayEquals(new String[] { "ab", "", "cd" }, GameCanvas.wrapText("ab\n\ncd", 100));
		// The character that reaches the width starts the next line.
		int width = 3 * font.charWidth('W');
		assertArrayEquals(new String[] { "WW", "WWW" }, GameCanvas.wrapText("WWWWW", width));
		assertArrayEquals(new String[] { "WW", "W", "x" }, GameCanvas.wrapText("WWW\nx", width));
	}

	@Test
	public void normalizeKeyFoldsDigitsIntoDirectionsAndFire() {
		// Digit codes 53, 54, 52, 56 and 50 fold into -5, -4, -3, -2 and -1; -6 joins -5, -7
		// stays, and others such as 49 or 0 become -100.
		int[][] cases = { { -6, -5 }, { -5, -5 }, { 53, -5 }, { -4, -4 }, { 54, -4 }, { -3, -3 }, { 52, -3 },
				{ -2, -2 }, { 56, -2 }, { -1, -1 }, { 50, -1 }, { -7, -7 }, { 49, -100 }, { 0, -100 } };
		for (int[] c : cases) {
			assertEquals("key " + c[0], c[1], GameCanvas.normalizeKey(c[0]));
		}
	}

	@Test
	public void mapKeyTranslatesDeviceCodes() {
		assertEquals(-7, GameCanvas.mapKey(-11));
		assertEquals(-6, GameCanvas.mapKey(-6));
		assertEquals(6, GameCanvas.mapKey(6));
		GameCanvas.gameVersion = 1;
		try {
			int[][] cases = { { 1, -1 }, { -6, -2 }, { 2, -3 }, { 5, -4 }, { 20, -5 }, { 22, -6 }, { -21, -7 }, { 53, 53 } };
			for (int[] c : cases) {
				assertEquals("key " + c[0], c[1], GameCanvas.mapKey(c[0]));
			}
		} finally {
			GameCanvas.gameVersion = 0;
		}
	}
}
