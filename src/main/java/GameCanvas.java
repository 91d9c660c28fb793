/*
 * Runs the game on one canvas. A thread started by the constructor bumps frameTick, applies the
 * key queued by keyPressed in processInput, updates sprites and effects while playing, then
 * repaints and waits for paint to set frameReady. The byte state picks the screen: 1 splash, 2
 * intro, 3 text page, 4 main menu, 6 play, 7 task done, 8 loading, 11 pause, 12 task overlay, 13
 * failure, 14 task text before play. loadLevel opens a level's packs, reads its tile map and
 * spawns sprites on grid cells, with the player first. canMove tests moves against tiles and
 * nearby sprites, and the map scrolls as the player passes the screen centre.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * One task text per level, indexed by level. Its length of five also bounds level progression
     * in the task-complete branch of paint.
     */
    public static final String[] taskTexts = { "任务一：占领外星人基地,抵达预定地点。", "任务二：消灭外星机甲头目。",
            "任务三：进攻敌人，占领外星人科技研究所。", "任务四：消灭外星主力军队。", "终极任务：消灭变形Boss。"
    };

    /**
     * Weapon icon paths indexed by player.weapon. loadWeaponIcon matches these strings against the
     * keys of the per-level image cache.
     */
    public static String[] iconPaths = { "/fst0.png", "/snd0.png", "/thd0.png",
            "/fth0.png", "/fve0.png"
    };

    /**
     * Two text pages shown by the main menu. The menu index minus an offset picks the page, and
     * gameVersion 1 replaces the second page in the constructor.
     */
    public static String[] helpText = {
            "\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单\n右软键：任务菜单\nOk和5键：按下开火、再按下停止射击\n",
            "\n发行：示例发行商\n客服电话：000-00000000\nemail：support@publisher.example\n公司网址：www.publisher.example\n", };
    /**
     * Main menu labels. Entry 1 gets a soundStates suffix when drawn, and gameVersion 3 swaps in a
     * list without the sound entry, so processInput uses a different index mapping for that
     * version.
     */
    public static String[] mainMenu = { "开始游戏", "声音：", "游戏帮助", "关于游戏",
            "退出游戏" };
    public static String[] pauseMenu = { "返回游戏", "声音：", "退出游戏" };
    /**
     * Indexed directly by soundOn, so soundOn must stay 0 or 1.
     */
    public static final String[] soundStates = { "关", "开" };
    public static String[] spriteNames;
    public static String[] spriteImageNames;
    /**
     * Current screen code. Both run and paint switch on it, and many methods change it, including
     * paint itself in the timed states 7, 13 and 14.
     */
    public static byte state;
    /**
     * Direction flags. processInput sets them in play state, updatePlayerInput reads them every
     * play frame, and keyReleased clears all four at once.
     */
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    /**
     * While true, keyPressed drops every key. beginLoading sets it and finishLoading clears it.
     */
    public boolean loading;
    /**
     * Becomes true on press and false on release. processInput uses it so that a press released
     * before the game thread saw it still acts once.
     */
    public boolean lastKeyHeld;
    public boolean keyHeldN;
    public boolean keyHeldA;

    /**
     * Shared by paint, wrapText and every width calculation, so wrapped text and drawn text
     * measure the same.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int fontHeight = font.getHeight();
    public static boolean debugFlag = false;
    private Thread gameThread;
    /**
     * Minimum milliseconds per frame. It is 20 during the splash stages and 80 from the intro
     * onward.
     */
    public static int frameDelay;
    /**
     * The currently open resource pack. Level loading closes and reopens it several times, so code
     * that reads from it must run while it is open. coPack holds common images during loadLevel.
     */
    public static ResourcePack resourcePack;
    public static ResourcePack coPack;
    /**
     * Fixed at 240 by the constructor. The height comes from the canvas.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static String blankString = " ";
    public static Random random = new Random();

    public static Image logoImage;
    public static Image[] frameImages;
    public static Image[] menuIcons;
    public static Image roleImage;
    public static Image hpImage;
    public static Image[] weaponIcons;
    public static Image[] loadingImages;
    public static Image listImage;
    /**
     * Motion objects that move the intro images. They are created by initIntro and nulled when a
     * game starts.
     */
    public Motion[] layers;

    /**
     * 1 means sound on and 0 means off. It is kept in the "SND" record store and also indexes
     * soundStates.
     */
    public static byte soundOn = 1;
    public byte spareByte = 0;

    /**
     * Map cells indexed [column][row], signed. isWalkable needs terrain above 0 and obstacles at 0
     * or above, so a negative value marks a blocking tile. The Abs copies hold 1-based tile image
     * numbers for paint, where 0 means no tile.
     */
    public byte[][] terrain;
    public byte[][] obstacles;
    public byte[][] terrainAbs;
    public byte[][] obstaclesAbs;

    public static byte[] sprData;
    public static byte spriteRecordSize = 28;
    public Image[] tileImages;
    /**
     * Created in loadLevel with type and id 0. loadLevelMap adds it to sprites before any spawn.
     */
    public static Sprite player;

    /**
     * All sprites of the level. The update loop in run, canMove and paint share it. Index 0 is the
     * player, which the boss search in run and the pushing test in canMove rely on.
     */
    public static Vector sprites = new Vector();
    /**
     * Shots and explosions. run updates them and drops inactive ones, and paint draws them after
     * the sprites.
     */
    public static Vector effects = new Vector();

    public byte lives = 2;

    /**
     * Pixel position of the map origin on screen. It is 0 or negative once the view has scrolled
     * right or down, so mapTileX and isOnScreen negate it.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    /**
     * Columns and rows that fit on screen plus one for a partial tile, set by loadLevelMap.
     */
    public int visibleCols;
    public int visibleRows;

    /**
     * Per-level cache of image sets keyed by filename, with room for 15 entries. clearSprites
     * empties it on every map load.
     */
    public static byte imageCount;
    public static byte imageCapacity = 15;
    public static String[] imageKeys = new String[imageCapacity];
    public static Image[][] imageCache = new Image[imageCapacity][1];
    /**
     * Second image set cache with room for 20 entries. Only clearCache empties it, and resetGame
     * calls that.
     */
    public static byte cacheCount;
    public static byte cacheCapacity = 20;
    public static String[] cacheKeys = new String[cacheCapacity];
    public static Image[][] cacheImages = new Image[cacheCapacity][];

    /**
     * Set by canMove: the id of the sprite the player ran into, the moving sprite's own id when it
     * runs into the player, or -1 when the player hits the map edge.
     */
    public int blockerId;
    public int collideIndex;
    /**
     * After canMove, true only when a map tile stopped the move. updateEnemy turns an enemy at
     * random only when it was stopped by the map edge or a sprite instead.
     */
    public boolean blocked;
    public boolean pushing;
    /**
     * Read cursor into the map data while loadLevelMap parses the header and cells.
     */
    public int byteIndex;
    /**
     * Path of the level's own pack. loadTileImages reopens it after reading tiles from other
     * packs.
     */
    public String mapPath = null;
    /**
     * Flat tile index under the player on the previous move. An exit fires only when the player
     * enters the tile, not on every frame spent standing on it.
     */
    public int lastTile;
    public String bgPath;
    public int spriteIdCounter;
    public int maxTrack = 6;
    public int[] trackX = new int[maxTrack];
    public int[] trackY = new int[maxTrack];
    public static byte spareLimit = 10;
    public static byte spareStep = 2;
    public boolean menuReady = true;
    public String nextScene;

    /**
     * Frame counter for the game loop. Screens reset it to time their own sequences: the intro
     * timeline, 20-tick text boxes and the 50-tick failure notice.
     */
    public int frameTick;
    public int menuIndex = 0;

    public static String[] textLines;
    public static boolean autoFire = false;
    public static Image[] bombImages;

    /**
     * Current level from 0 to 4. It indexes taskTexts and the tile counts in loadTileImages, and
     * saveRole stores it.
     */
    public int level = 0;
    /**
     * Loading progress from 0 to 10. The loading screen draws 13 pixels of filled bar per step.
     */
    public int loadStep;
    /**
     * Up to two exit tiles per level in grid cells, where -1 marks no exit. loadLevel turns them
     * into flat indices in exitIndex.
     */
    public int[] exitX;
    public int[] exitY;
    public int[] exitIndex;

    public boolean loadingDone;
    /**
     * Set by keyPressed on the UI thread and consumed once per frame by processInput on the game
     * thread, so each press is handled exactly one time.
     */
    public boolean keyPending;
    public int lastKeyCode;

    public static Image[] tileSheet;

    public static int resetCounter;
    public static int pauseTimer;
    public static boolean resetFlag;

    /**
     * Looping background music player. It is left null if createPlayer fails, and later calls on
     * it are caught.
     */
    public static Player music;
    /**
     * Variant switch. 1 remaps raw key codes and extends the help text, and 3 removes sound
     * together with its menu entries.
     */
    public static int gameVersion;

    /**
     * Paired tables: when gameVersion is 1, an absolute key code equal to keyMapFrom[i] becomes
     * keyMapTo[i]. For example, 20 becomes -5 and 6 becomes -2.
     */
    public static final byte[] keyMapFrom = { 1, 6, 2, 5, 20, 22, 21 };
    public static final byte[] keyMapTo = { -1, -2, -3, -4, -5, -6, -7 };

    /**
     * Size of the current text box or pause menu. showText, showTaskComplete and the pause branch
     * of processInput set it before paint uses it.
     */
    public static int textWidth;
    public static int textHeight;

    // set by paint() once a frame has been drawn
    public static int frameReady = 0;

    public boolean mapLoaded;
    /**
     * Pixels the full-screen text page has scrolled. It is reset whenever that page opens or
     * closes.
     */
    public int textScroll;
    /**
     * Clip rectangle that drawImageClipped restores after each draw.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * Written by showNotify and hideNotify on the UI thread and read by the game thread. volatile
     * makes the change visible there, and while it is false run does no frame work.
     */
    public volatile boolean visible = true;

    public GameCanvas() {
        // The constructor sets static fields, so every new canvas overwrites the shared menu
        // arrays and packs.
        screenWidth = 240;
        screenHeight = getHeight();
        // Version 3 menus lack the sound entry, which moves every later index down by one.
        // processInput has a separate branch for those indices.
        if (gameVersion == 3) {
            mainMenu = new String[] { "开始游戏", "游戏帮助", "关于游戏", "退出游戏" };
            pauseMenu = new String[] { "返回游戏", "退出游戏" };
        } else if (gameVersion == 1) {
            helpText[1] = "\n发行：示例发行商\n客服电话：000-00000000\nemail：support@publisher.example\n公司网址：www.publisher.example\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单、返回\n右软键：任务菜单、确定\nOk和5键：按下开火、再按下停止射击\n";
        }
        logoImage = loadImage("/logo.png");
        coPack = null;
        resourcePack = new ResourcePack("/m.pak");
        // The game thread starts after the pack and state are set, so its first frames already see
        // the splash state and an open pack.
        state = 1;
        frameDelay = 20;
        gameThread = new Thread(this);
        gameThread.start();
    }

    protected void showNotify() {
        // Music exists only once the splash stage has loaded it, and version 3 has none, so it
        // resumes only past state 1.
        if (state >= 2 && gameVersion != 3) {
            playMusic();
        }
        visible = true;
    }

    protected void hideNotify() {
        if (state >= 2 && gameVersion != 3) {
            stopMusic();
        }
        // Releasing the last key clears all held directions, so the player does not keep walking
        // after the canvas comes back.
        keyReleased(lastKeyCode);
        visible = false;
    }

    // translates device specific key codes into the standard soft/direction codes
    public static int mapKey(int keyCode) {
        // Version 1 compares absolute values, so -20 and 20 both map to -5. The first match
        // returns at once and skips the -11 check below.
        if (gameVersion == 1) {
            keyCode = Math.abs(keyCode);
            for (int i = 0; i < keyMapFrom.length; i++) {
                if (keyCode == keyMapFrom[i]) {
                    keyCode = keyMapTo[i];
                    return keyCode;
                }
            }
        }
        // -11 is treated as the right soft key (-7) for every version.
        if (keyCode == -11) {
            keyCode = -7;
        }
        return keyCode;
    }

    public void loadMusic() {
        try {
            // "0".getClass() gives String's class only to reach getResourceAsStream.
            // setLoopCount(-1) loops the tune until stopped, and prefetch readies it so start
            // responds quickly. Any failure is swallowed.
            music = Manager.createPlayer("0"
                    .getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            music.realize();
            music.setLoopCount(-1);
            music.prefetch();
        } catch (Exception ex) {
        }
    }

    public void playMusic() {
        // Does nothing while sound is off. Exceptions are ignored, which also covers music being
        // null.
        if (soundOn == 0) {
            return;
        }
        try {
            music.start();
        } catch (Exception ex) {
        }
    }

    public void stopMusic() {
        // Returns early when sound is off, so toggleSound must call this before it clears soundOn.
        if (soundOn == 0) {
            return;
        }
        try {
            music.stop();
            music.realize();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops a running player, then frees and closes it and drops the reference, after which
     * playMusic fails quietly inside its catch.
     */
    public void releaseMusic() {
        if (music != null) {
            try {
                // A started player is stopped before being released.
                if (music.getState() == Player.STARTED) {
                    music.stop();
                }
            } catch (Exception ex) {
            }
            music.deallocate();
            music.close();
            music = null;
        }
    }

    public void toggleSound() {
        // Order matters: sound is switched on before playMusic, and stopped before soundOn becomes
        // 0, because both music calls return early while soundOn is 0.
        if (soundOn == 0) {
            soundOn = 1;
            playMusic();
        } else {
            stopMusic();
            soundOn = 0;
        }
    }

    public void loadSoundSetting() {
        // Defaults to on. The first byte of record 1 in "SND" overrides it, and any store error
        // keeps the default.
        soundOn = 1;
        try {
            RecordStore rs = RecordStore.openRecordStore("SND", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                soundOn = data[0];
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void saveSoundSetting() {
        byte[] data = new byte[1];
        data[0] = soundOn;
        try {
            // The store is created if missing. The first addRecord in a fresh store gets record id
            // 1, which later setRecord calls and loadSoundSetting use.
            RecordStore rs = RecordStore.openRecordStore("SND", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public void saveRole() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ROLE", true);
            byte[] data = new byte[1];
            // The level is stored as one byte in record 1 of "ROLE".
            data[0] = (byte) level;
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadSprites() {
        sprData = resourcePack.loadDecompressed("/spr.spr");
        // The first two bytes hold the sprite count, high byte first. For example, bytes 0x01 and
        // 0x2C give 256 + 44 = 300. The & 0xFF stops the low byte from sign-extending.
        int count = sprData[0] << 8 | sprData[1] & 0xFF;
        spriteNames = new String[count];
        spriteImageNames = new String[count];
        parseSpriteList("/spr.sps", count, spriteNames, spriteImageNames);
    }

    // the list alternates name|image| entries
    private void parseSpriteList(String path, int count,
            String[] names, String[] imageNames) {
        // The main pack is tried first, then coPack, so the list can come from either pack.
        String fileText = null;
        if (resourcePack != null) {
            fileText = resourcePack.loadText(path);
        }
        if (fileText == null) {
            fileText = coPack.loadText(path);
        }
        // Fields end at each '|'. An even field index fills names and an odd one fills imageNames,
        // both at fieldIdx / 2. For example, "a|b|c|d|" gives names {a, c} and images {b, d}. Text
        // after the last '|' is ignored, and the text must hold no more than count pairs.
        int fieldIdx = 0;
        int start = 0;
        for (int i = 0; i < fileText.length(); i++) {
            if (fileText.charAt(i) == '|') {
                if (fieldIdx % 2 == 0) {
                    names[fieldIdx / 2] = new String(fileText.substring(start, i));
                } else {
                    imageNames[fieldIdx / 2] = new String(fileText.substring(start, i));
                }
                fieldIdx++;
                start = i + 1;
            }
        }
    }

    public Image loadImage(String path) {
        // Returns null when the image is missing, so callers that draw the result must allow for
        // null.
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("Not find Image " + path);
            return null;
        }
    }

    public void initIntro() {
        logoImage = null;
        // Intro frames are loaded from "/0.png" to "/10.png". The logo is dropped first to free
        // its memory.
        frameImages = new Image[11];
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = loadImage("/" + i + ".png");
        }
        layers = new Motion[6];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Motion();
        }
        // Only layers 0 to 3 are moved by drawIntro; layers 4 and 5 are created but never updated
        // there.
        layers[0].init(-169, 0, 21, 0, 8, 0);
        layers[1].init(screenWidth, 0, -5, 0, 5, 0);
        layers[2].init((screenWidth * 2 / 3), -30, 0, 10, 5, 0);
        layers[3].init((screenWidth * 2 / 3), 220, 0, -23, 5, 0);
        layers[4].init(0, 0, 28, 11, 5, 0);
        // Restarting frameTick restarts the intro timeline that drawIntro keys on.
        frameTick = 0;
        state = 2;
    }

    public void drawIntro(Graphics g) {
        int idx = 0;
        // Clamps frameTick so staying on the intro or menu cannot grow it without limit. The blink
        // and arrow jiggle need only its low values.
        if (frameTick > 10000) {
            frameTick = 10000;
        }
        // The intro moves inside paint, so it advances once per drawn frame. Layers 0 and 1 move
        // from the start, and at tick 8 they get new velocities and state 1.
        for (int i = 0; i < 2; i++) {
            layers[i].advance();
        }
        if (frameTick == 8) {
            layers[0].setVelocity(-1, 0);
            layers[0].state = 1;
            layers[1].setVelocity(1, 0);
            layers[1].state = 1;
        }
        if (frameTick >= 10) {
            for (int i = 2; i < 4; i++) {
                layers[i].advance();
            }
        }
        drawImageClipped(g, frameImages[0], layers[0].x, layers[0].y);
        // From tick 16, frames 8 to 10 cycle at the right edge, two ticks each. For example, tick
        // 21 gives 8 + (5 / 2) % 3 = 10.
        if (frameTick >= 16) {
            idx = 8 + ((frameTick - 16) / 2) % 3;
            drawImageClipped(g, frameImages[idx], (screenWidth - frameImages[idx].getWidth()), 0);
        }
        drawImageClipped(g, frameImages[1], layers[1].x, layers[1].y);
        for (int i = 2; i < 4; i++) {
            drawImageClipped(g, frameImages[i], layers[i].x, layers[i].y);
        }
        // Ticks 10 to 13 show frames 4, 5, 7 and 6 at set spots. From tick 14 on, frame 7 stays at
        // (145, 54).
        if (frameTick >= 10) {
            idx = 7;
            int x = 145;
            int y = 54;
            if (frameTick == 10) {
                x = 4;
                y = 0;
                idx = 4;
            } else if (frameTick == 11) {
                x = 36;
                y = 19;
                idx = 5;
            } else if (frameTick == 12) {
                x = 145;
                y = 54;
                idx = 7;
            } else if (frameTick == 13) {
                x = 145;
                y = 50;
                idx = 6;
            }
            drawImageClipped(g, frameImages[idx], x, y);
        }
    }

    public void drawImageClipped(Graphics g, Image img, int x, int y) {
        // Clipping to the image bounds keeps the draw inside them, then the saved clip is restored
        // for later drawing.
        g.setClip(x, y, img.getWidth(), img.getHeight());
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void run() {
        while (true) {
            // While hidden, the loop spins without ticking, updating or repainting.
            if (visible) {
                long frameStart = System.currentTimeMillis();
                frameTick++;
                processInput();
                switch (state) {
                    // Splash loading is spread over ticks 5, 10 and 18, and each step breaks out
                    // so a repaint follows it. After tick 20 the intro starts at the slower 80 ms
                    // frame.
                    case 1:
                        if (frameTick == 5) {
                            if (gameVersion != 3) {
                                loadSoundSetting();
                                loadMusic();
                            }
                            break;
                        }
                        if (frameTick == 10) {
                            logoImage = loadImage("/sp.png");
                            break;
                        }
                        if (frameTick == 18) {
                            listImage = resourcePack.loadImage("/list.png");
                            break;
                        }
                        if (frameTick > 20) {
                            frameDelay = 80;
                            initIntro();
                            if (gameVersion != 3) {
                                playMusic();
                            }
                        }
                        break;
                    case 6:
                        // Play frame: apply held directions, then auto-fire on every fourth tick.
                        updatePlayerInput();
                        if (autoFire && (frameTick % 4) == 0) {
                            fireFromSprite(player);
                        }
                        // Each on-screen sprite is hit-tested against every effect. Non-player
                        // sprites then update on about half of the frames, chosen at random.
                        for (int i = 0; i < sprites.size(); i++) {
                            Sprite s = (Sprite) sprites.elementAt(i);
                            if (isOnScreen(s)) {
                                for (int j = 0; j < effects.size(); j++) {
                                    ((Effect) effects.elementAt(j)).hitTarget(s);
                                }
                                if (s.typeId != 0
                                        && Math.abs(random.nextInt()) % 2 == 0) {
                                    updateEnemy(s);
                                }
                            }
                            // A dead boss (type 4 or 5) ends the level at once and stops the loop.
                            // Other dead non-player sprites leave an explosion and are removed. A
                            // dead player is not removed here.
                            if (s.dead) {
                                if (s.typeId == 4 || s.typeId == 5) {
                                    showTaskComplete();
                                    break;
                                }
                                if (s.typeId != 0) {
                                    spawnDeathEffect(s);
                                    sprites.removeElementAt(i);
                                }
                            } else if (s.typeId == 4 || s.typeId == 5) {
                                // The boss frame follows health in thirds. For example, with maxHp
                                // 300, hp 250 gives frame 0, 150 gives frame 1 and 90 gives frame
                                // 2. The boss is then centred horizontally by that frame's width.
                                if (s.hp > s.maxHp * 2 / 3) {
                                    s.fixedFrame = 0;
                                } else if (s.hp > s.maxHp / 3) {
                                    s.fixedFrame = 1;
                                } else {
                                    s.fixedFrame = 2;
                                }
                                s.posX = (screenWidth - s.frames[s.fixedFrame].getWidth()) / 2;
                            }
                        }
                        for (int i = 0; i < effects.size(); i++) {
                            Effect eff = (Effect) effects.elementAt(i);
                            // Active effects move, and inactive ones are dropped from the vector.
                            if (eff.active) {
                                eff.update();
                                // mode 2 effects follow the boss
                                if (eff.mode == Effect.MODE_NORMAL2) {
                                    int ex = 0;
                                    int ey = 0;
                                    // The search starts at 1 to skip the player at index 0. With
                                    // no type 5 sprite the follower goes to (0, 0).
                                    for (int j = 1; j < sprites.size(); j++) {
                                        Sprite b = (Sprite) sprites.elementAt(j);
                                        if (b.typeId == 5) {
                                            ex = b.posX + (b.frameWidth - b.frameSets[0][1].getWidth()) / 2;
                                            ey = b.posY + b.frames[b.currentFrame].getHeight() / 2;
                                            break;
                                        }
                                    }
                                    eff.setPosition(ex, ey);
                                }
                            } else {
                                effects.removeElementAt(i);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The loop waits until paint has set frameReady, so update and paint alternate one
                // to one. It then yields until frameDelay milliseconds have passed since the frame
                // began.
                repaint();
                while (frameReady == 0) {
                    Thread.yield();
                }
                frameReady = 0;
                while ((System.currentTimeMillis() - frameStart) < frameDelay) {
                    Thread.yield();
                }
            }
        }
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y,
            int glowColor, int fillColor) {
        // Draws the text at four one-pixel offsets in the glow colour, then once on top in the
        // fill colour, which outlines it.
        g.setColor(glowColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(fillColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks text into lines no wider than maxWidth using the shared font. An explicit newline
     * also ends a line.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        // The appended newline flushes the last line. Empty text gives one empty line, and a
        // leading newline gives an empty first line.
        String padded = text + '\n';
        for (int i = 0; i < padded.length(); i++) {
            lineWidth += font.charWidth(padded.charAt(i));
            // The line is cut before the character that reaches maxWidth, and that character
            // starts the next line without its width being counted. For example, with 12-pixel
            // characters and a width of 100, the ninth character brings the sum to 108, so the
            // line keeps eight characters. A newline is dropped from both lines.
            if (lineWidth >= maxWidth || padded.charAt(i) == '\n') {
                lines.addElement(new String(padded.substring(lineStart, i)));
                lineStart = i;
                if (padded.charAt(i) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    public void loadLevel() {
        // Runs on the game thread. Each loadStep change followed by refresh redraws the loading
        // bar at once, because refresh blocks until paint has run.
        state = 8;
        loadingDone = false;
        loadStep = 0;
        autoFire = false;
        resetFlag = false;
        loadingImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            loadingImages[i] = resourcePack.loadImage("/load" + i + ".png");
        }
        refresh();
        if (roleImage == null) {
            roleImage = resourcePack.loadImage("/role.png");
        }
        if (hpImage == null) {
            hpImage = resourcePack.loadImage("/hp.png");
        }
        loadStep = 1;
        refresh();
        // Sprite names come from the main pack, so they load before that pack is unloaded. Common
        // bomb images then come from "/co.pak".
        loadSprites();
        loadStep = 2;
        refresh();
        player = new Sprite(0, 0);
        player.maxSpeed = 1;
        resourcePack.unload();
        coPack = new ResourcePack("/co.pak");
        mapOffsetY = 0;
        mapOffsetX = 0;
        bombImages = new Image[5];
        for (int i = 0; i < bombImages.length; i++) {
            bombImages[i] = coPack.loadImage("/bomb" + i + ".png");
        }
        loadStep = 3;
        refresh();
        exitX = new int[2];
        exitY = new int[2];
        exitIndex = new int[2];
        // Each level opens its pack with switchPack, loads the map, which clears sprites and adds
        // the player, places the camera with panCamera, and then spawns sprites as
        // spawnSprite(type, animation, column, row). Spawns must follow loadLevelMap or they would
        // be cleared. Boss levels 1 and 4 set both exits to -1.
        switch (level) {
            case 0:
                switchPack("/0.pak");
                beginLoading("第一个场景");
                loadStep = 4;
                refresh();
                loadLevelMap("/0.map", "/d1.png");
                panCamera(18, 22);
                player.setAnim(3);
                loadStep = 5;
                refresh();
                spawnSprite(8, 1, 17, 21);
                spawnSprite(14, 1, 13, 22);
                spawnSprite(7, 1, 10, 19);
                spawnSprite(8, 1, 4, 14);
                spawnSprite(14, 1, 15, 14);
                spawnSprite(9, 1, 5, 10);
                spawnSprite(8, 1, 10, 9);
                spawnSprite(14, 1, 16, 10);
                spawnSprite(7, 1, 18, 3);
                spawnSprite(8, 1, 11, 1);
                spawnSprite(14, 1, 2, 4);
                spawnSprite(2, 2, 16, 22);
                spawnSprite(2, 2, 12, 22);
                spawnSprite(2, 2, 9, 21);
                loadStep = 6;
                refresh();
                spawnSprite(2, 2, 9, 17);
                spawnSprite(2, 2, 4, 12);
                spawnSprite(2, 2, 5, 9);
                loadStep = 7;
                refresh();
                spawnSprite(2, 2, 9, 8);
                spawnSprite(2, 2, 16, 9);
                spawnSprite(2, 2, 15, 13);
                spawnSprite(2, 2, 17, 6);
                spawnSprite(2, 2, 13, 2);
                loadStep = 8;
                refresh();
                spawnSprite(2, 2, 8, 1);
                spawnSprite(2, 2, 4, 3);
                loadStep = 9;
                refresh();
                spawnSprite(2, 2, 1, 1);
                spawnSprite(2, 2, 3, 5);
                exitX[0] = 2;
                exitY[0] = 0;
                exitX[1] = 3;
                exitY[1] = 0;
                break;
            case 1:
                switchPack("/0.pak");
                loadStep = 4;
                refresh();
                beginLoading("第二个场景");
                loadStep = 7;
                refresh();
                loadLevelMap("/boss1.map", "/d1.png");
                loadStep = 8;
                refresh();
                panCamera(2, 5);
                player.setAnim(1);
                spawnSprite(14, 1, 1, 4);
                spawnSprite(9, 1, 3, 4);
                spawnSprite(4, 2, 0, 2);
                loadStep = 9;
                refresh();
                exitX[0] = -1;
                exitY[0] = -1;
                exitX[1] = -1;
                exitY[1] = -1;
                break;
            case 2:
                switchPack("/1.pak");
                beginLoading("第三个场景");
                loadStep = 4;
                refresh();
                loadLevelMap("/1.map", "/d2.png");
                loadStep = 5;
                refresh();
                panCamera(7, 23);
                player.setAnim(1);
                spawnSprite(7, 1, 4, 22);
                spawnSprite(6, 1, 6, 16);
                spawnSprite(14, 1, 9, 14);
                spawnSprite(8, 1, 10, 15);
                spawnSprite(6, 1, 15, 15);
                spawnSprite(7, 1, 13, 19);
                spawnSprite(8, 1, 16, 8);
                spawnSprite(14, 1, 4, 5);
                spawnSprite(1, 2, 5, 18);
                spawnSprite(1, 2, 6, 14);
                loadStep = 6;
                refresh();
                spawnSprite(1, 2, 9, 13);
                spawnSprite(1, 2, 10, 17);
                loadStep = 7;
                refresh();
                spawnSprite(1, 2, 14, 20);
                spawnSprite(1, 2, 16, 15);
                loadStep = 8;
                refresh();
                spawnSprite(1, 2, 13, 10);
                spawnSprite(1, 2, 16, 9);
                spawnSprite(1, 2, 10, 6);
                spawnSprite(7, 1, 7, 20);
                spawnSprite(8, 1, 7, 18);
                spawnSprite(6, 1, 7, 13);
                spawnSprite(6, 1, 17, 10);
                loadStep = 9;
                refresh();
                spawnSprite(1, 2, 2, 3);
                spawnSprite(1, 2, 3, 5);
                exitX[0] = 0;
                exitY[0] = 2;
                exitX[1] = 0;
                exitY[1] = 3;
                break;
            case 3:
                switchPack("/2.pak");
                beginLoading("第四个场景");
                loadStep = 4;
                refresh();
                loadLevelMap("/2.map", "/d0.png");
                panCamera(21, 26);
                player.setAnim(3);
                loadStep = 5;
                refresh();
                spawnSprite(7, 1, 22, 25);
                spawnSprite(8, 1, 17, 23);
                spawnSprite(9, 1, 9, 25);
                spawnSprite(14, 1, 2, 20);
                spawnSprite(6, 1, 8, 14);
                spawnSprite(8, 1, 8, 9);
                spawnSprite(7, 1, 7, 1);
                spawnSprite(6, 1, 16, 2);
                spawnSprite(9, 1, 15, 3);
                spawnSprite(8, 1, 22, 9);
                spawnSprite(3, 2, 20, 24);
                spawnSprite(3, 2, 14, 24);
                spawnSprite(3, 2, 11, 25);
                spawnSprite(3, 2, 9, 26);
                spawnSprite(3, 2, 4, 26);
                loadStep = 6;
                refresh();
                spawnSprite(3, 2, 3, 24);
                spawnSprite(3, 2, 3, 22);
                spawnSprite(3, 2, 3, 19);
                spawnSprite(3, 2, 6, 16);
                loadStep = 7;
                refresh();
                spawnSprite(3, 2, 10, 15);
                spawnSprite(3, 2, 12, 13);
                spawnSprite(3, 2, 4, 8);
                loadStep = 8;
                refresh();
                spawnSprite(3, 2, 9, 10);
                spawnSprite(3, 2, 5, 8);
                spawnSprite(3, 2, 4, 5);
                spawnSprite(3, 2, 6, 2);
                loadStep = 9;
                refresh();
                spawnSprite(3, 2, 10, 2);
                spawnSprite(3, 2, 14, 1);
                spawnSprite(3, 2, 15, 6);
                spawnSprite(3, 2, 19, 4);
                spawnSprite(3, 2, 20, 9);
                spawnSprite(3, 2, 21, 13);
                exitX[0] = 21;
                exitY[0] = 15;
                exitX[1] = 22;
                exitY[1] = 15;
                break;
            case 4:
                switchPack("/2.pak");
                loadStep = 4;
                refresh();
                beginLoading("第五个场景");
                loadStep = 7;
                refresh();
                loadLevelMap("/boss2.map", "/d0.png");
                loadStep = 8;
                refresh();
                panCamera(2, 5);
                player.setAnim(1);
                spawnSprite(5, 1, 0, 2);
                spawnSprite(14, 1, 1, 5);
                spawnSprite(8, 1, 1, 6);
                spawnSprite(14, 1, 5, 7);
                loadStep = 9;
                refresh();
                exitX[0] = -1;
                exitY[0] = -1;
                exitX[1] = -1;
                exitY[1] = -1;
                break;
            default:
                break;
        }
        for (int i = 0; i < exitX.length; i++) {
            // Exit tiles become flat indices; with exitX and exitY both -1 the result is
            // negative, which movePlayer skips, e.g. -1 * mapCols + -1.
            exitIndex[i] = exitY[i] * mapCols + exitX[i];
        }
        // showText(1) selects state 14, which shows the task text for 20 ticks before
        // finishLoading starts play.
        showText(1);
        loadingImages = null;
        // The icon array matches iconPaths. The first icon loads while coPack is still open,
        // because loadWeaponIcon's fallback reads from coPack.
        weaponIcons = new Image[iconPaths.length];
        loadWeaponIcon(0);
        // Both packs are closed and nulled after loading. Later resource loads need a pack
        // reopened, which resetGame does.
        resourcePack.unload();
        coPack.unload();
        resourcePack = null;
        coPack = null;
        System.gc();
        loadStep = 10;
        refresh();
    }

    public void showText(int mode) {
        frameTick = 0;
        // Wraps the level's task text to 100 pixels. The box is the widest line plus 8 wide and
        // lines × fontHeight + 10 tall. For example, 3 lines at fontHeight 20 give a height of 70.
        textLines = wrapText(taskTexts[level], 100);
        textWidth = font.stringWidth(textLines[0]);
        for (int i = 0; i < textLines.length; i++) {
            if (font.stringWidth(textLines[i]) > textWidth) {
                textWidth = font.stringWidth(textLines[i]);
            }
        }
        textWidth += 8;
        textHeight = textLines.length * fontHeight + 10;
        // Mode 0 opens the overlay that stays until the right soft key (state 12). Any other mode
        // gives the timed text before play (state 14).
        if (mode == 0) {
            state = 12;
        } else {
            state = 14;
        }
    }

    public static void clearSprites() {
        // A new vector and new cache arrays replace the old ones. Nulling them before gc lets the
        // old images be freed first, and the emptied cache makes loadImageSet read again from the
        // newly opened pack.
        sprites.removeAllElements();
        sprites = new Vector();
        imageKeys = null;
        imageCache = null;
        System.gc();
        imageKeys = new String[imageCapacity];
        imageCache = new Image[imageCapacity][1];
        imageCount = 0;
    }

    // frames are named like "xxx0.png"; the last five characters are replaced by the frame number
    public static Image[] loadImageSet(ResourcePack res, String filename,
            int maxIndex) {
        // Linear search by exact filename. A hit returns the stored array whatever maxIndex is, so
        // a name must always be loaded with the same frame count.
        int cacheIdx = -1;
        for (int i = 0; i < imageCount; i++) {
            if (filename.compareTo(imageKeys[i]) == 0) {
                cacheIdx = i;
                break;
            }
        }
        // On a miss, frames 0 to maxIndex load under the name with its last five characters
        // replaced. For example, "/enemy0.png" with maxIndex 2 loads "/enemy0.png", "/enemy1.png"
        // and "/enemy2.png". More than 15 distinct names would overrun the arrays.
        if (cacheIdx == -1) {
            imageKeys[imageCount] = filename;
            imageCache[imageCount] = new Image[maxIndex + 1];
            for (int i = 0; i <= maxIndex; i++) {
                imageCache[imageCount][i] = res.loadImage(filename.substring(0, filename.length() - 5) + i + ".png");
            }
            imageCount++;
            return imageCache[imageCount - 1];
        }
        return imageCache[cacheIdx];
    }

    /**
     * Same lookup as loadImageSet, but into the 20-entry cache that survives map loads and is
     * emptied only by clearCache.
     */
    public static Image[] loadCachedImageSet(ResourcePack res,
            String filename, int maxIndex) {
        int cacheIdx = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (filename.compareTo(cacheKeys[i]) == 0) {
                cacheIdx = i;
                break;
            }
        }
        if (cacheIdx == -1) {
            cacheKeys[cacheCount] = filename;
            cacheImages[cacheCount] = new Image[maxIndex + 1];
            for (int i = 0; i <= maxIndex; i++) {
                cacheImages[cacheCount][i] = res.loadImage(filename.substring(0, filename.length() - 5) + i + ".png");
            }
            cacheCount++;
            return cacheImages[cacheCount - 1];
        }
        return cacheImages[cacheIdx];
    }

    public static void clearCache() {
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheCapacity];
        cacheImages = new Image[cacheCapacity][];
        cacheCount = 0;
    }

    public void switchPack(String path) {
        // State 8 comes first so paint shows the loading bar and not the map while tiles and
        // sprites are gone. Old tiles, sprites and the pack are released, then gc runs before the
        // new pack opens, which keeps peak memory lower.
        state = 8;
        mapPath = path;
        clearTiles();
        clearSprites();
        resourcePack.unload();
        resourcePack = null;
        System.gc();
        resourcePack = new ResourcePack(path);
    }

    /**
     * First visible column. For example, an offset of -50 with 16-pixel tiles gives column 3.
     */
    public final int mapTileX() {
        return -mapOffsetX / tileWidth;
    }

    public final int mapTileY() {
        return -mapOffsetY / tileHeight;
    }

    /**
     * Columns to draw from mapTileX. The extra column covers a partial tile at the right, except
     * when the map ends exactly at the screen edge.
     */
    public final int endColumn() {
        if (mapCols * tileWidth + mapOffsetX == screenWidth) {
            return visibleCols;
        }
        return visibleCols + 1;
    }

    public final int endRow() {
        if (mapRows * tileHeight + mapOffsetY == screenHeight) {
            return visibleRows;
        }
        return visibleRows + 1;
    }

    public boolean loadLevelMap(String mapPath, String bgPath) {
        // Resets the view and the sprite list, restarts sprite ids, and puts the player back as
        // the first sprite before the map is read.
        mapOffsetY = 0;
        mapOffsetX = 0;
        mapLoaded = true;
        clearSprites();
        System.gc();
        spriteIdCounter = 0;
        sprites.addElement(player);
        player.reset();
        byteIndex = 0;
        // The data starts with four signed bytes: columns, rows, tile width, tile height. They are
        // followed by a terrain byte and an obstacle byte for each cell, row by row.
        byte[] data = resourcePack.loadDecompressed(mapPath);
        mapCols = data[byteIndex++];
        mapRows = data[byteIndex++];
        tileWidth = data[byteIndex++];
        tileHeight = data[byteIndex++];
        terrain = new byte[mapCols][mapRows];
        obstacles = new byte[mapCols][mapRows];
        terrainAbs = new byte[mapCols][mapRows];
        obstaclesAbs = new byte[mapCols][mapRows];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                terrain[col][row] = data[byteIndex++];
                obstacles[col][row] = data[byteIndex++];
                terrainAbs[col][row] = (byte) Math.abs(terrain[col][row]);
                obstaclesAbs[col][row] = (byte) Math.abs(obstacles[col][row]);
            }
        }
        this.bgPath = bgPath;
        // Normally screen / tile + 1 columns. For example, 240 / 16 gives 16. If a tile is wider
        // than the screen the result is 0.
        if (screenWidth / tileWidth == 0) {
            visibleCols = screenWidth / tileWidth;
        } else {
            visibleCols = screenWidth / tileWidth + 1;
        }
        if (screenHeight / tileHeight == 0) {
            visibleRows = screenHeight / tileHeight;
        } else {
            visibleRows = screenHeight / tileHeight + 1;
        }
        // Tile images come last because loadTileImages closes and reopens resourcePack using
        // mapPath. It always returns true.
        loadTileImages(bgPath);
        return true;
    }

    public void clearTiles() {
        tileImages = null;
        System.gc();
    }

    // tiles are spread over several packs; the current pack is reopened afterwards
    public void loadTileImages(String tilePrefix) {
        clearTiles();
        // Tile counts per level. level must be from 0 to 4 to index this array.
        int[] tileCounts = { 96, 16, 78, 108, 9 };
        resourcePack.unload();
        int tileCacheStart = 0;
        int batchSize = 30;
        tileImages = new Image[tileCounts[level]];
        // Level 1 reads the first four tiles of each six-wide row from "/M0.pak": i from 0 to 3
        // gives numbers 1 to 4, and i = 4 gives 7. Names are the first three characters of the
        // background path plus "_" and the number, so "/d1.png" gives "/d1_7.png".
        if (level == 1) {
            resourcePack = new ResourcePack("/M0.pak");
            for (int i = 0; i < tileCounts[level]; i++) {
                tileImages[i] = resourcePack.loadImage(tilePrefix.substring(0, 3) + "_" + ((i / 4) * 6 + i % 4 + 1) + ".png");
            }
            resourcePack.unload();
        } else if (level == 4) {
            resourcePack = new ResourcePack("/M6.pak");
            for (int i = 0; i < tileCounts[level]; i++) {
                tileImages[i] = resourcePack.loadImage(tilePrefix.substring(0, 3) + "_" + (6 + (i / 3) * 6 + i % 3 + 1) + ".png");
            }
            resourcePack.unload();
        } else {
            // Other levels read from three packs: tiles 1 to 30 from the first, 31 to 60 from the
            // second and the rest from the third. Level 0 has 96 tiles, so the third pack gives
            // 36.
            for (int i = 0; i < 3; i++) {
                if (level == 0) {
                    resourcePack = new ResourcePack("/M" + i + ".pak");
                } else if (level == 2) {
                    resourcePack = new ResourcePack("/M" + (3 + i) + ".pak");
                } else if (level == 3) {
                    resourcePack = new ResourcePack("/M" + (6 + i) + ".pak");
                }
                switch (i) {
                    case 0:
                        tileCacheStart = 0;
                        batchSize = 30;
                        break;
                    case 1:
                        tileCacheStart = 30;
                        batchSize = 30;
                        break;
                    case 2:
                        tileCacheStart = 60;
                        batchSize = tileImages.length - 60;
                        break;
                    default:
                        break;
                }
                for (int j = tileCacheStart; j < tileCacheStart + batchSize; j++) {
                    tileImages[j] = resourcePack.loadImage(tilePrefix.substring(0, 3) + "_" + (j + 1) + ".png");
                }
                resourcePack.unload();
            }
        }
        // Reopens the level's own pack so later sprite and image loads find it.
        resourcePack = new ResourcePack(mapPath);
        System.gc();
    }

    /**
     * Folds digit keys onto the direction and fire codes: 5 becomes -5, 6 becomes -4, 4 becomes
     * -3, 8 becomes -2 and 2 becomes -1. -6 also becomes -5, so the left soft key selects in
     * menus. -7 passes through, and anything else becomes -100.
     */
    public static int normalizeKey(int keyCode) {
        int actualCode;
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                actualCode = -5;
                break;
            case -4:
            case 54:
                actualCode = -4;
                break;
            case -3:
            case 52:
                actualCode = -3;
                break;
            case -2:
            case 56:
                actualCode = -2;
                break;
            case -1:
            case 50:
                actualCode = -1;
                break;
            case -7:
                actualCode = -7;
                break;
            default:
                actualCode = -100;
                break;
        }
        return actualCode;
    }

    /**
     * Runs on the UI thread and only records the mapped code. The game thread acts on it in
     * processInput.
     */
    public void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        keyPending = true;
        lastKeyHeld = true;
        lastKeyCode = mapKey(keyCode);
    }

    public void processInput() {
        if (keyPending) {
            switch (state) {
                case 2:
                    // The intro takes a key only after tick 21, once the start prompt has shown.
                    // It then loads the two menu arrows from the main pack.
                    if (frameTick > 21) {
                        menuIcons = new Image[2];
                        for (int i = 0; i < 2; i++) {
                            menuIcons[i] = resourcePack.loadImage("/m" + i + ".png");
                        }
                        menuIndex = 0;
                        state = 4;
                    }
                    break;
                case 3:
                    // The text page closes on the right soft key or select.
                    if (lastKeyCode == -7 || normalizeKey(lastKeyCode) == -5) {
                        textLines = null;
                        state = 4;
                        textScroll = 0;
                    }
                    repaint();
                    break;
                case 4:
                    // Right soft returns to the intro without restarting its timeline. Left and
                    // right step through the menu and wrap at both ends.
                    switch (normalizeKey(lastKeyCode)) {
                        case -7:
                            menuIcons = null;
                            System.gc();
                            state = 2;
                            break;
                        case -5:
                            // Version 3 indices: 0 starts the game, 1 and 2 open help pages 0 and
                            // 1, 3 exits. Otherwise 0 starts, 1 toggles sound, 2 and 3 open pages
                            // 0 and 1, and 4 exits.
                            if (gameVersion == 3) {
                                switch (menuIndex) {
                                    case 0:
                                        menuIcons = null;
                                        // Intro images and layers are dropped before loadLevel,
                                        // which leaves them for gc while level resources load.
                                        frameImages = null;
                                        layers = null;
                                        System.gc();
                                        loadLevel();
                                        break;
                                    case 1:
                                    case 2:
                                        textLines = wrapText(helpText[menuIndex - 1], screenWidth - 20);
                                        state = 3;
                                        break;
                                    case 3:
                                        iApp.exit();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (menuIndex) {
                                case 0:
                                    menuIcons = null;
                                    frameImages = null;
                                    layers = null;
                                    System.gc();
                                    loadLevel();
                                    break;
                                case 1:
                                    toggleSound();
                                    break;
                                case 2:
                                case 3:
                                    textLines = wrapText(helpText[menuIndex - 2], screenWidth - 20);
                                    state = 3;
                                    textScroll = 0;
                                    break;
                                case 4:
                                    iApp.exit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                            menuIndex += 1;
                            if (menuIndex > mainMenu.length - 1) {
                                menuIndex = 0;
                            }
                            break;
                        case -3:
                            menuIndex -= 1;
                            if (menuIndex < 0) {
                                menuIndex = mainMenu.length - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    // Play state checks raw codes, not normalizeKey, so digit keys are listed next
                    // to the direction codes. Keys 1, 3, 7 and 9 set two flags for diagonals.
                    switch (lastKeyCode) {
                        case -7:
                            showText(0);
                            break;
                        case -6:
                            // The pause box is sized like the text boxes: widest item plus 8 wide
                            // and items × fontHeight + 10 tall.
                            textWidth = font.stringWidth(pauseMenu[0]);
                            for (int i = 0; i < pauseMenu.length; i++) {
                                if (font.stringWidth(pauseMenu[i]) > textWidth) {
                                    textWidth = font.stringWidth(pauseMenu[i]);
                                }
                            }
                            textWidth += 8;
                            textHeight = (fontHeight * pauseMenu.length + 10);
                            menuIndex = 0;
                            state = 11;
                            break;
                        case -5:
                        case 53:
                            // Fire toggles continuous shooting. run then fires every fourth tick.
                            autoFire = !autoFire;
                            break;
                        case -4:
                        case 54:
                            rightPressed = true;
                            break;
                        case -3:
                        case 52:
                            leftPressed = true;
                            break;
                        case -2:
                        case 56:
                            downPressed = true;
                            break;
                        case -1:
                        case 50:
                            upPressed = true;
                            break;
                        case 49:
                            upPressed = true;
                            leftPressed = true;
                            break;
                        case 51:
                            upPressed = true;
                            rightPressed = true;
                            break;
                        case 55:
                            downPressed = true;
                            leftPressed = true;
                            break;
                        case 57:
                            downPressed = true;
                            rightPressed = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    // Pause menu: up and down wrap, and right soft resumes. Quitting calls
                    // resetGame, which releases the level, then returns to the intro.
                    switch (normalizeKey(lastKeyCode)) {
                        case -7:
                            menuIndex = 0;
                            state = 6;
                            break;
                        case -5:
                            // Version 3 pause indices are 0 to resume and 1 to quit. Otherwise
                            // they are 0 to resume, 1 for sound and 2 to quit.
                            if (gameVersion == 3) {
                                switch (menuIndex) {
                                    case 0:
                                        menuIndex = 0;
                                        state = 6;
                                        break;
                                    case 1:
                                        resetGame();
                                        initIntro();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (menuIndex) {
                                case 0:
                                    menuIndex = 0;
                                    state = 6;
                                    break;
                                case 1:
                                    toggleSound();
                                    break;
                                case 2:
                                    resetGame();
                                    initIntro();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                            menuIndex += 1;
                            if (menuIndex > pauseMenu.length - 1) {
                                menuIndex = 0;
                            }
                            break;
                        case -1:
                            menuIndex -= 1;
                            if (menuIndex < 0) {
                                menuIndex = pauseMenu.length - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    // The task overlay closes only on the right soft key.
                    if (lastKeyCode == -7) {
                        textLines = null;
                        state = 6;
                    }
                    break;
                default:
                    break;
            }
            keyPending = false;
            // A key let go before this tick still acts once, but holds no movement.
            if (!lastKeyHeld) {
                keyReleased(lastKeyCode);
            }
        }
    }

    /**
     * Clears every flag whatever key was released, so letting go of any key stops all movement
     * even if another key is still down.
     */
    protected void keyReleased(int keyCode) {
        keyHeldA = false;
        keyHeldN = false;
        lastKeyHeld = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
    }

    public void refresh() {
        repaint();
        // serviceRepaints blocks until paint has run. Loading code on the game thread uses this so
        // each progress step is drawn before the next piece of work.
        serviceRepaints();
    }

    public void updatePlayerInput() {
        // Diagonals are checked first and only set animation states 5 to 8. Single directions call
        // movePlayer with 2 for up, 1 for down, 4 for left and 3 for right, the codes scrollMap
        // uses. With no key down the player's position is reset.
        if (upPressed && leftPressed) {
            player.animState = 5;
        } else if (upPressed && rightPressed) {
            player.animState = 6;
        } else if (downPressed && leftPressed) {
            player.animState = 7;
        } else if (downPressed && rightPressed) {
            player.animState = 8;
        } else if (upPressed) {
            movePlayer(2);
        } else if (downPressed) {
            movePlayer(1);
        } else if (leftPressed) {
            movePlayer(4);
        } else if (rightPressed) {
            movePlayer(3);
        } else if (leftPressed) {
            movePlayer(4);
        } else {
            player.resetPosition();
        }
    }

    public boolean updateEnemy(Sprite sp) {
        if (!sp.dead) {
            if (sp.typeId < 6) {
                // Bosses move whenever canMove allows it, or when blockerId is 0.
                if (sp.typeId == 4 || sp.typeId == 5) {
                    if (canMove(sp)) {
                        advance(sp);
                    } else if (blockerId == 0) {
                        advance(sp);
                    }
                    // The boss takes state 1 when within two tile heights of the player vertically
                    // or below the last row, and state 2 when above the first tile row.
                    if (Math
                            .abs(player.posY - sp.posY) < 2 * tileHeight
                            || sp.posY > (mapRows - 1) * tileHeight) {
                        sp.animState = 1;
                    } else if (sp.posY < tileHeight) {
                        sp.animState = 2;
                    }
                    // bosses fire more often as their health drops
                    int weakness = 1;
                    // At hp 0 weakness stays 1, which avoids dividing by zero.
                    if (sp.hp > 0) {
                        // maxHp / hp grows as health drops, and "% 10" keeps it in 0..9, so the
                        // divisor 11 - weakness stays between 2 and 11; for example maxHp 300 and hp 60
                        // give weakness 5 and a 1 in 6 chance per call.
                        weakness = sp.maxHp / sp.hp % 10;
                    }
                    if (Math.abs(random.nextInt()) % (11 - weakness) == 0) {
                        fireFromSprite(sp);
                    }
                } else {
                    // Distances to the player in whole tiles. An enemy faces the player
                    // horizontally when it is within attackRange columns but not in the same
                    // column. Otherwise it faces the player vertically under the same rule, unless
                    // its maxSpeed is 3 or 4.
                    int deltaX = Math.abs(sp.posX - player.posX) / tileWidth;
                    int deltaY = Math.abs(sp.posY - player.posY) / tileHeight;
                    if (deltaX <= sp.attackRange && deltaX > 0) {
                        if (sp.posX > player.posX) {
                            sp.setAnim(3);
                        } else if (sp.posX < player.posX) {
                            sp.setAnim(4);
                        }
                    } else if (sp.maxSpeed != 3 && sp.maxSpeed != 4
                            && deltaY <= sp.attackRange && deltaY > 0) {
                        if (sp.posY > player.posY) {
                            sp.setAnim(1);
                        } else if (sp.posY < player.posY) {
                            sp.setAnim(2);
                        }
                    }
                    // An enemy stopped by the map edge or a sprite turns to a random direction and
                    // moves if the new way is clear. An enemy stopped by a tile stays put this
                    // turn.
                    if (!canMove(sp)) {
                        if (!blocked) {
                            randomTurn(sp, 1);
                            if (canMove(sp)) {
                                advance(sp);
                            }
                        }
                    } else {
                        advance(sp);
                    }
                    // nextInt() % 5 is 0 for about one value in five, whatever the sign, so
                    // enemies fire about one call in five.
                    if (random.nextInt() % 5 == 0) {
                        fireFromSprite(sp);
                    }
                }
            }
        }
        return false;
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        // The branches below match the states set elsewhere. Every branch ends by setting
        // frameReady so run can go on.
        switch (state) {
            case 1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    g.drawImage(logoImage, (screenWidth / 2), (screenHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 2:
                g.setColor(0x00253b);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawIntro(g);
                if (frameTick > 20) {
                    g.setColor(0xffff00);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The prompt blinks, on for three ticks and off for three.
                    if (frameTick / 3 % 2 == 0) {
                        g.drawString("按任意键开始", (screenWidth - font.stringWidth("按任意键开始")) / 2, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawTextLines(g, textLines, 0, 0, screenWidth, screenHeight);
                break;
            case 4: {
                g.setColor(0x00253b);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawIntro(g);
                String label = mainMenu[menuIndex];
                if (gameVersion != 3 && menuIndex == 1) {
                    label = label + soundStates[soundOn];
                }
                // Centres the group of left arrow, label and right arrow, then moves it 14 pixels
                // left. Each arrow jiggles a pixel on alternating ticks in opposite phase.
                int iconX = (screenWidth - font.stringWidth(label) - menuIcons[0].getWidth()) / 2 - 14;
                int textY = screenHeight - 20;
                drawImageClipped(g,
                        menuIcons[0], iconX + frameTick % 2, textY);
                drawImageClipped(g,
                        menuIcons[1], iconX + font.stringWidth(label) + 20 + (frameTick + 1) % 2,
                        textY);
                int labelY = textY - 5;
                g.setClip(0, 0, screenWidth, screenHeight);
                drawOutlinedText(g, label, iconX + 16, labelY, 0xff0000, 0xffff00);
                break;
            }
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
                // A zero tileWidth means no map has loaded yet, and the tile maths would divide by
                // it.
                if (tileWidth != 0 && state != 8) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int startCol = mapTileX();
                    int startRow = mapTileY();
                    int endCol = mapTileX() + endColumn();
                    int endRow = mapTileY() + endRow();
                    // Only the visible tiles are drawn, each clipped to its cell, with terrain
                    // first and then the obstacle layer. Tile numbers are 1-based and 0 means
                    // empty.
                    for (int col = startCol; col < endCol; col++) {
                        if (col >= 0 && col < mapCols) {
                            for (int row = startRow; row < endRow; row++) {
                                if (row >= 0 && row < mapRows) {
                                    int drawX = col * tileWidth + mapOffsetX;
                                    int drawY = row * tileHeight + mapOffsetY;
                                    g.setClip(drawX, drawY, tileWidth, tileHeight);
                                    byte bgTile = terrainAbs[col][row];
                                    if (bgTile != 0) {
                                        g.drawImage(tileImages[bgTile - 1], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                    }
                                    byte fgTile = obstaclesAbs[col][row];
                                    if (fgTile != 0) {
                                        g.drawImage(tileImages[fgTile - 1], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // On boss levels 1 and 4 the tiles are painted over with black before the
                    // sprites are drawn.
                    if (level == 1 || level == 4) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // draw sprites sorted by their bottom edge
                    int[] tempYs = new int[sprites.size()];
                    int[] tempOrder = new int[sprites.size()];
                    int visibleCount = 0;
                    // Every sprite is listed with its bottom edge. The selection sort below orders
                    // them by it in ascending order, so sprites lower on screen are drawn last and
                    // overlap those above. For example, bottoms 80, 40 and 60 draw in the order
                    // 40, 60, 80.
                    for (int i = 0; i < tempYs.length; i++) {
                        Sprite entity = (Sprite) sprites.elementAt(i);
                        tempYs[visibleCount] = entity.posY + entity.frameHeight;
                        tempOrder[visibleCount] = i;
                        visibleCount++;
                    }
                    for (int i = 0; i < visibleCount - 1; i++) {
                        int minDepth = tempYs[i];
                        int minIndex = tempOrder[i];
                        int swapTarget = i;
                        for (int j = i + 1; j < visibleCount; j++) {
                            if (tempYs[j] < minDepth) {
                                minDepth = tempYs[j];
                                minIndex = tempOrder[j];
                                swapTarget = j;
                            }
                        }
                        tempYs[swapTarget] = tempYs[i];
                        tempYs[i] = minDepth;
                        tempOrder[swapTarget] = tempOrder[i];
                        tempOrder[i] = minIndex;
                    }
                    for (int i = 0; i < visibleCount; i++) {
                        Sprite entity = (Sprite) sprites.elementAt(tempOrder[i]);
                        if (isOnScreen(entity)) {
                            entity.paint(g, mapOffsetX, mapOffsetY);
                        }
                    }
                }
                // Effects are drawn after the sprites, so shots and explosions appear on top.
                for (int i = 0; i < effects.size(); i++) {
                    ((Effect) effects.elementAt(i)).paint(g, mapOffsetX, mapOffsetY);
                }

                drawHud(g);

                if (state == 11) {
                    drawMenu(g, (screenWidth - textWidth) / 2, (screenHeight - textHeight) / 2);
                } else if (state == 13) {
                    // The failure notice shows for 50 ticks, then the game resets and returns to
                    // the intro.
                    if (frameTick < 50) {
                        drawFailText(g, 40, screenHeight / 2 - 17);
                    } else {
                        resetGame();
                        initIntro();
                    }
                } else if (state == 12) {
                    drawTextLines(g, textLines, (screenWidth - textWidth) / 2, (screenHeight - textHeight) / 2, textWidth, textHeight);
                } else if (state == 14) {
                    if (frameTick < 20) {
                        drawTextLines(g, textLines, (screenWidth - textWidth) / 2, (screenHeight - textHeight) / 2, textWidth, textHeight);
                    } else {
                        textLines = null;
                        finishLoading();
                    }
                } else if (state == 7) {
                    // After 20 ticks the next level loads. Past the last level the game returns to
                    // the intro with level kept at the last index, 4.
                    if (frameTick < 20) {
                        drawTextLines(g, textLines, (screenWidth - textWidth) / 2, (screenHeight - textHeight) / 2, textWidth, textHeight);
                    } else {
                        textLines = null;
                        level += 1;
                        if (level >= taskTexts.length) {
                            level = taskTexts.length;
                        }
                        resetGame();
                        if (level <= taskTexts.length - 1) {
                            loadLevel();
                        } else {
                            initIntro();
                            level = taskTexts.length - 1;
                        }
                    }
                }
                break;
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Draws the empty bar, then the full bar clipped to 13 × loadStep pixels. For
                // example, step 5 shows 65 pixels.
                g.setClip(50, screenHeight - 50, loadingImages[0].getWidth(), loadingImages[0].getHeight());
                g.drawImage(loadingImages[0], 50, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                g.setClip(50, screenHeight - 50, 13 * loadStep, loadingImages[0].getHeight());
                g.drawImage(loadingImages[1], 50, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
                g.setClip(90, screenHeight - 100, 100, 30);
                g.setColor(0x00ff00);
                g.drawString("加载中...", 90, screenHeight - 100, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        frameReady = 1;
    }

    public void drawHud(Graphics g) {
        drawImageClipped(g, roleImage, 4, 2);
        drawImageClipped(g, hpImage, 25, 8);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // The health bar is 64 pixels from x = 29, and a black block covers the lost part. For
        // example, hp 30 of 120 leaves 16 pixels, so black starts at 45 and is 48 wide.
        g.fillRect(29 + player.hp * 64 / player.maxHp, 10, 64 - player.hp * 64 / player.maxHp, 4);
        if (weaponIcons[player.weapon] == null) {
            loadWeaponIcon(player.weapon);
        }
        if (weaponIcons[player.weapon] != null) {
            int cropX = screenWidth - 23 - 4;
            int cropY = screenHeight - 23 - 5;
            g.setClip(cropX, cropY, 23, 23);
            // The icon image is a vertical strip of 23-pixel frames. Shifting it up by 23 ×
            // ((frameTick / 2 + 1) % 4) shows one of four frames through the clip, each for two
            // ticks.
            g.drawImage(weaponIcons[player.weapon], cropX, cropY - 23 * ((frameTick / 2 + 1) % 4), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public void loadWeaponIcon(int weaponType) {
        // Looks for the weapon's path in the per-level cache and takes its first image. On a miss
        // the fallback reads slot 0 from coPack, so it needs that pack open.
        int cacheIdx = -1;
        for (int i = 0; i < imageCount; i++) {
            if (iconPaths[weaponType].compareTo(imageKeys[i]) == 0) {
                cacheIdx = i;
                break;
            }
        }
        if (cacheIdx != -1) {
            weaponIcons[weaponType] = imageCache[cacheIdx][0];
        } else {
            weaponIcons[0] = coPack.loadImage("/fst0.png");
        }
    }

    public void drawFailText(Graphics g, int x, int y) {
        drawTiledFrame(g, listImage, x, y, textWidth, textHeight);
        g.setClip(x, y, textWidth, textHeight);
        g.setColor(0x0000ff);
        g.drawString("任务失败", x + 4, y + 5, Graphics.TOP | Graphics.LEFT);
    }

    public void drawMenu(Graphics g, int x, int y) {
        // Draws the framed box, then the pause items. The selected item is outlined, and item 1
        // gets the sound state except in version 3.
        drawTiledFrame(g, listImage, x, y, textWidth, textHeight);
        g.setClip(x, y, textWidth, textHeight);
        for (int i = 0; i < pauseMenu.length; i++) {
            g.setColor(0xff0000);
            String label = pauseMenu[i];
            if (gameVersion != 3 && i == 1) {
                label = pauseMenu[i] + soundStates[soundOn];
            }
            if (i == menuIndex) {
                drawOutlinedText(g, label, x + 4, y + 5 + i * fontHeight, 0xff0000, 0xffff00);
            } else {
                g.drawString(label, x + 4, y + 5 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void movePlayer(int direction) {
        player.setDirection(direction);
        // The tile under the centre of the player's shadow box, as a flat index row * mapCols +
        // column, matching how exitIndex is built in loadLevel.
        int anchorCenterIndex = (player.posY + player.hitOffsetY + player.shadowH / 2) / tileHeight * mapCols + (player.posX + player.hitOffsetX + player.shadowW / 2) / tileWidth;
        boolean triggered = false;
        for (int i = 0; i < exitIndex.length; i++) {
            if (exitIndex[i] >= 0 && anchorCenterIndex == exitIndex[i]) {
                triggered = true;
                break;
            }
        }
        // Completion fires only when the player steps onto an exit tile, not on every frame while
        // standing on it.
        if (triggered && lastTile != anchorCenterIndex) {
            showTaskComplete();
        }
        lastTile = anchorCenterIndex;
        // Only straight directions 1 to 4 move, and only when canMove clears the step.
        if (direction <= 4 && canMove(player)) {
            scrollToward(direction);
        }
    }

    public void showTaskComplete() {
        // Sizes the box for the fixed completion text the same way as showText. State 7 later
        // advances the level after 20 ticks.
        frameTick = 0;
        textLines = wrapText("完成任务", 100);
        textWidth = font.stringWidth(textLines[0]);
        for (int i = 0; i < textLines.length; i++) {
            if (font.stringWidth(textLines[i]) > textWidth) {
                textWidth = font.stringWidth(textLines[i]);
            }
        }
        textWidth += 8;
        textHeight = textLines.length * fontHeight + 10;
        state = 7;
    }

    public boolean canMove(Sprite sp) {
        // Resets the outputs that callers read afterwards: blocked, pushing and collideIndex.
        collideIndex = -1;
        blocked = false;
        pushing = false;
        int hitLeft = sp.posX + sp.hitOffsetX;
        int hitTop = sp.posY + sp.hitOffsetY;
        int nextX = sp.posX;
        int nextY = sp.posY;
        // Shifts the hit box and frame position one moveStep in the animation direction: 1 up, 2
        // down, 3 left, 4 right. Other states test the current spot.
        switch (sp.animState) {
            case 1:
                hitTop -= sp.moveStep;
                nextY -= sp.moveStep;
                break;
            case 2:
                hitTop += sp.moveStep;
                nextY += sp.moveStep;
                break;
            case 3:
                hitLeft -= sp.moveStep;
                nextX -= sp.moveStep;
                break;
            case 4:
                hitLeft += sp.moveStep;
                nextX += sp.moveStep;
                break;
            default:
                break;
        }
        // The whole frame must stay inside the map. For example, a 20-pixel-wide sprite on a 10 ×
        // 16-pixel map needs nextX + 20 below 160.
        if (nextX < 0 || nextY < 0
                || nextX + sp.frameWidth >= mapCols * tileWidth
                || nextY + sp.frameHeight >= mapRows * tileHeight) {
            // Only a sprite whose id is 0 records -1 in blockerId when it hits the map edge.
            if (sp.id == 0) {
                blockerId = -1;
            }
            return false;
        }
        collideIndex = 0;
        // Nine points of the shifted shadow box are tested against the tiles: edge midpoints, the
        // four corners and the centre. Any blocked point stops the move with blocked set.
        if (!isWalkable((hitLeft + sp.shadowW / 2) / tileWidth, hitTop / tileHeight)) {
            blocked = true;
            return false;
        }
        collideIndex = 0;
        if (!isWalkable((hitLeft + sp.shadowW / 2) / tileWidth, (hitTop + sp.shadowH)
                / tileHeight)) {
            blocked = true;
            return false;
        }
        collideIndex = 0;
        if (!isWalkable(hitLeft / tileWidth, (hitTop + sp.shadowH / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        collideIndex = 0;
        if (!isWalkable((hitLeft + sp.shadowW) / tileWidth,
                (hitTop + sp.shadowH / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        collideIndex = 0;
        if (!isWalkable(hitLeft / tileWidth, hitTop / tileHeight)) {
            blocked = true;
            return false;
        }
        collideIndex = 0;
        if (!isWalkable((hitLeft + sp.shadowW) / tileWidth, hitTop / tileHeight)) {
            blocked = true;
            return false;
        }
        collideIndex = 0;
        if (!isWalkable((hitLeft + sp.shadowW) / tileWidth, (hitTop + sp.shadowH)
                / tileHeight)) {
            blocked = true;
            return false;
        }
        collideIndex = 0;
        if (!isWalkable(hitLeft / tileWidth, (hitTop + sp.shadowH) / tileHeight)) {
            blocked = true;
            return false;
        }
        collideIndex = 0;
        if (!isWalkable(
                (hitLeft + sp.shadowW / 2) / tileWidth, (hitTop + sp.shadowH / 2)
                        / tileHeight)) {
            blocked = true;
            return false;
        }
        boolean walkable = true;
        // Second pass: the shadow box is tested against the strike areas of on-screen sprites with
        // a different id that are within two tiles on both axes.
        for (int j = 0; j < sprites.size(); j++) {
            Sprite other = (Sprite) sprites.elementAt(j);
            if (isOnScreen(other)) {
                int deltaTileX = Math.abs(other.posX - sp.posX) / tileWidth;
                int deltaTileY = Math.abs(other.posY - sp.posY) / tileHeight;
                if (other.id != sp.id && deltaTileX < 2 && deltaTileY < 2) {
                    if (other.inStrikeArea(hitLeft, hitTop)) {
                        walkable = false;
                    } else if (other.inStrikeArea(hitLeft
                            + sp.shadowW, hitTop)) {
                        walkable = false;
                    } else if (other.inStrikeArea(hitLeft, hitTop
                            + sp.shadowH)) {
                        walkable = false;
                    } else if (other.inStrikeArea(hitLeft
                            + sp.shadowW, hitTop + sp.shadowH)) {
                        walkable = false;
                    } else if (other.inStrikeArea(
                            hitLeft + sp.shadowW / 2, hitTop + sp.shadowH / 2)) {
                        walkable = false;
                    }
                    if (!walkable) {
                        // A non-player sprite with health that runs into index 0, the player, sets
                        // pushing and records its own id.
                        if (sp.maxSpeed != 1 && j == 0 && sp.hp > 0) {
                            pushing = true;
                            blockerId = sp.id;
                        }
                        // maxSpeed 1 marks the player, which records what it ran into.
                        if (sp.maxSpeed == 1) {
                            blockerId = other.id;
                            // types 10-13 are pickups that change the player's weapon
                            switch (other.typeId) {
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                    // The pickup's maxSpeed is copied into player.weapon,
                                    // which then selects the shots in fireFromSprite and the HUD
                                    // icon; the pickup is removed and the move is allowed.
                                    player.weapon = ((Sprite) sprites.elementAt(j)).maxSpeed;
                                    sprites.removeElementAt(j);
                                    return true;
                                default:
                                    break;
                            }
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void randomTurn(Sprite sp, int randomRange) {
        if (sp == null) {
            return;
        }
        byte direction = 0;
        // With randomRange 1 the test always passes. abs(nextInt() % 4) + 1 picks a direction from
        // 1 to 4. A larger range leaves direction 0 more often, which keeps the current heading.
        if (random.nextInt() % randomRange == 0) {
            direction = (byte) (Math.abs(random.nextInt() % 4) + 1);
        }
        switch (direction) {
            case 1:
                sp.setAnim(1);
                break;
            case 2:
                sp.setAnim(2);
                break;
            case 3:
                sp.setAnim(3);
                break;
            case 4:
                sp.setAnim(4);
                break;
            default:
                break;
        }
    }

    public void advance(Sprite sp) {
        if (sp == null) {
            return;
        }
        // The animation frame steps on every call, but the position moves only for visible
        // sprites.
        sp.frameIndex += 1;
        if (sp.visible) {
            switch (sp.animState) {
                case 1:
                    sp.posY -= sp.moveStep;
                    break;
                case 2:
                    sp.posY += sp.moveStep;
                    break;
                case 3:
                    sp.posX -= sp.moveStep;
                    break;
                case 4:
                    sp.posX += sp.moveStep;
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isWalkable(int col, int row) {
        // Cells off the map count as blocked.
        if (col >= 0 && col < mapCols && row >= 0 && row < mapRows
                && terrain[col][row] > 0 && obstacles[col][row] >= 0) {
            return true;
        }
        return false;
    }

    public boolean isOnScreen(Sprite sp) {
        if (sp == null) {
            return false;
        }
        // Bosses always count as on screen. Other sprites count when their frame overlaps the
        // viewport, which starts at the negated map offset and is one screen in size.
        if (sp.typeId != 4 && sp.typeId != 5) {
            if (sp.posX + sp.frameWidth <= Math.abs(mapOffsetX)
                    || sp.posY + sp.frameHeight <= Math.abs(mapOffsetY)
                    || sp.posX >= Math.abs(mapOffsetX) + screenWidth
                    || sp.posY >= Math.abs(mapOffsetY) + screenHeight) {
                return false;
            }
            return true;
        }
        return true;
    }

    public boolean isPlayerBeyond(int direction) {
        // Uses the player's screen position. For example, for direction 3 (right) it returns true
        // once the centre is at or right of the middle, which makes scrollToward scroll the map
        // instead of moving the player.
        int playerCenterX = player.moveX + player.frameWidth / 2;
        int playerCenterY = player.moveY + player.frameHeight / 2;
        int screenHalfW = screenWidth / 2;
        int screenHalfH = screenHeight / 2;
        if (direction == 3) {
            if (playerCenterX < screenHalfW) {
                return false;
            }
            return true;
        } else if (direction == 4) {
            if (playerCenterX > screenHalfW) {
                return false;
            }
            return true;
        } else if (direction == 1) {
            if (playerCenterY < screenHalfH) {
                return false;
            }
            return true;
        } else if (direction == 2) {
            if (playerCenterY > screenHalfH) {
                return false;
            }
            return true;
        }
        return true;
    }

    public boolean scrollMap(int direction, int amount) {
        switch (direction) {
            case 1:
                // Subtracting amount on both sides cancels, so the test is whether mapOffsetY is
                // still above screenHeight - mapRows × tileHeight. For example, a 320-pixel screen
                // and 30 rows of 16 give -160.
                if (mapOffsetY - amount > screenHeight - mapRows * tileHeight
                        - amount) {
                    mapOffsetY -= amount;
                    return true;
                }
                return false;
            case 2:
                // Scrolling back up or left is allowed while the offset is below 0.
                if (mapOffsetY < 0) {
                    mapOffsetY += amount;
                    return true;
                }
                return false;
            case 3:
                if (mapOffsetX - amount > screenWidth - mapCols * tileWidth
                        - amount) {
                    mapOffsetX -= amount;
                    return true;
                }
                return false;
            case 4:
                if (mapOffsetX < 0) {
                    mapOffsetX += amount;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    // scrolls the map while the player is past the screen centre, otherwise moves the player
    private void scrollToward(int direction) {
        // When the map is at its edge and cannot scroll, the player moves on screen instead.
        if (isPlayerBeyond(direction)) {
            if (scrollMap(direction, player.moveStep)) {
                player.step(direction);
            } else {
                player.move(direction, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.move(direction, 0, 0, screenWidth, screenHeight);
        }
    }

    public void panCamera(int colOffset, int rowOffset) {
        // Starts from the map origin and replays right moves, then down moves, in moveStep
        // increments. Each call either scrolls the map or moves the player, so the start cell ends
        // up split between the two. For example, 18 columns of 16 pixels with step 4 take 72
        // calls.
        mapOffsetY = 0;
        mapOffsetX = 0;
        player.reset();
        for (int i = 0; i < colOffset * tileWidth; i += player.moveStep) {
            scrollToward(3);
        }
        for (int i = 0; i < rowOffset * tileHeight; i += player.moveStep) {
            scrollToward(1);
        }
    }

    public void resetGame() {
        // Drops every level resource, both image caches and the player. It then reopens "/m.pak"
        // so the menu and loadLevel can load from it again.
        effects.removeAllElements();
        effects = new Vector();
        bgPath = null;
        tileImages = null;
        roleImage = null;
        hpImage = null;
        bombImages = null;
        weaponIcons = null;
        tileSheet = null;
        player = null;
        clearSprites();
        clearCache();
        obstacles = null;
        terrain = null;
        obstaclesAbs = null;
        terrainAbs = null;
        coPack = null;
        System.gc();
        resourcePack = new ResourcePack("/m.pak");
    }

    public Sprite spawnSprite(int typeId, int animState, int gridX,
            int gridY) {
        // Ids count up from 1 after each map load. The player keeps id 0, which canMove uses to
        // tell sprites apart.
        spriteIdCounter += 1;
        Sprite sprite = new Sprite(typeId, spriteIdCounter);
        sprite.setAnim(animState);
        sprite.posX = gridX * tileWidth;
        sprite.posY = gridY * tileHeight;
        sprites.addElement(sprite);
        return sprite;
    }

    public void beginLoading(String nextScene) {
        // Blocks key input until finishLoading and shows the loading screen.
        loading = true;
        frameTick = 0;
        this.nextScene = nextScene;
        menuReady = false;
        state = 8;
    }

    public void finishLoading() {
        // Enters play and reopens key input.
        state = 6;
        menuReady = true;
        loading = false;
        System.out.println("loadFinish");
    }

    // draws a frame from an image cut into a 3x3 grid of border pieces
    public static void drawTiledFrame(Graphics g, Image img, int x, int y, int w, int h) {
        // The image is a 3 × 3 grid of cells. The box is filled with a base colour first. Top and
        // bottom edge cells repeat across it and side cells repeat down it, and the corners come
        // last so they cover the edge overflow.
        g.setColor(0xbba488);
        g.fillRect(x, y, w, h);
        int cellW = img.getWidth() / 3;
        int cellH = img.getHeight() / 3;
        // Repeats needed across the box. For example, a 24-pixel image has 8-pixel cells, so a
        // width of 100 gives (100 - 16) / 8 + 1 = 11. Each draw offsets the image so the wanted
        // cell lands in the clip.
        for (int i = 0; i < (w - 2 * cellW) / cellW + 1; i++) {
            g.setClip(x + cellW + cellW * i, y, cellW, cellH);
            g.drawImage(img, x + cellW + cellW * i - cellW, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + cellW + cellW * i, y + h - cellH, cellW, cellH);
            g.drawImage(img, x + cellW + cellW * i - cellW, y + h - cellH - 2 * cellH, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < (h - 2 * cellH) / cellH + 1; i++) {
            g.setClip(x, y + cellH + cellH * i, cellW, cellH);
            g.drawImage(img, x, y + cellH + cellH * i - cellH, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + w - cellW, y + cellH + cellH * i, cellW, cellH);
            g.drawImage(img, x + w - cellW - 2 * cellW, y + cellH + cellH * i - cellH, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(x, y, cellW, cellH);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + w - cellW, y, cellW, cellH);
        g.drawImage(img, x + w - cellW - cellW * 2, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + h - cellH, cellW, cellH);
        g.drawImage(img, x, y + h - cellH - 2 * cellH, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + w - cellW, y + h - cellH, cellW, cellH);
        g.drawImage(img, x + w - cellW - 2 * cellW, y + h - cellH - 2 * cellH, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTextLines(Graphics g, String[] lines, int x, int y, int w, int h) {
        drawTiledFrame(g, listImage, x, y, w, h);
        g.setClip(x, y, w, h);
        int color = g.getColor();
        g.setColor(0x0000ff);
        // the full-screen text view scrolls slowly until the last line is visible
        if (state == 3) {
            g.setClip(0, 5, screenWidth, screenHeight - 10);
            if (10 + fontHeight * lines.length > screenHeight + textScroll) {
                textScroll += 2;
                if (10 + fontHeight * lines.length <= screenHeight + textScroll) {
                    textScroll -= 2;
                }
            }
        }
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 4, y - textScroll + 5 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
    }

    public void fireFromSprite(Sprite sp) {
        // The animation state, 1 to 8, indexes each offset and velocity table as direction - 1, so
        // the sprite must face one of those eight states when it fires.
        byte direction = sp.animState;
        switch (sp.typeId) {
            case 0:
                // The player's weapon is set by pickups: 0 is one shot,
                // 1 three shots, 2 five shots, 3 three wider shots.
                switch (player.weapon) {
                    case 0: {
                        player.firePower = 15;
                        int[][] offsets = {
                                { 0, -4 }, { 0, 12 },
                                { -14, 12 }, { 45, 12 },
                                { -4, -4 }, { 6, -6 },
                                { -2, 0 }, { 4, 0 }
                        };
                        // Each shot is one Effect built from single-element arrays: position from
                        // the sprite plus a per-direction offset, and velocity from the tables.
                        // The final byte is 1 for player shots and 0 for enemy shots.
                        int[] lives = { 10 };
                        int[][] velocities = {
                                { 0, -6 }, { 0, 6 },
                                { -6, 0 }, { 6, 0 },
                                { -4, -4 }, { 4, -4 },
                                { -4, 4 }, { 4, 4 }
                        };
                        int[] xArr = { sp.posX + offsets[direction - 1][0] };
                        int[] yArr = { sp.posY + offsets[direction - 1][1] };
                        int[] vx1 = { velocities[direction - 1][0] };
                        int[] vy1 = { velocities[direction - 1][1] };
                        effects.addElement(new Effect(
                                sp.firePower, sp.frameSets[0][direction - 1], lives,
                                xArr, yArr, 1, vx1, vy1, (byte) 1));
                        break;
                    }
                    case 1:
                    case 2: {
                        // Weapons 1 and 2 share this code. Weapon 1 fires three shots with
                        // velocities velA to velC. Weapon 2 uses offsetsB and adds velD and velE,
                        // for five shots in all.
                        int[][] offsetsA = {
                                { 10, -4 }, { 10, 20 },
                                { -2, 15 }, { 45, 14 },
                                { 0, 6 }, { 28, 4 },
                                { -2, 22 }, { 26, 20 }
                        };
                        int[][] offsetsB = {
                                { 7, -4 }, { 7, 20 },
                                { -2, 15 }, { 45, 14 },
                                { 0, 6 }, { 28, 4 },
                                { -2, 22 }, { 26, 20 }
                        };
                        int[][] offsets = offsetsA;
                        if (player.weapon == 2) {
                            offsets = offsetsB;
                        }
                        int[] lives = { 14 };
                        int[][] velA = {
                                { 0, -6 }, { 0, 6 },
                                { -6, 0 }, { 6, 0 },
                                { -8, -4 }, { 8, -4 },
                                { -4, 8 }, { 8, 4 }
                        };
                        int[][] velB = {
                                { 1, -8 }, { 1, 8 },
                                { -8, -1 }, { 8, 1 },
                                { -6, -6 }, { 6, -6 },
                                { -6, 6 }, { 6, 6 }
                        };
                        int[][] velC = {
                                { -1, -8 }, { -1, 8 },
                                { -8, 1 }, { 8, -1 },
                                { -4, -8 }, { 4, -8 },
                                { -8, 4 }, { 4, 8 }
                        };
                        int[][] velD = {
                                { 2, -11 }, { 2, 11 },
                                { -11, -2 }, { 11, 2 },
                                { -2, -10 }, { 2, -10 },
                                { -10, 2 }, { 2, 10 }
                        };
                        int[][] velE = {
                                { -2, -11 }, { -2, 11 },
                                { -11, 2 }, { 11, -2 },
                                { -10, -2 }, { 10, -2 },
                                { -2, 10 }, { 10, 2 }
                        };
                        int[] xArr = { sp.posX + offsets[direction - 1][0] };
                        int[] yArr = { sp.posY + offsets[direction - 1][1] };
                        int[] vx1 = { velA[direction - 1][0] };
                        int[] vy1 = { velA[direction - 1][1] };
                        int[] vx2 = { velB[direction - 1][0] };
                        int[] vy2 = { velB[direction - 1][1] };
                        int[] vx3 = { velC[direction - 1][0] };
                        int[] vy3 = { velC[direction - 1][1] };
                        effects.addElement(new Effect(
                                sp.firePower, sp.frameSets[player.weapon][0], lives,
                                xArr, yArr, 1, vx1, vy1, (byte) 1));
                        effects.addElement(new Effect(
                                sp.firePower, sp.frameSets[player.weapon][0], lives,
                                xArr, yArr, 1, vx2, vy2, (byte) 1));
                        effects.addElement(new Effect(
                                sp.firePower, sp.frameSets[player.weapon][0], lives,
                                xArr, yArr, 1, vx3, vy3, (byte) 1));
                        // This power value is set after the shots are built, so it applies from
                        // the next shot.
                        player.firePower = 10;
                        if (player.weapon == 2) {
                            player.firePower = 18;
                            int[] vx4 = { velD[direction - 1][0] };
                            int[] vy4 = { velD[direction - 1][1] };
                            int[] vx5 = { velE[direction - 1][0] };
                            int[] vy5 = { velE[direction - 1][1] };
                            effects.addElement(new Effect(
                                    sp.firePower, sp.frameSets[player.weapon][0],
                                    lives, xArr, yArr, 1,
                                    vx4, vy4, (byte) 1));
                            effects.addElement(new Effect(
                                    sp.firePower, sp.frameSets[player.weapon][0],
                                    lives, xArr, yArr, 1,
                                    vx5, vy5, (byte) 1));
                        }
                        break;
                    }
                    case 3: {
                        player.firePower = 8;
                        int[][] offsets = {
                                { 0, -4 }, { 0, 20 },
                                { -2, 15 }, { 45, 14 },
                                { 0, 6 }, { 28, 4 },
                                { -2, 22 }, { 26, 20 }
                        };
                        int[] lives = { 14 };
                        int[][] velA = {
                                { 0, -8 }, { 0, 8 },
                                { -8, 0 }, { 8, 0 },
                                { -6, -6 }, { 6, -6 },
                                { -6, 6 }, { 6, 6 }
                        };
                        int[][] velB = {
                                { 6, -8 }, { 6, 8 },
                                { -8, -6 }, { 6, 6 },
                                { -10, -2 }, { 2, -10 },
                                { -10, 2 }, { 2, 10 }
                        };
                        int[][] velC = {
                                { -6, -8 }, { -6, 8 },
                                { -8, 6 }, { 6, -6 },
                                { -2, -10 }, { 10, -2 },
                                { -2, 10 }, { 10, 2 }
                        };
                        int[] xArr = { sp.posX + offsets[direction - 1][0] };
                        int[] yArr = { sp.posY + offsets[direction - 1][1] };
                        int[] vx1 = { velA[direction - 1][0] };
                        int[] vy1 = { velA[direction - 1][1] };
                        int[] vx2 = { velB[direction - 1][0] };
                        int[] vy2 = { velB[direction - 1][1] };
                        int[] vx3 = { velC[direction - 1][0] };
                        int[] vy3 = { velC[direction - 1][1] };
                        effects.addElement(new Effect(
                                sp.firePower, sp.frameSets[player.weapon][0], lives,
                                xArr, yArr, 1, vx1, vy1, (byte) 1));
                        effects.addElement(new Effect(
                                sp.firePower, sp.frameSets[player.weapon][0], lives,
                                xArr, yArr, 1, vx2, vy2, (byte) 1));
                        effects.addElement(new Effect(
                                sp.firePower, sp.frameSets[player.weapon][0], lives,
                                xArr, yArr, 1, vx3, vy3, (byte) 1));
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Enemy types 1 to 3 fire one shot each in their facing direction, with lifetimes of
            // 20, 25 and 30.
            case 1: {
                int[][] offsets = {
                        { 0, -7 }, { 0, 0 },
                        { 0, 0 }, { 6, 0 },
                        { 0, 0 }, { 0, 0 },
                        { 0, 0 }, { 0, 0 }
                };
                int[] lives = { 20 };
                int[][] dirVelMove = {
                        { 0, -4 }, { 0, 4 },
                        { -4, 0 }, { 4, 0 },
                        { -2, -2 }, { 2, -2 },
                        { -2, 2 }, { 2, -2 }
                };
                int[] xArr = { sp.posX + offsets[direction - 1][0] };
                int[] yArr = { sp.posY + offsets[direction - 1][1] };
                int[] vx1 = { dirVelMove[direction - 1][0] };
                int[] vy1 = { dirVelMove[direction - 1][1] };
                effects.addElement(new Effect(
                        sp.firePower, sp.frameSets[0][direction - 1], lives,
                        xArr, yArr, 1, vx1, vy1, (byte) 0));
                break;
            }
            case 2: {
                int[][] offsets = {
                        { 0, 0 }, { 0, 0 },
                        { -8, 4 }, { 8, 4 },
                        { 0, 0 }, { 0, 0 },
                        { 0, 0 }, { 0, 0 }
                };
                int[] lives = { 25 };
                int[][] dirVelMove = {
                        { 0, -4 }, { 0, 4 },
                        { -4, 0 }, { 4, 0 },
                        { -2, -2 }, { 2, -2 },
                        { -2, 2 }, { 2, -2 }
                };
                int[] xArr = { sp.posX + offsets[direction - 1][0] };
                int[] yArr = { sp.posY + offsets[direction - 1][1] };
                int[] vx1 = { dirVelMove[direction - 1][0] };
                int[] vy1 = { dirVelMove[direction - 1][1] };
                effects.addElement(new Effect(
                        sp.firePower, sp.frameSets[0][direction - 1], lives,
                        xArr, yArr, 1, vx1, vy1, (byte) 0));
                break;
            }
            case 3: {
                int[][] offsets = {
                        { 0, -8 }, { 0, 8 },
                        { -8, 4 }, { 12, 2 },
                        { 0, 0 }, { 0, 0 },
                        { 0, 0 }, { 0, 0 }
                };
                int[] lives = { 30 };
                int[][] dirVelMove = {
                        { 0, -4 }, { 0, 4 },
                        { -4, 0 }, { 4, 0 },
                        { -2, -2 }, { 2, -2 },
                        { -2, 2 }, { 2, -2 }
                };
                int[] xArr = { sp.posX + offsets[direction - 1][0] };
                int[] yArr = { sp.posY + offsets[direction - 1][1] };
                int[] vx1 = { dirVelMove[direction - 1][0] };
                int[] vy1 = { dirVelMove[direction - 1][1] };
                effects.addElement(new Effect(
                        sp.firePower, sp.frameSets[0][direction - 1], lives,
                        xArr, yArr, 1, vx1, vy1, (byte) 0));
                break;
            }
            case 4:
                switch (sp.weapon) {
                    case 0:
                    case 1: {
                        // Boss shots start at the frame centre and all fall at 4 pixels per step.
                        // They number 4, 10 or 20 as fixedFrame rises with damage.
                        int centerX = sp.frameWidth / 2;
                        int centerY = sp.frameHeight / 2;
                        int[] lives = { 35 };
                        int offsetRoll = random.nextInt() % 8;
                        if (Math.abs(offsetRoll) < 4 && offsetRoll != 0) {
                            if (offsetRoll < 0) {
                                int offsetX = -4;
                            } else {
                                int offsetX = 4;
                            }
                        } else if (offsetRoll == 0) {
                            int offsetX = 4;
                        }
                        int[] xArr = { sp.posX + centerX };
                        int[] yArr = { sp.posY + centerY };
                        int bulletCount = 4;
                        if (sp.fixedFrame == 1) {
                            bulletCount = 10;
                        } else if (sp.fixedFrame == 2) {
                            bulletCount = 20;
                        }
                        for (int n = 0; n < bulletCount; n++) {
                            int speedX;
                            // half of the shots aim roughly at the player
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                // About half the shots aim by slope. For example, the player 40
                                // pixels right and 80 below gives speedX = 4 × 40 / 80 = 2. The
                                // rest drift by a random -3 to 3.
                                if (player.posX - sp.posX == 0) {
                                    speedX = 0;
                                } else if (player.posY - sp.posY != 0) {
                                    speedX = 4 * (player.posX - sp.posX) / (player.posY - sp.posY);
                                } else {
                                    speedX = 4 * (player.posX - sp.posX);
                                }
                            } else {
                                speedX = random.nextInt() % 4;
                            }
                            int[] vx1 = { speedX };
                            int[] vy1 = { 4 };
                            effects.addElement(new Effect(
                                    sp.firePower, sp.frameSets[0][sp.weapon], lives,
                                    xArr, yArr, 1, vx1, vy1, (byte) 0));
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 5:
                switch (sp.weapon) {
                    case 0: {
                        // Below a third of its health, the type 5 boss adds an overlay that run
                        // keeps on the boss each frame, plus six explosions in two columns below
                        // it. Its volley drops to 7 shots.
                        if (sp.hp < sp.maxHp / 3) {
                            int[] ovX = { sp.posX + (sp.frameWidth - sp.frameSets[0][1].getWidth()) / 2 };
                            int[] ovY = { sp.posY + sp.frameHeight / 2 };
                            int[] ovLives = { 35 };
                            int[] ovVelX = { 0 };
                            int[] ovVelY = { 0 };
                            Effect overlay = new Effect(
                                    sp.firePower, sp.frameSets[0][1], ovLives,
                                    ovX, ovY, 1, ovVelX, ovVelY, (byte) 0);
                            overlay.mode = Effect.MODE_NORMAL2;
                            effects.addElement(overlay);
                            effects.addElement(new Effect(sp.posX + sp.frameWidth / 2 - 30, sp.posY + sp.frameHeight + 10));
                            effects.addElement(new Effect(sp.posX + sp.frameWidth / 2 - 30, sp.posY + sp.frameHeight + 60));
                            effects.addElement(new Effect(sp.posX + sp.frameWidth / 2 - 30, sp.posY + sp.frameHeight + 100));
                            effects.addElement(new Effect(sp.posX + sp.frameWidth / 2 + 10, sp.posY + sp.frameHeight + 10));
                            effects.addElement(new Effect(sp.posX + sp.frameWidth / 2 + 10, sp.posY + sp.frameHeight + 60));
                            effects.addElement(new Effect(sp.posX + sp.frameWidth / 2 + 10, sp.posY + sp.frameHeight + 100));
                        }
                        int centerX = sp.frameWidth / 2;
                        int centerY = sp.frameHeight / 2;
                        int[] lives = { 30 };
                        int offsetRoll = random.nextInt() % 8;
                        if (Math.abs(offsetRoll) < 4 && offsetRoll != 0) {
                            if (offsetRoll < 0) {
                                int offsetX = -4;
                            } else {
                                int offsetX = 4;
                            }
                        } else if (offsetRoll == 0) {
                            int offsetX = 4;
                        }
                        int[] xArr = { sp.posX + centerX };
                        int[] yArr = { sp.posY + centerY };
                        int bulletCount = 4;
                        if (sp.fixedFrame == 1) {
                            bulletCount = 10;
                        } else if (sp.fixedFrame == 2) {
                            bulletCount = 20;
                        }
                        if (sp.hp < sp.maxHp / 3) {
                            bulletCount = 7;
                        }
                        for (int n = 0; n < bulletCount; n++) {
                            int speedX;
                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                if (player.posX - sp.posX == 0) {
                                    speedX = 0;
                                } else if (player.posY - sp.posY != 0) {
                                    speedX = 4 * (player.posX - sp.posX) / (player.posY - sp.posY);
                                } else {
                                    speedX = 4 * (player.posX - sp.posX);
                                }
                            } else {
                                speedX = random.nextInt() % 4;
                            }
                            int[] vx1 = { speedX };
                            int[] vy1 = { 4 };
                            effects.addElement(new Effect(
                                    sp.firePower, sp.frameSets[0][sp.weapon], lives,
                                    xArr, yArr, 1, vx1, vy1, (byte) 0));
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void spawnDeathEffect(Sprite sp) {
        // Centres an explosion on the sprite, 10 pixels lower. Types 6 to 9 and 14 also record
        // their type on the effect. Other types, such as the pickups 10 to 13, leave no explosion.
        switch (sp.typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                effects.addElement(new Effect((sp.posX + (sp.frameWidth - bombImages[0].getWidth())
                        / 2),
                        (sp.posY + (sp.frameHeight - bombImages[0].getHeight())
                                / 2 + 10)));
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 14: {
                Effect fx = new Effect((sp.posX + (sp.frameWidth - bombImages[0].getWidth()) / 2), (sp.posY + (sp.frameHeight - bombImages[0].getHeight()) / 2 + 10));
                fx.sourceType = sp.typeId;
                effects.addElement(fx);
                break;
            }
            default:
                break;
        }
    }

    public void spawnExplosion(int centerX, int centerY) {
        // Centres a bomb image on the given point.
        effects.addElement(new Effect(centerX - bombImages[0].getWidth() / 2, centerY - bombImages[0].getHeight() / 2));
    }

    public void resetCounters() {
        // Zeroes the counter, sets the pause timer to 40 and raises resetFlag.
        resetCounter = 0;
        pauseTimer = 40;
        resetFlag = true;
    }
}
