/*
 * Builds Effect objects through Phone.make and calls hitTarget or update on them directly while
 * the canvas is hidden, so nothing moves between steps. The class setup enters level index 0,
 * freezes it and makes the 8-by-8 image that every test bullet draws. The tests share one game, so
 * most of them write back the hp, positions and flags they change.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Effect.hitTarget and the crates' bombs, on level 1 with the game loop stood still. */
public class EffectRulesTest {

	static Image dot;

	@BeforeClass
	public static void standStillInLevelOne() {
		Phone.start();
		Phone.play(0);
		Phone.freeze();
		dot = Image.createImage(8, 8);
	}

	/** A one-particle bullet of the given side (1: the hero's, 0: the enemies') over the sprite's centre. */
	static Object bullet(int side, Object sprite, int dx) {
		// The dot is 8 by 8, so taking 4 from the sprite's centre centres the dot there; posX 100
		// and frameWidth 30 give x = 100 + 15 - 4 = 111.
		int x = Phone.num(sprite, "posX") + Phone.num(sprite, "frameWidth") / 2 - 4;
		int y = Phone.num(sprite, "posY") + Phone.num(sprite, "frameHeight") / 2 - 4;
		return Phone.make("Effect", 2, dot, new int[] { 10 }, new int[] { x }, new int[] { y }, 1, new int[] { dx },
				new int[] { 0 }, side);
	}

	/**
	 * Damage is the hp drop across one hitTarget call, so a miss or a target that side may not
	 * hurt gives 0.
	 */
	static int damage(Object effect, Object sprite) {
		int hp = Phone.num(sprite, "hp");
		Phone.call(effect, "hitTarget", sprite);
		return hp - Phone.num(sprite, "hp");
	}

	@Test
	public void eachSideHurtsOnlyItsTargets() {
		Object pickup = Phone.make("Sprite", 11, 900);
		Object[] sprites = { Phone.player(), Phone.sprite(2), Phone.sprite(7), Phone.sprite(9), Phone.sprite(14), pickup };
		// Expected damage per sprite above: the hero's bullet takes 10 from the four enemy types
		// but nothing from the hero or the pickup, and an enemy bullet hurts only the hero.
		int[] heroSide = { 0, 10, 10, 10, 10, 0 };
		int[] enemySide = { 10, 0, 0, 0, 0, 0 };
		for (int i = 0; i < sprites.length; i++) {
			int hp = Phone.num(sprites[i], "hp");
			assertEquals("hero's bullet on type " + Phone.num(sprites[i], "typeId"), heroSide[i], damage(bullet(1, sprites[i], 0), sprites[i]));
			assertEquals("enemy bullet on type " + Phone.num(sprites[i], "typeId"), enemySide[i], damage(bullet(0, sprites[i], 0), sprites[i]));
			Phone.set(sprites[i], "hp", hp);
		}
	}

	@Test
	public void onlyHpBelowZeroKills() {
		Object soldier = Phone.sprite(2);
		Phone.set(soldier, "hp", 10);
		damage(bullet(1, soldier, 0), soldier);
		assertEquals(0, Phone.num(soldier, "hp"));
		assertFalse((Boolean) Phone.get(soldier, "dead"));
		// At hp 0 a second hit leaves hp at 0 yet sets dead, so only a hit that would take hp
		// below zero kills.
		damage(bullet(1, soldier, 0), soldier);
		assertEquals(0, Phone.num(soldier, "hp"));
		assertTrue((Boolean) Phone.get(soldier, "dead"));
		Phone.set(soldier, "dead", false);
		Phone.set(soldier, "hp", 100);
	}

	@Test
	public void aModeTwoParticleKeepsHitting() {
		Object hero = Phone.player();
		int hp = Phone.num(hero, "hp");
		Object shot = bullet(0, hero, 0);
		Object particle = ((Object[]) Phone.get(shot, "particles"))[0];
		assertEquals(10, damage(shot, hero));
		// The plain particle's life drops to 0 on its hit, so the same shot does no damage the
		// second time.
		assertEquals(0, Phone.num(particle, "life"));
		assertEquals(0, damage(shot, hero));

		Object overlay = bullet(0, hero, 0);
		Phone.set(overlay, "mode", 2);
		particle = ((Object[]) Phone.get(overlay, "particles"))[0];
		assertEquals(10, damage(overlay, hero));
		assertEquals(10, damage(overlay, hero));
		assertEquals(10, Phone.num(particle, "life"));
		Phone.set(hero, "hp", hp);
	}

	@Test
	public void bulletsPushSoldiersInsideTheMapsBorder() {
		Object soldier = Phone.sprite(2);
		Object crate = Phone.sprite(8);
		int[] home = { Phone.num(soldier, "posX"), Phone.num(soldier, "posY") };
		Phone.set(soldier, "posX", 10 * 36);
		Phone.set(soldier, "posY", 12 * 36);
		Phone.call(soldier, "setAnim", 4);
		// A hero's bullet with dx 6 pushes the soldier 6 pixels along x.
		damage(bullet(1, soldier, 6), soldier);
		assertEquals(10 * 36 + 6, Phone.num(soldier, "posX"));
		Phone.set(soldier, "posX", 0);
		damage(bullet(1, soldier, 6), soldier);
		assertEquals(0, Phone.num(soldier, "posX"));
		int x = Phone.num(crate, "posX");
		damage(bullet(1, crate, 6), crate);
		// A type-8 sprite is not moved by the same push.
		assertEquals(x, Phone.num(crate, "posX"));

		Phone.set(soldier, "posX", home[0]);
		Phone.set(soldier, "posY", home[1]);
		Phone.set(soldier, "hp", 100);
		Phone.set(crate, "hp", 100);
	}

	static Object bomb(int sourceType, int count) {
		// A bomb at pixel (13 * 36, 10 * 36); update is then called count times to age it.
		Object bomb = Phone.make("Effect", 13 * 36, 10 * 36);
		Phone.set(bomb, "sourceType", sourceType);
		for (int i = 0; i < count; i++) {
			Phone.call(bomb, "update");
		}
		return bomb;
	}

	@Test
	public void aCratesBombDropsItsPickupWhenItEnds() {
		int count = Phone.sprites().size();
		Object bomb = bomb(7, 6);
		assertTrue((Boolean) Phone.get(bomb, "active"));
		assertEquals(count, Phone.sprites().size());
		Phone.call(bomb, "update");
		assertFalse((Boolean) Phone.get(bomb, "active"));
		Object pickup = Phone.sprites().lastElement();
		assertEquals(11, Phone.num(pickup, "typeId"));
		assertEquals(14 * 36, Phone.num(pickup, "posX"));
		assertEquals(10 * 36, Phone.num(pickup, "posY"));
		Phone.sprites().removeElement(pickup);

		bomb(2, 7);
		assertEquals(count, Phone.sprites().size());
		Phone.set(Phone.game, "resetFlag", false);
		bomb(14, 7);
		assertEquals(count, Phone.sprites().size());
		// A bomb from type 14 adds no sprite but sets resetFlag and a pauseTimer of 40.
		assertTrue((Boolean) Phone.get("resetFlag"));
		assertEquals(40, Phone.num("pauseTimer"));
	}
}
