import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: the left soft key opens 返回游戏 / 声音 / 退出游戏; up and down choose; fire acts; the right soft key resumes. */
public class PauseMenuTest {

	@Test
	public void choosesResumesAndQuits() {
		Phone.start();
		Phone.play(0);
		Phone.press(Phone.LEFT_SOFT);
		// The pause menu is state 11. DOWN wraps from 2 to 0 and UP from 0 to 2.
		assertEquals(11, Phone.num("state"));
		assertEquals(0, Phone.num("menuIndex"));
		for (int expected : new int[] { 1, 2, 0 }) {
			Phone.press(Phone.DOWN);
			assertEquals(expected, Phone.num("menuIndex"));
		}
		Phone.press(Phone.UP);
		assertEquals(2, Phone.num("menuIndex"));
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// Two more UP presses from 2 reach 0, 返回游戏, which resumes play in state 6.
		Phone.press(Phone.FIRE);
		assertEquals(6, Phone.num("state"));

		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, Phone.num("state"));
		// The right soft key resumes, and the menu index is reset to 0.
		assertEquals(0, Phone.num("menuIndex"));

		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// 退出游戏 here goes back to the intro and keeps the resource pack.
		assertEquals(2, Phone.num("state"));
		assertNull(Phone.player());
		assertNotNull(Phone.get("resourcePack"));
	}
}
