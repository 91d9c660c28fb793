/*
 * Puts a soldier beside the hero, holds fire while sampling the soldier's hp every 2 ms until it
 * leaves the sprite list or 8 seconds pass, then checks the hp seen, the death, the bullet effect
 * and its particle step, and that a further press clears automatic fire.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Job 7: fire toggles automatic fire; bullets fly along the hero's facing and kill a soldier in two hits. */
public class ShootTest {

	@Test
	public void shootsASoldierDead() {
		Phone.start();
		Phone.play(0);
		Object hero = Phone.player();
		Object soldier = Phone.sprite(2);
		Phone.placeBesideHero(soldier, 45);
		Phone.call(hero, "setAnim", 4);
		Phone.thaw();

		Phone.hold(Phone.FIRE);
		Set<Integer> hp = new TreeSet<>();
		long end = System.currentTimeMillis() + 8000;
		while (Phone.sprites().contains(soldier) && System.currentTimeMillis() < end) {
			hp.add(Phone.num(soldier, "hp"));
			Phone.sleep(2);
		}
		Phone.release(Phone.FIRE);
		hp.add(Phone.num(soldier, "hp"));
		assertTrue((Boolean) Phone.get("autoFire"));
		// With the soldier's hp of 100 and the hero's firePower of 15 from the MakeResources
		// table, the set {0, 25, 100} allows exactly one value between full and dead.
		assertEquals(new TreeSet<>(Arrays.asList(0, 100 - 5 * 15, 100)), hp);
		assertTrue((Boolean) Phone.get(soldier, "dead"));
		assertNotNull(Phone.effect("mode", 1));

		Object[] particles = (Object[]) Phone.get(Phone.effect("targetType", 1), "particles");
		assertEquals(6, Phone.num(particles[0], "dx"));
		assertEquals(0, Phone.num(particles[0], "dy"));
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get("autoFire"));
	}
}
