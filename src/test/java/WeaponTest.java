/*
 * Destroys a crate beside the hero with fire and waits for the sprite of type 11 to appear, then
 * checks that it lands one tile to the right. The hero walks right into it to switch to weapon 1,
 * and the test checks that one shot then adds three effects.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: a destroyed crate drops a pickup one tile to its right; walking into it changes the weapon. */
public class WeaponTest {

	static Object pickup() {
		return Phone.sprite(11);
	}

	@Test
	public void crateDropsAPickupThatChangesTheWeapon() {
		Phone.start();
		Phone.play(0);
		Object hero = Phone.player();
		Object crate = Phone.sprite(7);
		Phone.placeBesideHero(crate, 45);
		Phone.call(hero, "setAnim", 4);
		int x = Phone.num(crate, "posX");
		int y = Phone.num(crate, "posY");
		Phone.thaw();

		Phone.press(Phone.FIRE);
		Phone.waitFor("the crate's destruction", () -> !Phone.sprites().contains(crate), 5000);
		// A second press turns automatic fire off again.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the pickup", () -> pickup() != null, 3000);
		Object pickup = pickup();
		// Tiles are 36 wide, so a crate at x 185 gives (180/36+1)*36 = 216, and at y 103 gives
		// 108/36*36 = 108.
		assertEquals(((x - 5) / 36 + 1) * 36, Phone.num(pickup, "posX"));
		assertEquals((y + 5) / 36 * 36, Phone.num(pickup, "posY"));
		assertEquals(0, Phone.num(hero, "weapon"));

		Phone.hold(Phone.RIGHT);
		Phone.waitFor("the pickup to be taken", () -> Phone.num(hero, "weapon") == 1, 5000);
		Phone.release(Phone.RIGHT);
		assertFalse(Phone.sprites().contains(pickup));
		Phone.waitFor("the HUD icon", () -> ((Object[]) Phone.get("weaponIcons"))[1] != null, 2000);

		int before = Phone.effects().size();
		Phone.freeze();
		Phone.call(Phone.game, "fireFromSprite", hero);
		assertEquals(before + 3, Phone.effects().size());
		Phone.thaw();
	}
}
