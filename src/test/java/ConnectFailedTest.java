import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1's error path: with nothing on port 6666 the start ends on the connect-failed alert. */
public class ConnectFailedTest {
	@Test
	public void startWithoutServerShowsErrorAlert() {
		final LandlordGameScreen game = Emulator.newGame();
		Emulator.waitFor("connect failed", () -> game.stateScreen == game.screenConnectFailed);
		Emulator.waitFor("the alert", () -> game.display.getCurrent() == game.alert);
		assertEquals("网络故障请稍后再试!", game.alert.getString());
	}
}
