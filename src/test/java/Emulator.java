import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Landowner in MicroEmulator without a window, once per JVM, and waits on the
 * screens it shows.
 */
public class Emulator {
	static Landowner owner;

	/** A game screen as Landowner.startApp builds it: the first from the emulator's start, then a fresh one. */
	static LandlordGameScreen newGame() {
		Displayable before = null;
		if (owner == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Landowner" });
			owner = (Landowner) MIDletBridge.getCurrentMIDlet();
		} else {
			before = owner.display.getCurrent();
			owner.startApp();
		}
		final Displayable old = before;
		waitFor("a new game screen", () -> owner.display.getCurrent() instanceof LandlordGameScreen
				&& owner.display.getCurrent() != old);
		return (LandlordGameScreen) owner.display.getCurrent();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000L;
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
