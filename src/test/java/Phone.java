import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode inside the test JVM and presses its keys. The
 * game's classes come from the emulator's MIDlet class loader, so they are reached by reflection.
 */
public class Phone {
	/**
	 * The negative key codes that the emulated device sends for arrows, fire and soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static Object game;

	/** Starts the MIDlet and waits for its GameCanvas. */
	public static void launch() {
		// Headless.main does not return, so it runs on a daemon thread that cannot keep the JVM
		// alive. 240x320 matches the screen sizes the tests assume.
		Thread host = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", "iApp" }));
		host.setDaemon(true);
		host.start();
		awaitGame();
	}

	static void awaitGame() {
		// The class name is checked because another MIDlet may be current. iApp.game is set only
		// once the canvas exists.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("iApp")
				&& get(MIDletBridge.getCurrentMIDlet().getClass(), "game") != null, 30000);
		game = get(MIDletBridge.getCurrentMIDlet().getClass(), "game");
	}

	/** Starts the MIDlet and waits until the intro takes keys. */
	public static void start() {
		launch();
		awaitIntro();
	}

	public static void awaitIntro() {
		// State 2 is the intro; the tick bound waits until it reads keys.
		waitFor("the intro", () -> num("state") == 2 && num("frameTick") > 21, 30000);
	}

	/** From the intro: opens the main menu and starts the game at the given level. */
	public static void play(int level) {
		set(game, "level", level);
		press(FIRE);
		waitFor("the menu", () -> num("state") == 4, 5000);
		press(FIRE);
		waitFor("play", () -> num("state") == 6, 30000);
	}

	public static void press(int key) {
		hold(key);
		// Held across game ticks, then time is left for the release to be handled before the next
		// call.
		sleep(240);
		release(key);
		sleep(120);
	}

	public static void hold(int key) {
		keys().keyPressed(key);
	}

	public static void release(int key) {
		keys().keyReleased(key);
	}

	/**
	 * Keys go through the emulator's display, as the device would deliver them.
	 */
	static DisplayAccess keys() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Display display() {
		return (Display) get(gameClass("iApp"), "display");
	}

	/** Hides the canvas as the host does, so the game loop stands still. */
	public static void freeze() {
		// Making another Displayable current hides the game canvas and stops its loop.
		display().setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		waitFor("the canvas to hide", () -> !((Boolean) get(game, "visible")), 5000);
		// Gives a tick already under way time to finish.
		sleep(300);
	}

	public static void thaw() {
		display().setCurrent((Displayable) game);
		waitFor("the canvas to show", () -> (Boolean) get(game, "visible"), 5000);
	}

	/** Stands the game still with the hero at an open cell of level 1 and the sprite dx pixels beside him. */
	public static void placeBesideHero(Object sprite, int dx) {
		freeze();
		// Cell (13, 18) of level 1 is open.
		call(game, "panCamera", 13, 18);
		set(sprite, "posX", num(player(), "posX") + dx);
		set(sprite, "posY", num(player(), "posY"));
	}

	public static Vector sprites() {
		return (Vector) get(game, "sprites");
	}

	public static Vector effects() {
		return (Vector) get(game, "effects");
	}

	public static Object player() {
		return get(game, "player");
	}

	/** The first sprite of the given type. */
	public static Object sprite(int typeId) {
		for (Object sprite : sprites()) {
			if (num(sprite, "typeId") == typeId) {
				return sprite;
			}
		}
		return null;
	}

	/** The first effect whose field has the given value. */
	public static Object effect(String field, int value) {
		for (Object effect : effects()) {
			if (num(effect, field) == value) {
				return effect;
			}
		}
		return null;
	}

	/** Record 1 of a record store. */
	public static byte[] record(String name) throws Exception {
		// With false, a missing store throws. Record ids start at 1.
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	public static Class<?> gameClass(String name) {
		try {
			// The MIDlet's loader must be used; the test's own loader would yield different
			// classes.
			return game.getClass().getClassLoader().loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object get(String name) {
		return get(game, name);
	}

	public static int num(String name) {
		return num(game, name);
	}

	public static int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	/** A field of an object, or a static field when target is a Class. */
	public static Object get(Object target, String name) {
		try {
			// getField sees only public fields, including inherited ones. For a static field, the
			// target argument is ignored.
			return field(target, name).get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			Field field = field(target, name);
			// Field.set does not narrow an Integer, so values bound for byte and short fields are
			// converted first.
			field.set(target, value instanceof Number ? convert(field.getType(), value) : value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Object target, String name) {
		try {
			return (target instanceof Class ? (Class<?>) target : target.getClass()).getField(name);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls the public method of that name and argument count. */
	public static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getMethods()) {
			// The first public method with this name and argument count wins. Overloads of equal
			// count are not told apart.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				try {
					return method.invoke(target, convert(method.getParameterTypes(), args));
				} catch (InvocationTargetException e) {
					// Rethrows the game's own exception so the test failure shows it.
					throw new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A new instance of a game class, through its constructor of that argument count. */
	public static Object make(String className, Object... args) {
		for (Constructor<?> constructor : gameClass(className).getConstructors()) {
			if (constructor.getParameterTypes().length == args.length) {
				try {
					return constructor.newInstance(convert(constructor.getParameterTypes(), args));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(className);
	}

	static Object[] convert(Class<?>[] types, Object[] args) {
		Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			converted[i] = args[i] instanceof Number ? convert(types[i], args[i]) : args[i];
		}
		return converted;
	}

	/**
	 * Int literals arrive as Integer. Reflection widens them but never narrows them to byte or
	 * short.
	 */
	static Object convert(Class<?> type, Object number) {
		if (type == byte.class) {
			return ((Number) number).byteValue();
		}
		return type == short.class ? (Object) ((Number) number).shortValue() : number;
	}

	public static void waitFor(String what, BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Polls every 5 ms and fails with an AssertionError that names what it waited for.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(5);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
