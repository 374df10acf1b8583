import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Landowner in MicroEmulator without a window, once per JVM, and drives its
 * screens as a player would: keys, form fields and commands.
 */
public class Emulator {
	static Landowner owner;
	static StandInServer server;
	static int players;
	static Vector<LandlordGameScreen> games = new Vector<LandlordGameScreen>();

	static void startServer() throws Exception {
		server = new StandInServer(6666);
		server.start();
	}

	/**
	 * A game screen as Landowner.startApp builds it: the first from the emulator's start, then a
	 * fresh one, as on a new start, after the earlier ones have stopped their timers and left the
	 * server.
	 */
	static LandlordGameScreen newGame() {
		if (owner == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Landowner" });
			owner = (Landowner) MIDletBridge.getCurrentMIDlet();
		} else {
			for (LandlordGameScreen old : games) {
				old.timerStopped = true;
				old.netClient.disconnect();
			}
			input(() -> {
				owner.gameData = null;
				owner.startApp();
			});
		}
		waitFor("a new game screen", () -> owner.display.getCurrent() instanceof LandlordGameScreen
				&& ((LandlordGameScreen) owner.display.getCurrent()).state == owner.gameData);
		games.add((LandlordGameScreen) owner.display.getCurrent());
		return games.lastElement();
	}

	static LandlordGameScreen atMenu() {
		final LandlordGameScreen game = newGame();
		waitFor("the main menu", () -> game.stateScreen == game.screenMenu);
		return game;
	}

	static void menu(LandlordGameScreen game, int entry) {
		while (game.menuIndex != entry) {
			press(game, -4);
		}
		press(game, -5);
	}

	static void dismiss(LandlordGameScreen game) {
		command(game, Alert.DISMISS_COMMAND, game.alert);
	}

	/** Registers through the menu's form and dismisses the result alert. */
	static void register(final LandlordGameScreen game, String name, String password) {
		menu(game, 0);
		type(game.nameField, name);
		type(game.passwordField, password);
		type(game.qqField, "12345");
		command(game, game.okCommand, game.form);
		waitFor("the register reply", () -> game.stateScreen == game.screenRegistered
				&& game.display.getCurrent() == game.alert);
		dismiss(game);
	}

	/** A new player, registered and logged in, on the house map of the first lobby. */
	static LandlordGameScreen inHouse() {
		return inHouse(atMenu());
	}

	/** A second player beside the one on the display, with its own HouseData, on the house map. */
	static LandlordGameScreen secondPlayer() {
		final LandlordGameScreen game = new LandlordGameScreen(owner, new HouseData());
		games.add(game);
		waitFor("the main menu", () -> game.stateScreen == game.screenMenu);
		return inHouse(game);
	}

	static LandlordGameScreen inHouse(final LandlordGameScreen game) {
		register(game, "p" + (++players), "1234");
		menu(game, 1);
		command(game, game.okCommand, game.form);
		waitFor("the house map", () -> game.stateScreen == game.screenHouse && game.state.slotStats != null);
		return game;
	}

	/** Runs a key or a command on the emulator's event thread, where the device delivers them, and waits for it. */
	static void input(final Runnable input) {
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		owner.display.callSerially(() -> {
			try {
				input.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		try {
			if (!done.await(20L, TimeUnit.SECONDS)) {
				throw new AssertionError("timed out waiting for the event thread");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	static void press(final LandlordGameScreen game, int... codes) {
		for (final int code : codes) {
			input(() -> game.keyPressed(code));
		}
	}

	static void press(final HouseScreen house, int... codes) {
		for (final int code : codes) {
			input(() -> house.keyPressed(code));
		}
	}

	static void type(final TextField field, final String text) {
		input(() -> field.setString(text));
	}

	static void choose(final Choice choice, final int index) {
		input(() -> choice.setSelectedIndex(index, true));
	}

	static void command(final CommandListener listener, final Command command, final Displayable displayable) {
		input(() -> listener.commandAction(command, displayable));
	}

	/**
	 * Once the house is shown with its images, opens its -6 menu, steps down to an entry and
	 * chooses it. Each paint moves the menu's cursor, so a step waits for it to move and steps on
	 * until it is at the entry.
	 */
	static void houseMenu(final HouseScreen house, int entry) {
		waitFor("the house shown", () -> owner.display.getCurrent() == house && field(house, "cursorImage") != null);
		press(house, -6);
		waitFor("the house menu", () -> intField(house, "menuIndex") == 0);
		while (intField(house, "menuIndex") != entry) {
			final int before = intField(house, "menuIndex");
			press(house, -2);
			waitFor("the menu's cursor to move", () -> intField(house, "menuIndex") != before);
		}
		press(house, -5);
	}

	/** From where the house opens: -5 finds the free seat of table 0, then the keys move on from there. */
	static void moveFromTableZero(HouseScreen house, int... codes) {
		press(house, -5);
		press(house, codes);
	}

	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int intField(Object owner, String name) {
		return ((Number) field(owner, name)).intValue();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 20000L, condition);
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
