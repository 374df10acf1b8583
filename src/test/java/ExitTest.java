import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the menu's exit entry ends the MIDlet, and the emulator's JVM goes on. */
public class ExitTest {
	@BeforeClass
	public static void server() throws Exception {
		Emulator.startServer();
	}

	@Test
	public void exitEntryEndsTheMidlet() {
		LandlordGameScreen game = Emulator.atMenu();
		Emulator.menu(game, 6);
		assertNull(game.owner.self);
	}
}
