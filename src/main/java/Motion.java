/**
 * Holds a position, a per-step offset and a life count; advance moves the point one step and
 * decrements life only while life is positive.
 */
public class Motion {

	public int x;
	public int y;
	public int dx;
	public int dy;
	public int frames;
	public int life; // 精灵存活
	public int state;

	public void advance() {
		if (life > 0) {
			x += dx;
			y += dy;
			life--;
		}
	}

	public void init(int x, int y, int dx, int dy, int life, int frames) {
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.life = life;
		this.frames = frames;
	}

	public void setVelocity(int dx, int dy) {
		this.dx = dx;
		this.dy = dy;
	}
}
