/*
 * From the intro, fires into level 1 and polls every 1 ms until state 14, noting whether state 8
 * appeared with loading images. Then checks the loaded level: the task text wrapped at 100, 27
 * sprites with the player first, and 96 tiles. Play, state 6, must follow after at least 20 ticks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: 开始游戏 loads level 1 behind the loading bar, shows the task text for 20 ticks, then play. */
public class StartGameTest {

	@Test
	public void loadsLevelOneShowsItsTaskThenPlays() {
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.hold(Phone.FIRE);
		boolean loadingShown = false;
		// There is no timeout, so a load that never reaches state 14 hangs the test.
		while (Phone.num("state") != 14) {
			loadingShown |= Phone.num("state") == 8 && Phone.get("loadingImages") != null;
			Phone.sleep(1);
		}
		Phone.release(Phone.FIRE);
		assertTrue(loadingShown);
		Phone.waitFor("the last load step", () -> Phone.num("loadStep") == 10, 3000);
		String[] tasks = (String[]) Phone.get("taskTexts");
		assertArrayEquals((String[]) Phone.call(Phone.game, "wrapText", tasks[0], 100), (String[]) Phone.get("textLines"));
		assertEquals(27, Phone.sprites().size());
		assertSame(Phone.player(), Phone.sprites().elementAt(0));
		for (Object tile : (Object[]) Phone.get("tileImages")) {
			assertNotNull(tile);
		}
		assertEquals(96, ((Object[]) Phone.get("tileImages")).length);

		Phone.waitFor("play", () -> Phone.num("state") == 6, 5000);
		assertTrue(Phone.num("frameTick") >= 20);
		assertNull(Phone.get("textLines"));
		assertNotNull(Phone.get("roleImage"));
		assertNotNull(Phone.get("hpImage"));
		assertNotNull(((Object[]) Phone.get("weaponIcons"))[0]);
		assertFalse((Boolean) Phone.get("loading"));
	}
}
