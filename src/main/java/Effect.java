/*
 * Runs short-lived combat effects in one of two forms: a group of moving particles that share one
 * image, or a bomb that steps through the shared GameCanvas.bombImages frames. Each tick the owner
 * calls update to advance state, hitTarget for each sprite to apply damage from live particles,
 * and paint with a map offset to draw. All three return at once after active turns false.
 * Particles stay alive while their life count is above zero. A finished bomb can spawn a follow-up
 * sprite or reset game counters, chosen by sourceType.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect {
	public byte mode; // 模式（由 MODE_ 前缀的常量表示）
	public int power; // 效果算法所使用的“攻击力”
	public int originX; // 效果算法的左上角坐标
	public int originY;
	public int width;
	public int height;
	public Motion[] particles;
	public Image particleImage; // 效果中使用到的图像（粒子效果）
	public boolean active = true; // 标识该效果是否有效（播放完毕会设置为 false）
	public int frameIndex;// 效果的当前帧序号
	public byte targetType; // 效果的目标精灵类型：0 对英雄有效，1 对其他精灵有效
	/**
	 * Read only when a bomb finishes: values 6 to 9 and 14 select a follow-up action, and any
	 * other value does nothing.
	 */
	public int sourceType;

	// 普通效果的构造函数
	public Effect(int power, Image particleImage, int[] lives, int[] ax, int[] ay, int count, int[] xDirs, int[] yDirs,
			byte enemy) {
		// 攻击力
		this.power = power;

		// The particle constructor sets MODE_NORMAL. Neither constructor sets MODE_NORMAL2, which
		// hitTarget treats as piercing because a hit does not clear the particle's life.
		mode = 0;
		targetType = enemy;
		this.particleImage = particleImage;

		// 创建多个单独效果时参考的宽度、高度
		width = particleImage.getWidth();
		height = particleImage.getHeight();

		// 初始化多个单独效果的抽象模型
		particles = new Motion[count];

		// ax, ay, xDirs, yDirs and lives are read at indices 0 to count-1, so each must hold at
		// least count entries. A count of zero gives an effect that ends on its first update.
		for (int i = 0; i < count; ++i) {
			particles[i] = new Motion();
			// 设置每个指定个数的效果数据的起始位置
			particles[i].x = ax[i];
			particles[i].y = ay[i];
			// 设置每个指定个数效果数据的步进增减量
			particles[i].dx = xDirs[i];
			particles[i].dy = yDirs[i];
			// 设置每个指定个数效果数据的生命力（既控制那些效果数据可显示）
			particles[i].life = lives[i];

		}
	}

	// 添加 爆炸效果
	public Effect(int x, int y) {
		originX = x;
		originY = y;

		mode = MODE_BOMB; // 爆炸效果

		// The first update raises this to 0, the first bomb frame.
		frameIndex = -1; // 效果初始帧从 -1 开始
	}

	// 设置所有粒子的坐标
	public void setPosition(int x, int y) {

		for (int i = 0; i < particles.length; ++i) {
			// 设置效果的坐标
			particles[i].x = x;
			particles[i].y = y;
		}
	}

	// 根据不同的效果类型，采用不同的算法对效果进行更新（改变状态）
	public void update() {

		if (!active) {
			return;
		}

		switch (mode) {

			// 普通效果
			case MODE_NORMAL:
			case MODE_NORMAL2:

				// 遍历效果数据，移动仍存活的粒子，并使用存活力 life 控制生命效果
				int particleNum = 0;
				for (int i = 0; i < particles.length; i++) {
					// 如果效果可显示的标识有效
					if (particles[i].life > 0) {

						// 按步进量移动粒子并减少其生命力
						particles[i].x += particles[i].dx;
						particles[i].y += particles[i].dy;

						// Life drops after the move, so a particle with life 3, x 10 and dx 4 is
						// drawn at 14, 18 and 22 and then hidden.
						particles[i].life--;
						++particleNum;
					}
				}
				// 所有粒子都已失效时，效果结束
				if (particleNum == 0) {
					// particleNum counts particles that were alive before this step, so the effect
					// ends one update after the last particle dies, not on the same update.
					active = false;
				}
				break;

			// 爆炸效果
			case MODE_BOMB:

				// 播放帧动画
				final int BOMB_SPEED = 1;
				frameIndex += BOMB_SPEED;

				// Ends one update after the last frame, since frameIndex equals length for a tick
				// and paint draws nothing then. Bombs from types 6..9 spawn type sourceType+4 at the
				// tile one column right of the origin, using 36-pixel tiles. Type 14 resets
				// counters instead.
				if (frameIndex > GameCanvas.bombImages.length) { // 动画播放完毕
					// Clamping keeps frameIndex a valid index into bombImages after the effect
					// stops.
					frameIndex = GameCanvas.bombImages.length - 1;
					active = false; // 停止播放
					if (sourceType >= 6 && sourceType <= 9 || sourceType == 14) {
						if (sourceType >= 6 && sourceType <= 9) {

							// Example: originX 100 and originY 80 give column 100/36+1 = 3 and row
							// 80/36 = 2.
							iApp.game.spawnSprite(sourceType + 4, 1, originX / 36 + 1, originY / 36);
						} else
							iApp.game.resetCounters();
					}
				}
				break;
		}
	}

	// sprite collision detection
	public void hitTarget(Sprite sp) {
		if (!active) {
			return;
		}
		// 根据效果的不同，使用不同的元素来判断碰撞
		switch (mode) {
		case MODE_NORMAL:
		case MODE_NORMAL2:
			// 判断碰撞
			int i = 0;
			int bx = 0;
			int by = 0;
			// 遍历效果的所有粒子，判断每一个粒子是否与精灵发生碰撞
			for (i = 0; i < particles.length; i++) {
				if (particles[i].life > 0) {
					bx = particles[i].x;
					by = particles[i].y;
					// A particle hits when any of five sample points lies in the sprite's frame
					// box: the midpoints of the particle image's four edges and its centre.
					// Corners are not tested.
					if (sp.contains(bx + width / 2, by) || sp.contains(bx, by + height / 2)
							|| sp.contains(bx + width, by + height / 2) || sp.contains(bx + width / 2, by + height)
							|| sp.contains(bx + width / 2, by + height / 2)) {
						// Taken together, the two tests let damage through only to the hero (type
						// 0) when targetType is 0, or, when targetType is 1, to a non-hero sprite
						// whose type is below 10 or exactly 14. Every other pair skips to the next
						// particle.
						if ((sp.typeId != 14 && sp.typeId >= 10) || targetType != 0 || sp.typeId != 0) {
							if (targetType != 1 || sp.typeId == 0 || (sp.typeId != 14 && sp.typeId >= 10)) {
								continue;
							}
						}
						// Damage is five times power for each hitting particle on each call; power
						// 3 takes 15 hp.
						sp.hp -= 5 * power;
						if (mode != 2)
							particles[i].life = 0;
						// Types 4 and 5 get an explosion at the particle. Types 1 to 3 are pushed
						// by the particle's step when their box lies between 0 and one tile short
						// of the map's far edges, and the push is undone if canMove rejects it.
						if (sp.typeId == 0 || sp.typeId > 3) {
							if (sp.typeId >= 4 && sp.typeId <= 5)
								iApp.game.spawnExplosion(particles[i].x, particles[i].y);
						} else if (sp.posX > 0 && sp.posX + sp.frameWidth < iApp.game.mapCols * 36 - 36
								&& sp.posY > 0 && sp.posY + sp.frameHeight < iApp.game.mapRows * 36 - 36) {
							sp.posX += particles[i].dx;
							sp.posY += particles[i].dy;
							if (!iApp.game.canMove(sp)) {
								sp.posX -= particles[i].dx;
								sp.posY -= particles[i].dy;
							}
						}
						// Only hp below zero marks death, so exactly zero leaves the sprite alive.
						// For the hero, a text box is sized around a fixed message, state becomes
						// 13 and frameTick restarts.
						if (sp.hp < 0) {
							sp.hp = 0;
							sp.dead = true;
							switch (sp.typeId) {
							case 0:
								GameCanvas.textWidth = GameCanvas.font.stringWidth("\u4efb\u52a1\u5931\u8d25") + 8;
								GameCanvas.textHeight = GameCanvas.fontHeight + 10;
								GameCanvas.state = 13;
								iApp.game.frameTick = 0;
								break;
							}
						}
					}
				}
			}
			break;
		}
	}

	// 根据当前效果的帧序号进行渲染
	public void paint(Graphics g, int x, int y) {


		if (!active) {
			return;
		}
		switch (mode) {

			// 普通效果绘制
			case MODE_NORMAL:
			case MODE_NORMAL2:
				int i = 0;
				for (i = 0; i < particles.length; i++) {
					if (particles[i].life > 0) {
						// x and y are the map offset added to effect coordinates.
						g.setClip(particles[i].x + x, particles[i].y + y, particleImage.getWidth(),
								particleImage.getHeight());
						g.drawImage(particleImage, particles[i].x + x, particles[i].y + y, Graphics.LEFT | Graphics.TOP);
					}

				}

				break;

			// 渲染爆炸效果
			case MODE_BOMB:

				if (frameIndex < GameCanvas.bombImages.length) {


					g.setClip(originX + x, originY + y, GameCanvas.bombImages[frameIndex].getWidth(), GameCanvas.bombImages[frameIndex]
							.getHeight());

					g.drawImage(GameCanvas.bombImages[frameIndex], originX + x, originY + y, Graphics.TOP | Graphics.LEFT);

				}
				break;


		}

	}

	/**
	 * These are the values of mode. The particle branches in update, hitTarget and paint share
	 * cases for MODE_NORMAL and MODE_NORMAL2, which differ only in whether a hit clears a
	 * particle.
	 */
	public static final byte MODE_NORMAL = 0;

	public static final byte MODE_BOMB = 1;

	public static final byte MODE_NORMAL2 = 2;
}
