/*
 * Represents one map actor whose stats come from the shared sprData table and whose frames come
 * from the resource packs, preferring coPack when it holds the image. move and step advance the
 * bounded move counters and the position together and bump frameIndex. setDirection and setAnim
 * choose one of eight animation states. paint turns the state and frameIndex into a frame number,
 * then draws the shadow, an hp bar for types 1 to 5, and the frame. contains tests the frame box,
 * which Effect uses for particle hits, and inStrikeArea tests the strike box. Both tests fail
 * while visible is false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	public byte animMode = 0;
	public int typeId;
	public int dataPos;
	public int frameCount;
	public byte animState;
	public int frameWidth;
	public int frameHeight;
	public int id;
	public Image[] frames;
	public byte[] moveDirs = new byte[2];
	public int moveX;
	public int cycle;
	public int hp;
	public int maxHp;
	public int lastFrame;
	public int maxSpeed;
	public int moveY;
	public int frameIndex;
	public int damage;
	public int weapon;
	public int moveStep;
	public String imagePath;
	public String label;
	public boolean visible;
	public int currentFrame;
	public int fixedFrame;
	public int hitOffsetX;
	public int hitOffsetY;
	public int shadowW;
	public int shadowH;
	public long tickCount;
	public Image[][] frameSets;
	public int maxImageIndex; // 图片的最大序号
	public int strikeX; // 打击位置坐标
	public int strikeY;
	public int strikeW;
	public int strikeH;
	public int firePower; // 攻击力
	public int attackRange; // 攻击范围
	public int posX;
	public int posY;
	public boolean dead;

	// 构造函数 typeId:精灵类型Id；id:精灵编号
	public Sprite(int typeId, int id) {
		// Each type's record is spriteRecordSize bytes long, starting at offset 2 in sprData, and
		// holds 14 unsigned 16-bit values read in the order below. With a record size of 30, type
		// 3 starts at offset 92.
		this.id = id;
		this.typeId = typeId;
		// 获取精灵名称
		label = GameCanvas.spriteNames[typeId];
		// 精灵数据在精灵数据数组中读取位置
		dataPos = 2 + typeId * GameCanvas.spriteRecordSize;
		// 第一个数据项未被使用，直接跳过
		readShort();
		maxSpeed = readShort(); // 移动速度
		hp = maxHp = readShort(); // 最大生命值
		frameCount = readShort(); // 帧数
		cycle = readShort();
		moveStep = readShort(); // 移动步幅
		attackRange = readShort(); // 攻击范围
		firePower = readShort(); // 攻击力
		damage = readShort(); // 损失值
		strikeX = hitOffsetX = readShort(); // 打击位置坐标
		strikeY = hitOffsetY = readShort(); // 打击位置坐标
		strikeW = shadowW = readShort();
		strikeH = shadowH = readShort();
		// 图片名称
		imagePath = "/" + GameCanvas.spriteImageNames[typeId];
		// 图片的最大序号
		maxImageIndex = readShort();

		dead = false;
		// 武器类型
		weapon = 0;
		// The image set comes from coPack when coPack exists and lists imagePath, and otherwise
		// from the main resourcePack.
		ResourcePack res;
		// 加载图片资源
		if (GameCanvas.coPack != null && GameCanvas.coPack.findEntry(imagePath) >= 0)
			res = GameCanvas.coPack;
		else
			res = GameCanvas.resourcePack;
		frames = GameCanvas.loadImageSet(res, imagePath, maxImageIndex);

		// The hero fills four slots of a five-slot frameSets array and keeps a fixed 30 by 35
		// frame size, which paint does not overwrite for type 0.
		if (typeId == 0) {// 英雄人物
			frameSets = new Image[5][];
			frameSets[0] = GameCanvas.loadCachedImageSet(GameCanvas.resourcePack, "/rf0.png", 7);
			frameSets[1] = GameCanvas.loadCachedImageSet(GameCanvas.resourcePack, "/of0.png", 0);

			frameSets[2] = GameCanvas.loadCachedImageSet(GameCanvas.resourcePack, "/pf0.png", 0);
			frameSets[3] = GameCanvas.loadCachedImageSet(GameCanvas.resourcePack, "/ef0.png", 0);
			frameWidth = 30;
			frameHeight = 35;
		} else {
			// The last frame index passed for types 1..5 is 3, except 0 for type 4 and 1 for type
			// 5.
			int maxIndex = 3;
			switch (this.typeId) {
			case 1:
				imagePath = "/nf0.png";
				break;
			case 2:
				imagePath = "/mf0.png";
				break;
			case 3:
				imagePath = "/rf0.png";
				break;
			case 4:
				maxIndex = 0;
				imagePath = "/sf0.png";
				break;
			case 5:
				maxIndex = 1;
				imagePath = "/bf0.png";
				break;
			case 6:
				imagePath = "/fst0.png";
				break;
			case 7:
				imagePath = "/snd0.png";
				break;
			case 8:
				imagePath = "/thd0.png";
				break;
			case 9:
				imagePath = "/fth0.png";
				break;
			}
			// 角色帧图片装载
			if (this.typeId < 6) {
				frameSets = new Image[1][];
				frameSets[0] = GameCanvas.loadCachedImageSet(GameCanvas.coPack, imagePath.substring(0,
						imagePath.length() - 4)
						+ ".png", maxIndex);
			}
			else if (this.typeId == 14) {
				GameCanvas.tileSheet = GameCanvas.loadCachedImageSet(GameCanvas.coPack, "/shan0.png", 1);
			} else if (this.typeId >= 6 && this.typeId <= 9)
				GameCanvas.loadImageSet(res, imagePath, 0);
			// Here currentFrame is still 0. paint refreshes this size on every draw for non-hero
			// types.
			frameWidth = frames[currentFrame].getWidth();
			frameHeight = frames[currentFrame].getHeight();
		}
		reset();
	}

	/**
	 * 读取数据缓冲区变量
	 * */
	private int readShort() {
		// Reads two bytes big-endian as an unsigned value from 0 to 65535 and moves dataPos past
		// them. Bytes 0x01 and 0x2C give 300.
		byte high = GameCanvas.sprData[dataPos];
		dataPos++;

		byte low = GameCanvas.sprData[dataPos];
		dataPos++;
		return (high & 0xff) << 8 | low & 0xff;
	}

	public void reset() {
		// Clears the position and move counters, shows the sprite and sets animation state 2, the
		// same state setDirection(1) selects.
		moveY = 0;
		moveX = 0;
		posY = 0;
		posX = 0;
		animState = 2;
		visible = true;
	}

	public void paint(Graphics g, int mapX, int mapY) {
		if (dead)
			return;
		tickCount++;
		int stopFrameOffset = 0;
		// For the hero, a frameIndex that changed since the last paint skips the first frame of
		// the state's block. That frame therefore shows only while frameIndex stays unchanged
		// between paints.
		if (typeId == 0) {
			// 人物停下来时候动作
			if (lastFrame != frameIndex) {
				stopFrameOffset = 1;
			}
		}
		switch (animState) {
		case 1:
		case 2:
		case 3:
		case 4:
			// States 1 to 4 each own a block of frameCount frames. With frameCount 4, state 3 and
			// a moving frameIndex of 6, the result is 2*4 + 1 + 6 % 3 = 9.
			currentFrame = (animState - 1) * frameCount + stopFrameOffset + frameIndex % (frameCount - stopFrameOffset);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			// States 5 to 8 use blocks of cycle frames placed after the four direction blocks.
			// With frameCount 4, cycle 2, state 6 and frameIndex 3, the result is 15 + 4 + 1 = 20.
			currentFrame = frameCount * 4 - 1 + (animState - 4) * cycle + frameIndex % cycle;
			break;
		}
		// Types 4 and 5 ignore the animation state and always show fixedFrame.
		if (typeId == 4 || typeId == 5) {
			currentFrame = fixedFrame;
		}
		if (typeId != 0) {
			frameWidth = frames[currentFrame].getWidth();
			frameHeight = frames[currentFrame].getHeight();
		}
		lastFrame = frameIndex;
		int paintX = posX + mapX;
		int paintY = posY + mapY;

		switch (typeId) {
		// For the hero, hitOffsetX and hitOffsetY are set per state and place the shadow drawn
		// below.
		case 0:
			switch (animState) {
			case 1:
				hitOffsetX = 4;
				hitOffsetY = 25;
				break;
			case 2:
				hitOffsetX = 4;
				hitOffsetY = 35;
				break;
			case 3:
				hitOffsetX = 6;
				hitOffsetY = 26;
				break;
			case 4:
				hitOffsetX = 20;
				hitOffsetY = 26;
				break;
			case 5:
				hitOffsetX = 6;
				hitOffsetY = 26;
				break;
			case 6:
				hitOffsetX = 6;
				hitOffsetY = 26;
				break;
			case 7:
				hitOffsetX = 6;
				hitOffsetY = 26;
				break;
			case 8:
				hitOffsetX = 6;
				hitOffsetY = 26;
				break;
			}
			break;
		}
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The shadow is a filled black ellipse of shadowW by shadowH. Types 4 and 5 centre it
		// across fixedFrame's width, and other types place it at hitOffsetX. In both cases it sits
		// two pixels below hitOffsetY.
		if (typeId == 4 || typeId == 5)
			g.fillArc(paintX + (frames[fixedFrame].getWidth() - shadowW) / 2, paintY + hitOffsetY + 2, shadowW,
					shadowH, 0, 360);
		else
			g.fillArc(paintX + hitOffsetX, paintY + hitOffsetY + 2, shadowW, shadowH, 0, 360);
		if (typeId != 0 && typeId <= 5) {
			if (typeId == 4 || typeId == 5) {
				// For types 4 and 5, the strike box is reset on every paint to cover fixedFrame
				// from y 2, and the 80-pixel hp bar is centred over it. hp 30 of 120 fills
				// 30*80/120 = 20 pixels.
				int barLen = 80;
				int hpx = paintX + (frames[fixedFrame].getWidth() - barLen) / 2;
				int hpy = paintY - 5;
				strikeX = 0;
				strikeY = 2;
				strikeW = frames[fixedFrame].getWidth();
				strikeH = frames[fixedFrame].getHeight();

				g.setColor(0xff0000);
				g.fillRect(hpx + 5, hpy - 3, hp * barLen / maxHp, 3);
				g.setColor(0);
				g.drawRect(hpx + 5 - 1, hpy - 4, barLen + 1, 4);
			} else {
				// Types 1 to 3 get a 20-pixel bar at the frame's top-left; hp 7 of 10 fills 14
				// pixels.
				int barLen = 20;

				g.setColor(0xff0000);
				g.fillRect(paintX + 5, paintY - 3, hp * barLen / maxHp, 3);
				g.setColor(0);
				g.drawRect(paintX + 5 - 1, paintY - 4, barLen + 1, 4);
			}
		}
		// Types 10 to 13 show a 23-pixel window over frames[0]. The window moves down one 23-pixel
		// row every two frameTick ticks and wraps after four rows.
		if (typeId < 10 || typeId > 13) {
			iApp.game.drawImageClipped(g, frames[currentFrame], paintX, paintY);
		} else {
			g.setClip(paintX, paintY, 23, 23);
			g.drawImage(frames[0], paintX, paintY - 23 * (iApp.game.frameTick / 2 % 4), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Directions 1 and 2 change moveY, and 3 and 4 change moveX. The step is taken only while that
	 * counter is inside the bound it is compared with, so moveX/moveY and posX/posY move together.
	 */
	public void move(int direction, int minX, int minY, int maxX, int maxY) {
		// With moveStep 4 and maxY 8, direction 1 steps at moveY 0 and at 4, then stops at 8.
		switch (direction) {
		case 1:
			if (moveY < maxY) {
				moveY += moveStep;
				step(direction);
			}
			break;
		case 2:
			if (moveY > minY) {
				moveY -= moveStep;
				step(direction);
			}
			break;
		case 3:
			if (moveX < maxX) {
				moveX += moveStep;
				step(direction);
			}
			break;
		case 4:
			if (moveX > minX) {
				moveX -= moveStep;
				step(direction);
			}
			break;
		}
	}

	public void step(int dir) {
		// paint uses frameIndex to pick the walk frame, so each step advances the animation.
		frameIndex++;
		switch (dir) {
		case 1:
			posY += moveStep;
			break;
		case 2:
			posY -= moveStep;
			break;
		case 3:
			posX += moveStep;
			break;
		case 4:
			posX -= moveStep;
			break;
		}
	}

	public boolean inStrikeArea(int x, int y) {
		// All edges are inclusive, so the box spans strikeW + 1 by strikeH + 1 points.
		if (visible && x >= posX + strikeX && y >= posY + strikeY && x <= posX + strikeX + strikeW
				&& y <= posY + strikeY + strikeH) {
			return true;
		}
		return false;
	}

	public boolean contains(int x, int y) {
		// Uses the frame size that paint last stored, with inclusive edges on every side.
		if (visible && x >= posX && y >= posY && x <= posX + frameWidth && y <= posY + frameHeight) {
			return true;
		}
		return false;
	}

	public void resetPosition() {
		// Equal zero values make the hero's next paint show the first frame of its block.
		frameIndex = 0;
		lastFrame = 0;
	}

	public void setAnim(int direction) {
		switch (direction) {
		case 1:
			animState = 1;
			break;
		case 2:
			animState = 2;
			break;
		case 3:
			animState = 3;
			break;
		case 4:
			animState = 4;
			break;
		case 5:
			animState = 5;
			break;
		case 6:
			animState = 6;
			break;
		case 7:
			animState = 7;
			break;
		case 8:
			animState = 8;
			break;
		}
	}

	public void setDirection(int dir) {
		// Directions 1 to 4 map to states 2, 1, 4 and 3. Diagonals 5 to 8 map to states 8 down to
		// 5 and also store the two direction codes that make up the diagonal in moveDirs.
		switch (dir) {
		case 1:
			setAnim(2);
			break;

		case 2:
			setAnim(1);
			break;

		case 3:
			setAnim(4);
			break;

		case 4:
			setAnim(3);
			break;

		case 5:
			setAnim(8);
			moveDirs[0] = 2;
			moveDirs[1] = 4;
			break;

		case 6:
			setAnim(7);
			moveDirs[0] = 2;
			moveDirs[1] = 3;
			break;

		case 7:
			setAnim(6);
			moveDirs[0] = 1;
			moveDirs[1] = 4;
			break;

		case 8:
			setAnim(5);
			moveDirs[0] = 1;
			moveDirs[1] = 3;
			break;
		}
	}

}
