/*
 * Toggles sound twice in the main menu and once in the pause menu during play, then goes through
 * the intro to exit the MIDlet. It checks the stored SND record, and that a freshly started game
 * reads the setting back as off.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job 4: 声音 in the main and pause menus toggles the sound; the setting is saved on exit and read at the next start. */
public class SoundTest {

	@Test
	public void togglesSavesAndRestoresTheSetting() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.num("soundOn"));
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.num("soundOn"));

		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.num("state") == 6, 30000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.num("soundOn"));
		assertEquals(11, Phone.num("state"));

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitIntro();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Object first = Phone.game;
		Phone.press(Phone.FIRE);
		// The exit counts as done once the current MIDlet is no longer the iApp class.
		Phone.waitFor("the exit", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("iApp"), 5000);

		assertArrayEquals(new byte[] { 0 }, Phone.record("SND"));

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.awaitGame();
		// A new game object shows that soundOn 0 comes from the record, not from the old
		// instance's field.
		assertNotSame(first, Phone.game);
		Phone.awaitIntro();
		assertEquals(0, Phone.num("soundOn"));
	}
}
