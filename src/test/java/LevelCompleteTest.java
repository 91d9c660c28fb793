import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: an exit tile or a boss's death shows 完成任务 and loads the next level; after level 5 the intro. */
public class LevelCompleteTest {

	@Test
	public void exitTileAndBossDeathEndTheLevel() {
		Phone.start();
		Phone.play(0);
		// Exit cell (3, 0) is two rows above.
		Phone.freeze();
		// Puts the hero at cell (3, 2), so holding UP walks him into the exit cell.
		Phone.call(Phone.game, "panCamera", 3, 2);
		Phone.thaw();
		Phone.hold(Phone.UP);
		Phone.waitFor("完成任务", () -> Phone.num("state") == 7, 5000);
		Phone.release(Phone.UP);
		assertArrayEquals(new String[] { "完成任务" }, (String[]) Phone.get("textLines"));
		assertEquals(0, Phone.num("level"));
		// Level 0 becomes 1, whose boss is the type-4 sprite.
		Phone.waitFor("level 2", () -> Phone.num("state") == 6 && Phone.num("level") == 1, 30000);
		assertNotNull(Phone.sprite(4));

		// As if this boss were the last one.
		Phone.freeze();
		// Level index 4 counts as the last level, so the boss's death leads to the intro with the
		// level unchanged.
		Phone.set(Phone.game, "level", 4);
		Phone.set(Phone.sprite(4), "dead", true);
		Phone.thaw();
		Phone.waitFor("完成任务", () -> Phone.num("state") == 7, 5000);
		Phone.waitFor("the intro", () -> Phone.num("state") == 2, 5000);
		assertEquals(4, Phone.num("level"));
		assertNull(Phone.player());
	}
}
