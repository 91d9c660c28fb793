import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: help and about show their wrapped text, scroll to its end and return to the menu. */
public class HelpAboutTest {

	static String[] wrapped(int page) {
		String[] help = (String[]) Phone.get("helpText");
		// Help pages are wrapped to 220 pixels, as the game does.
		return (String[]) Phone.call(Phone.game, "wrapText", help[page], 220);
	}

	@Test
	public void showsHelpAndAboutAndReturns() {
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		// Two RIGHT presses from item 0 reach item 2, help.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.num("state"));
		assertArrayEquals(wrapped(0), (String[]) Phone.get("textLines"));

		// A text taller than the screen scrolls 2 pixels a paint until its last line is reached.
		String[] lines = new String[22];
		java.util.Arrays.fill(lines, "帮助");
		Phone.set(Phone.game, "textLines", lines);
		// For example, a fontHeight of 15 gives 10 + 330 - 320 = 20. The scroll stops at (20 + 1)
		// / 2 * 2 - 2 = 18.
		int overflow = 10 + Phone.num("fontHeight") * lines.length - 320;
		Phone.waitFor("the scroll to end", () -> Phone.num("textScroll") == (overflow + 1) / 2 * 2 - 2, 15000);
		Phone.sleep(300);
		assertEquals((overflow + 1) / 2 * 2 - 2, Phone.num("textScroll"));

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Phone.num("state"));
		assertNull(Phone.get("textLines"));
		assertEquals(0, Phone.num("textScroll"));

		// RIGHT moves from help (2) to about (3), which shows page 1.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.num("state"));
		assertArrayEquals(wrapped(1), (String[]) Phone.get("textLines"));
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.num("state"));
		assertEquals(3, Phone.num("menuIndex"));
	}
}
