/*
 * Creates the single GameCanvas during construction and shows it on startApp. On an unconditional
 * destroy or on exit, it saves the role and, unless gameVersion is 3, saves the sound setting and
 * releases music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

	public static GameCanvas game;
	public static Display display;
	public static iApp instance;

	/**
	 * 构造函数
	 */
	public iApp() {
		instance = this;
		// 初始化游戏
		game = new GameCanvas();
		display = Display.getDisplay(this);
	}

	protected void startApp() throws MIDletStateChangeException {
		display.setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (unconditional) {
			game.saveRole();
			if (GameCanvas.gameVersion != 3) {
				game.saveSoundSetting();
				game.releaseMusic();
			}
		}
	}

	public static void exit() {
		game.saveRole();
		if (GameCanvas.gameVersion != 3) {
			game.saveSoundSetting();
			game.releaseMusic();
		}
		// destroyApp(false) saves nothing; exit has already saved before notifyDestroyed ends the
		// MIDlet.
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
	}
}
