import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: any key opens the main menu, left and right cycle its items, the right soft key goes back. */
public class MainMenuTest {

	@Test
	public void cyclesTheItemsAndGoesBackToTheIntro() {
		Phone.start();
		// Key 53 is the '5' key; any key leaves the intro.
		Phone.press(53);
		assertEquals(4, Phone.num("state"));
		assertEquals(0, Phone.num("menuIndex"));
		assertNotNull(Phone.get("menuIcons"));

		Phone.press(Phone.LEFT);
		assertEquals(4, Phone.num("menuIndex"));
		for (int expected : new int[] { 0, 1, 2, 3, 4, 0 }) {
			Phone.press(Phone.RIGHT);
			assertEquals(expected, Phone.num("menuIndex"));
		}
		// Key 52, the '4' key, moves left like LEFT.
		Phone.press(52);
		assertEquals(4, Phone.num("menuIndex"));
		// A key let go before the game's next tick still counts.
		Phone.hold(Phone.RIGHT);
		Phone.release(Phone.RIGHT);
		Phone.sleep(200);
		assertEquals(0, Phone.num("menuIndex"));

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.num("state"));
		assertNull(Phone.get("menuIcons"));
	}
}
