/*
 * Tests the boss sprite of type 5. A single class setup finds it after starting the MIDlet and
 * entering level index 4, and both tests share it. One test lets the loop run and waits for
 * animState to flip and posY to follow, then lowers hp and waits for fixedFrame and a mode-2
 * effect. The other freezes the loop and calls fireFromSprite directly, counting the effects each
 * call adds.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: the bosses stay centred, move up and down, show their health in three frames and fire more as they weaken. */
public class BossTest {

	static Object boss;

	@BeforeClass
	public static void fightTheLastBoss() {
		Phone.start();
		Phone.play(4);
		boss = Phone.sprite(5);
	}

	/**
	 * Width of the frame image that fixedFrame selects; (240 - width) / 2 is the posX a centred
	 * boss must have.
	 */
	static int frameWidth() {
		Object[] frames = (Object[]) Phone.get(boss, "frames");
		return ((javax.microedition.lcdui.Image) frames[Phone.num(boss, "fixedFrame")]).getWidth();
	}

	@Test
	public void movesUpAndDownAndWeakens() {
		Phone.waitFor("the boss to turn down", () -> Phone.num(boss, "animState") == 2, 10000);
		int top = Phone.num(boss, "posY");
		Phone.waitFor("the boss to go down", () -> Phone.num(boss, "posY") > top, 5000);
		Phone.waitFor("the boss to turn up", () -> Phone.num(boss, "animState") == 1, 10000);
		int bottom = Phone.num(boss, "posY");
		Phone.waitFor("the boss to go up", () -> Phone.num(boss, "posY") < bottom, 5000);
		assertEquals((240 - frameWidth()) / 2, Phone.num(boss, "posX"));

		int maxHp = Phone.num(boss, "maxHp");
		Phone.set(boss, "hp", maxHp / 2);
		Phone.waitFor("the second frame", () -> Phone.num(boss, "fixedFrame") == 1, 3000);
		Phone.set(boss, "hp", maxHp / 4);
		Phone.waitFor("the third frame", () -> Phone.num(boss, "fixedFrame") == 2, 3000);
		Phone.waitFor("the overlay", () -> Phone.effect("mode", 2) != null, 20000);
		Phone.freeze();
		// With the loop frozen, the overlay's first particle must sit at the boss's vertical
		// centre, posY plus half of frameHeight.
		assertEquals(Phone.num(boss, "posY") + Phone.num(boss, "frameHeight") / 2, Phone.num(((Object[]) Phone.get(Phone.effect("mode", 2), "particles"))[0], "y"));
		Phone.thaw();
	}

	@Test
	public void volleysGrowAsHealthDrops() {
		Phone.freeze();
		int maxHp = Phone.num(boss, "maxHp");
		int[][] cases = { { maxHp, 0, 4 }, { maxHp / 2, 1, 10 }, { maxHp / 2, 2, 20 }, { maxHp / 4, 2, 7 + 1 + 6 } };
		for (int[] c : cases) {
			Phone.set(boss, "hp", c[0]);
			Phone.set(boss, "fixedFrame", c[1]);
			int before = Phone.effects().size();
			Phone.call(Phone.game, "fireFromSprite", boss);
			assertEquals(c[2], Phone.effects().size() - before);
		}
		Phone.set(boss, "hp", maxHp);
		Phone.thaw();
	}
}
