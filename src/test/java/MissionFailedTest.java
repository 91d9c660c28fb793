/*
 * Puts a soldier at animation 4, 60 pixels to the left of a hero with hp 1, resumes the loop, and
 * waits for state 13 and then the intro at state 2. The hero stays first in sprites until the
 * reset empties the list, and the wait between the two states must exceed 50 ticks at 60 ms each.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: the hero's death shows 任务失败 for 50 ticks, then the game resets to the intro. */
public class MissionFailedTest {

	@Test
	public void heroDiesAndTheGameResets() {
		Phone.start();
		Phone.play(0);
		Object hero = Phone.player();
		Object soldier = Phone.sprite(2);
		Phone.placeBesideHero(soldier, -60);
		Phone.call(soldier, "setAnim", 4);
		Phone.set(hero, "hp", 1);
		Phone.thaw();

		Phone.waitFor("任务失败", () -> Phone.num("state") == 13, 20000);
		long failed = System.currentTimeMillis();
		assertTrue((Boolean) Phone.get(hero, "dead"));
		assertEquals(0, Phone.num(hero, "hp"));
		assertSame(hero, Phone.sprites().elementAt(0));
		Phone.waitFor("the intro", () -> Phone.num("state") == 2, 10000);
		assertTrue(System.currentTimeMillis() - failed > 50 * 60);
		assertNull(Phone.player());
		assertEquals(0, Phone.sprites().size());
	}
}
