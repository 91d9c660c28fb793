import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: held keys walk the hero and scroll the map; walls stop him; diagonal keys only turn him. */
public class MoveTest {

	@Test
	public void walksScrollsStopsAtWallsAndTurns() {
		Phone.start();
		Phone.play(0);
		Object hero = Phone.player();
		int x = Phone.num(hero, "posX");
		int y = Phone.num(hero, "posY");
		int offset = Phone.num("mapOffsetY");
		// Key 50 ('2') walks up.
		Phone.hold(50);
		Phone.waitFor("the map to scroll", () -> Phone.num("mapOffsetY") > offset, 8000);
		Phone.release(50);
		Phone.sleep(200);
		assertEquals(1, Phone.num(hero, "animState"));
		assertEquals(x, Phone.num(hero, "posX"));
		assertTrue(Phone.num(hero, "posY") < y);
		// The hero walks in 4-pixel steps.
		assertEquals(0, (y - Phone.num(hero, "posY")) % 4);

		// The cell above (7, 16) is a wall.
		Phone.freeze();
		Phone.call(Phone.game, "panCamera", 7, 16);
		Phone.thaw();
		Phone.hold(Phone.UP);
		Phone.sleep(1500);
		int stopped = Phone.num(hero, "posY");
		Phone.sleep(500);
		Phone.release(Phone.UP);
		assertEquals(stopped, Phone.num(hero, "posY"));
		// Stopped inside row 16 because the foot box, not posY, meets the wall above.
		assertTrue(stopped < 16 * 36 && stopped > 15 * 36);

		// Keys 49 ('1') and 57 ('9') only turn him, to animStates 5 and 8.
		Phone.press(49);
		Phone.sleep(200);
		assertEquals(5, Phone.num(hero, "animState"));
		assertEquals(stopped, Phone.num(hero, "posY"));
		Phone.press(57);
		Phone.sleep(200);
		assertEquals(8, Phone.num(hero, "animState"));
		// A tapped direction does not keep him walking.
		Phone.hold(Phone.DOWN);
		Phone.release(Phone.DOWN);
		Phone.sleep(200);
		assertFalse((Boolean) Phone.get("downPressed"));
	}
}
