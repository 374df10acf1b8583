import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 20: the server goes away, the alert tells so and its command ends the MIDlet. */
public class ConnectionLostTest {
	@Test
	public void lostServerShowsAlertThatEndsTheMidlet() throws Exception {
		Emulator.startServer();
		final LandlordGameScreen game = Emulator.atMenu();
		Emulator.server.stop();
		// the client finds the connection gone when its heartbeat, due after 30 s of quiet, fails
		Emulator.waitFor("the fatal screen", 45000L, () -> game.stateScreen == game.screenFatal
				&& game.display.getCurrent() == game.alert);
		assertEquals("网络已中断,将退出程序!", game.alert.getString());
		Emulator.dismiss(game);
		assertEquals(null, game.owner.self);
	}
}
