import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: hiding the canvas stops the game and lets held keys go; showing it again resumes the game. */
public class HideShowTest {

	@Test
	public void hidingStopsTheGameAndShowingResumesIt() {
		Phone.start();
		Phone.play(0);
		Phone.hold(Phone.RIGHT);
		Phone.waitFor("the key", () -> (Boolean) Phone.get("rightPressed"), 2000);

		Phone.freeze();
		// Hiding lets held keys go even though RIGHT is still down.
		assertFalse((Boolean) Phone.get("rightPressed"));
		int tick = Phone.num("frameTick");
		int x = Phone.num(Phone.player(), "posX");
		Phone.sleep(500);
		// frameTick stands still while the canvas is hidden.
		assertEquals(tick, Phone.num("frameTick"));
		Phone.release(Phone.RIGHT);

		Phone.thaw();
		Phone.waitFor("the game to go on", () -> Phone.num("frameTick") > tick + 5, 3000);
		assertEquals(6, Phone.num("state"));
		// The hero did not move while hidden, and play resumes in state 6.
		assertEquals(x, Phone.num(Phone.player(), "posX"));
	}
}
