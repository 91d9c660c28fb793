/*
 * Calls the map checks isWalkable, canMove and scrollMap directly on level index 0 while the
 * canvas is hidden, so only the test moves the hero and the camera. place() pans the camera to a
 * cell, sets the facing and writes the foot-box offsets. After each test, cell (5, 5) goes back to
 * terrain 1 with no obstacle, because the first test edits it in the shared arrays.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** isWalkable, canMove and scrollMap on level 1's map, with the game loop stood still. */
public class MapRulesTest {

	static Object hero;

	@BeforeClass
	public static void standStillInLevelOne() {
		Phone.start();
		Phone.play(0);
		Phone.freeze();
		hero = Phone.player();
	}

	@After
	public void backOnFloor() {
		((byte[][]) Phone.get("terrain"))[5][5] = 1;
		((byte[][]) Phone.get("obstacles"))[5][5] = 0;
	}

	static boolean walkable(int col, int row) {
		return (Boolean) Phone.call(Phone.game, "isWalkable", col, row);
	}

	@Test
	public void walkableNeedsPositiveTerrainNoWallAndTheMap() {
		byte[][] terrain = (byte[][]) Phone.get("terrain");
		byte[][] obstacles = (byte[][]) Phone.get("obstacles");
		assertTrue(walkable(5, 5));
		// A positive obstacle value still lets the cell be walked; only a negative one blocks it,
		// as does a terrain value of 0 or below.
		obstacles[5][5] = 2;
		assertTrue(walkable(5, 5));
		obstacles[5][5] = -2;
		assertFalse(walkable(5, 5));
		obstacles[5][5] = 0;
		terrain[5][5] = -1;
		assertFalse(walkable(5, 5));
		terrain[5][5] = 0;
		assertFalse(walkable(5, 5));
		assertFalse(walkable(-1, 5));
		assertFalse(walkable(5, -1));
		assertFalse(walkable(Phone.num("mapCols"), 5));
		assertFalse(walkable(5, Phone.num("mapRows")));
	}

	/** Puts the hero and the camera at a cell, facing a way, with the foot box paint gives that facing. */
	static void place(int col, int row, int facing, int hitOffsetX, int hitOffsetY) {
		Phone.call(Phone.game, "panCamera", col, row);
		Phone.call(hero, "setAnim", facing);
		Phone.set(hero, "hitOffsetX", hitOffsetX);
		Phone.set(hero, "hitOffsetY", hitOffsetY);
	}

	static boolean canMove(Object sprite) {
		return (Boolean) Phone.call(Phone.game, "canMove", sprite);
	}

	@Test
	public void wallsAndTheEdgeStopTheHero() {
		// The cell (7, 15) above is a wall; one more step up puts the foot box in it.
		place(7, 16, 1, 4, 25);
		// Row 15 ends at pixel 15 * 36 + 35 = 575; with hitOffsetY 25, posY 555 is the last value
		// canMove allows here, and 554 is refused.
		Phone.set(hero, "posY", 555);
		assertTrue(canMove(hero));
		Phone.set(hero, "posY", 554);
		assertFalse(canMove(hero));
		// A wall sets blocked; the map edge below fails the move without it and leaves blockerId
		// at -1.
		assertTrue((Boolean) Phone.get("blocked"));
		Phone.call(hero, "setAnim", 2);
		assertTrue(canMove(hero));

		place(0, 10, 3, 6, 26);
		assertFalse(canMove(hero));
		assertFalse((Boolean) Phone.get("blocked"));
		assertEquals(-1, Phone.num("blockerId"));
		place(0, 10, 4, 20, 26);
		assertTrue(canMove(hero));
	}

	@Test
	public void spritesStopTheHeroAndPickupsAreTaken() {
		place(13, 18, 4, 20, 26);
		Object soldier = Phone.sprite(2);
		int[] home = { Phone.num(soldier, "posX"), Phone.num(soldier, "posY") };
		// The soldier's foot box reaches the right end of the hero's next foot box.
		Phone.set(soldier, "posX", 490);
		Phone.set(soldier, "posY", 648);
		assertFalse(canMove(hero));
		assertFalse((Boolean) Phone.get("blocked"));
		// A sprite in the way fails the move without setting blocked, and blockerId holds that
		// sprite's id.
		assertEquals(Phone.num(soldier, "id"), Phone.num("blockerId"));
		Phone.set(soldier, "posX", 530);
		assertTrue(canMove(hero));
		Phone.set(soldier, "posX", home[0]);
		Phone.set(soldier, "posY", home[1]);

		Object pickup = Phone.make("Sprite", 11, 900);
		Phone.set(pickup, "posX", 500);
		Phone.set(pickup, "posY", 648);
		Phone.sprites().addElement(pickup);
		// A type-11 sprite in the way does not block: canMove takes it, removing it from sprites
		// and setting the hero's weapon to 1.
		assertTrue(canMove(hero));
		assertEquals(1, Phone.num(hero, "weapon"));
		assertFalse(Phone.sprites().contains(pickup));
		Phone.set(hero, "weapon", 0);
	}

	static boolean scroll(int direction, int amount) {
		return (Boolean) Phone.call(Phone.game, "scrollMap", direction, amount);
	}

	@Test
	public void scrollStopsAtTheMapsEdges() {
		// Lowest allowed offsets are the screen size minus the map size in pixels; for example, a
		// 40-column map gives 240 - 1440 = -1200.
		int right = 240 - Phone.num("mapCols") * 36;
		int bottom = 320 - Phone.num("mapRows") * 36;
		Phone.set(Phone.game, "mapOffsetX", 0);
		assertFalse(scroll(4, 4));
		assertTrue(scroll(3, 4));
		assertEquals(-4, Phone.num("mapOffsetX"));
		Phone.set(Phone.game, "mapOffsetX", right);
		assertFalse(scroll(3, 4));
		assertTrue(scroll(4, 4));
		assertEquals(right + 4, Phone.num("mapOffsetX"));

		Phone.set(Phone.game, "mapOffsetY", 0);
		assertFalse(scroll(2, 4));
		assertTrue(scroll(1, 4));
		Phone.set(Phone.game, "mapOffsetY", bottom);
		assertFalse(scroll(1, 4));
		assertTrue(scroll(2, 4));
		assertEquals(bottom + 4, Phone.num("mapOffsetY"));
		// A direction outside 1 to 4 returns true and leaves mapOffsetY as it was.
		assertTrue(scroll(9, 4));
		assertEquals(bottom + 4, Phone.num("mapOffsetY"));
	}
}
