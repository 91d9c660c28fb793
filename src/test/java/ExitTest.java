import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: 退出游戏 saves the level and the sound setting, releases the music and ends the MIDlet. */
public class ExitTest {

	@Test
	public void savesAndEndsTheMIDlet() throws Exception {
		Phone.start();
		Phone.set(Phone.game, "level", 3);
		Phone.press(Phone.FIRE);
		// LEFT wraps from item 0 to item 4, 退出游戏.
		Phone.press(Phone.LEFT);
		assertEquals(4, Phone.num("menuIndex"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the exit", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("iApp"), 5000);

		// The ROLE record holds the level as one byte.
		assertArrayEquals(new byte[] { 3 }, Phone.record("ROLE"));
		assertArrayEquals(new byte[] { 1 }, Phone.record("SND"));
		assertNull(Phone.get("music"));
		assertNull(Phone.get(Phone.gameClass("iApp"), "instance"));
	}
}
