/*
 * Freezes level 1 and paints sprites into a 240x320 offscreen image, to read which frame paint
 * picks from animState, frameIndex and lastFrame. It also calls move with bounds 0,0 to 240,320 to
 * check that steps of 2 happen only inside them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite's frame choice and its move bounds, on level 1 with the game loop stood still. */
public class SpriteRulesTest {

	static Graphics g;

	@BeforeClass
	public static void standStillInLevelOne() {
		Phone.start();
		Phone.play(0);
		Phone.freeze();
		g = Image.createImage(240, 320).getGraphics();
	}

	/**
	 * Sets the three inputs, paints, then reads back currentFrame, which paint computes.
	 */
	static int frame(Object sprite, int state, int frameIndex, int lastFrame) {
		Phone.set(sprite, "animState", state);
		Phone.set(sprite, "frameIndex", frameIndex);
		Phone.set(sprite, "lastFrame", lastFrame);
		Phone.call(sprite, "paint", g, 0, 0);
		return Phone.num(sprite, "currentFrame");
	}

	@Test
	public void framesFollowFacingAndWalking() {
		// The hero has three frames a facing (the first for standing) and one a diagonal.
		Object hero = Phone.player();
		assertEquals(3, frame(hero, 2, 6, 6));
		assertEquals(4, frame(hero, 2, 6, 5));
		// paint copied frameIndex into lastFrame, so the 5 given in the previous case is now 6.
		assertEquals(6, Phone.num(hero, "lastFrame"));
		assertEquals(5, frame(hero, 2, 7, 6));
		assertEquals(11, frame(hero, 4, 7, 6));
		assertEquals(12, frame(hero, 5, 3, 3));
		assertEquals(((Object[]) Phone.get(hero, "frames")).length - 1, frame(hero, 8, 0, 0));
		Object soldier = Phone.sprite(2);
		assertEquals(2, frame(soldier, 3, 5, 4));
	}

	static void move(Object sprite, int direction) {
		Phone.call(sprite, "move", direction, 0, 0, 240, 320);
	}

	@Test
	public void moveStepsOnlyInsideItsBounds() {
		Object sprite = Phone.make("Sprite", 2, 900);
		move(sprite, 1);
		assertEquals(2, Phone.num(sprite, "moveY"));
		assertEquals(2, Phone.num(sprite, "posY"));
		assertEquals(1, Phone.num(sprite, "frameIndex"));
		// Bounds are checked on moveY, not posY: with moveY at 320 a further step in direction 1
		// leaves posY at 2.
		Phone.set(sprite, "moveY", 320);
		move(sprite, 1);
		assertEquals(2, Phone.num(sprite, "posY"));
		Phone.set(sprite, "moveY", 0);
		move(sprite, 2);
		assertEquals(2, Phone.num(sprite, "posY"));

		move(sprite, 3);
		assertEquals(2, Phone.num(sprite, "posX"));
		Phone.set(sprite, "moveX", 240);
		move(sprite, 3);
		assertEquals(2, Phone.num(sprite, "posX"));
		move(sprite, 4);
		assertEquals(0, Phone.num(sprite, "posX"));
		Phone.set(sprite, "moveX", 0);
		move(sprite, 4);
		assertEquals(0, Phone.num(sprite, "posX"));
		// The test expects 3, matching the three calls that moved the sprite; the four blocked
		// calls did not advance it.
		assertEquals(3, Phone.num(sprite, "frameIndex"));
	}
}
