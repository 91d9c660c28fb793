import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: a soldier in range turns toward the hero, walks and shoots; its bullets take the hero's hp. */
public class EnemyTest {

	@Test
	public void soldierTurnsWalksAndShootsTheHero() {
		Phone.start();
		Phone.play(0);
		Object hero = Phone.player();
		Object soldier = Phone.sprite(2);
		// 60 pixels left of the hero, so turning toward him means animState 4 and walking means
		// posX growing.
		Phone.placeBesideHero(soldier, -60);
		int x = Phone.num(soldier, "posX");
		Phone.call(soldier, "setAnim", 1);
		Phone.thaw();

		Phone.waitFor("the soldier to turn", () -> Phone.num(soldier, "animState") == 4, 5000);
		Phone.waitFor("the soldier to walk", () -> Phone.num(soldier, "posX") > x, 5000);
		Phone.waitFor("the hero to be hit", () -> Phone.num(hero, "hp") < Phone.num(hero, "maxHp"), 20000);
		// Every hit takes 5 times the soldier's firePower, so the loss is a multiple of that.
		assertEquals(0, (Phone.num(hero, "maxHp") - Phone.num(hero, "hp")) % (5 * Phone.num(soldier, "firePower")));
	}
}
