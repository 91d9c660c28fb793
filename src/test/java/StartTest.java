import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: iApp creates GameCanvas, which shows the logo, does its boot work and opens the intro. */
public class StartTest {

	@Test
	public void bootsThroughTheLogoIntoTheIntro() {
		Phone.launch();
		Object logo = Phone.get("logoImage");
		assertNotNull("/logo.png", logo);
		// The logo being replaced by another image marks the end of the splash.
		Phone.waitFor("the splash", () -> Phone.get("logoImage") != logo && Phone.get("logoImage") != null, 10000);
		assertEquals(1, Phone.num("state"));
		// The intro is state 2; the test waits until frameTick is past 21.
		Phone.waitFor("the intro", () -> Phone.num("state") == 2 && Phone.num("frameTick") > 21, 10000);

		assertSame(Phone.game, Phone.display().getCurrent());
		// soundOn starts at 1.
		assertEquals(1, Phone.num("soundOn"));
		assertNotNull(Phone.get("listImage"));
		for (Object layer : (Object[]) Phone.get("frameImages")) {
			assertNotNull(layer);
		}
		assertEquals(80, Phone.num("frameDelay"));
	}
}
