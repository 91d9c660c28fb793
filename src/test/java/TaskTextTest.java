import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the right soft key in play shows the level's task; only the right soft key resumes. */
public class TaskTextTest {

	@Test
	public void showsTheTaskUntilTheRightSoftKey() {
		Phone.start();
		Phone.play(2);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(12, Phone.num("state"));
		String[] tasks = (String[]) Phone.get("taskTexts");
		// Level 2's task, wrapped at width 100.
		assertArrayEquals((String[]) Phone.call(Phone.game, "wrapText", tasks[2], 100), (String[]) Phone.get("textLines"));
		int x = Phone.num(Phone.player(), "posX");
		// In state 12, FIRE and LEFT are ignored: the hero stays put and auto fire stays off.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		assertEquals(12, Phone.num("state"));
		assertEquals(x, Phone.num(Phone.player(), "posX"));
		assertFalse((Boolean) Phone.get("autoFire"));

		// Only the right soft key returns to play (state 6) and clears the text.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, Phone.num("state"));
		assertNull(Phone.get("textLines"));
	}
}
