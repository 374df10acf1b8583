/*
 * Drives the main menu of LandlordGameScreen through Emulator against a StandInServer started once
 * for the class, covering start and resume, menu keys, register, login, ranking, profile, help and
 * about. Each test takes a fresh screen from Emulator.atMenu. All tests share one server and its
 * accounts, so each registers a name of its own. The account the client keeps is read back from
 * the record store by stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 7 of the main menu, against the stand-in server. */
public class AccountTest {
	/**
	 * Runs once before any test, so every Emulator.atMenu can connect on port 6666 instead of
	 * ending on the connect-failed alert.
	 */
	@BeforeClass
	public static void server() throws Exception {
		Emulator.startServer();
	}

	/**
	 * Opens "userInfo" without creating it, so an account must already be stored. Record 2 is
	 * decoded with the default charset. Any other record is read as big-endian UTF-16, two bytes
	 * per char, so the bytes 0 and 114 give 'r'.
	 */
	private static String stored(int record) throws Exception {
		RecordStore store = RecordStore.openRecordStore("userInfo", false);
		byte[] bytes = store.getRecord(record);
		store.closeRecordStore();
		if (record == 2) {
			return new String(bytes);
		}
		char[] chars = new char[bytes.length / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ((bytes[2 * i] & 255) << 8 | bytes[2 * i + 1] & 255);
		}
		return new String(chars);
	}

	@Test
	public void startConnectsAndShowsTheMenu() {
		LandlordGameScreen game = Emulator.atMenu();
		assertFalse(game.connecting);
		assertSame(game, game.display.getCurrent());
		// the platform calls startApp again when it resumes the MIDlet: the running game stays
		HouseData data = Emulator.owner.gameData;
		Emulator.input(() -> Emulator.owner.startApp());
		assertSame(game, game.display.getCurrent());
		assertSame(data, Emulator.owner.gameData);
	}

	@Test
	public void menuKeysWrapOverSevenEntries() {
		LandlordGameScreen game = Emulator.atMenu();
		Emulator.menu(game, 0);
		// Back from the register form leaves the cursor on entry 0. So -3 wraps down to 6, seven
		// presses of -4 come full circle to 6, and one more wraps to 0.
		Emulator.command(game, game.backCommand, game.form);
		Emulator.press(game, -3);
		assertEquals(6, game.menuIndex);
		for (int i = 0; i < 7; i++) {
			Emulator.press(game, -4);
		}
		assertEquals(6, game.menuIndex);
		Emulator.press(game, -4);
		assertEquals(0, game.menuIndex);
	}

	@Test
	public void registerChecksFieldsAndNameThenStoresTheAccount() throws Exception {
		final LandlordGameScreen game = Emulator.atMenu();
		Emulator.menu(game, 0);
		// With the password empty the alert comes at once, with no server reply, and the register
		// form stays.
		Emulator.type(game.nameField, "reg1");
		Emulator.command(game, game.okCommand, game.form);
		assertEquals("用户名或密码不能为空", game.alert.getString());
		assertEquals(game.screenRegister, game.stateScreen);

		// A name the server already holds is refused; dismissing that alert returns to the
		// register form.
		Emulator.type(game.nameField, "机器人1");
		Emulator.type(game.passwordField, "1234");
		Emulator.command(game, game.okCommand, game.form);
		Emulator.waitFor("the name taken reply", () -> game.stateScreen == game.screenRegistered
				&& game.display.getCurrent() == game.alert);
		assertEquals("用户名已经被注册", game.alert.getString());
		Emulator.dismiss(game);
		assertEquals(game.screenRegister, game.stateScreen);

		Emulator.type(game.nameField, "reg1");
		Emulator.type(game.passwordField, "1234");
		Emulator.command(game, game.okCommand, game.form);
		Emulator.waitFor("the register reply", () -> "注册成功".equals(game.alert.getString())
				&& game.display.getCurrent() == game.alert);
		// After a successful register the menu opens on entry 1, login. The name is stored in
		// record 1 and the password in record 2.
		Emulator.dismiss(game);
		assertEquals(game.screenMenu, game.stateScreen);
		assertEquals(1, game.menuIndex);
		assertEquals("reg1", stored(1));
		assertEquals("1234", stored(2));

		// 不保存 registers the account but leaves the stored one as it is
		Emulator.menu(game, 0);
		Emulator.type(game.nameField, "reg2");
		Emulator.type(game.passwordField, "5678");
		Emulator.choose(game.saveChoice, 1);
		Emulator.command(game, game.okCommand, game.form);
		Emulator.waitFor("the register reply", () -> game.stateScreen == game.screenRegistered
				&& game.display.getCurrent() == game.alert);
		assertEquals("注册成功", game.alert.getString());
		Emulator.dismiss(game);
		assertEquals("reg1", stored(1));
		assertEquals("1234", stored(2));
	}

	@Test
	public void loginChecksFieldsAndPasswordThenEntersTheHouse() {
		final LandlordGameScreen game = Emulator.atMenu();
		Emulator.register(game, "loginname1", "4321");
		// The login form opens with both fields filled from the stored account.
		Emulator.menu(game, 1);
		assertEquals("loginname1", game.nameField.getString());
		assertEquals("4321", game.passwordField.getString());

		// An empty field is refused at once; a wrong password needs the server's answer, which
		// returns to the login form.
		Emulator.type(game.passwordField, "");
		Emulator.command(game, game.okCommand, game.form);
		assertEquals("用户名或密码不能为空", game.alert.getString());
		Emulator.type(game.passwordField, "9999");
		Emulator.command(game, game.okCommand, game.form);
		Emulator.waitFor("the wrong password alert and the login form", () -> "用户名或密码错误".equals(game.alert.getString())
				&& game.stateScreen == game.screenLogin);

		Emulator.type(game.passwordField, "4321");
		Emulator.command(game, game.okCommand, game.form);
		Emulator.waitFor("the house map", () -> game.stateScreen == game.screenHouse);
		assertSame(game.houseScreen, game.display.getCurrent());
		assertEquals(27, game.state.slotStats.length);
	}

	@Test
	public void aSecondAccountOfTheRunLogsInAsItself() {
		final LandlordGameScreen game = Emulator.atMenu();
		Emulator.register(game, "first1", "1357");
		Emulator.inHouse(game);
		// Emulator.inHouse registers a further account, p plus a counter, which replaces the
		// stored one, so its login uses that account. The server then has it in room 0, while
		// first1, never logged in, has room -1.
		StandInServer.User second = Emulator.server.findUser("p" + Emulator.players);
		assertEquals(second.name, game.state.playerName);
		assertEquals(0, second.room);
		assertEquals(-1, Emulator.server.findUser("first1").room);
	}

	@Test
	public void rankingListsPlayersByScoreWithTheAskersRow() {
		final LandlordGameScreen game = Emulator.atMenu();
		Emulator.register(game, "rank1", "1234");
		Emulator.menu(game, 2);
		Emulator.waitFor("the ranking", () -> game.stateScreen == game.screenRanking
				&& game.display.getCurrent() instanceof Form);
		Form form = (Form) game.display.getCurrent();
		// Eleven rows: the first is the top player with 100 points, the eleventh the new account
		// with 0.
		assertEquals(11, form.size());
		assertTrue(((StringItem) form.get(0)).getText().startsWith("1.机器人1\n  积分:100"));
		assertTrue(((StringItem) form.get(10)).getText().startsWith("11.rank1\n  积分:0"));
		Emulator.command(game, game.backCommand, form);
		assertEquals(game.screenMenu, game.stateScreen);
	}

	@Test
	public void profileChecksTheStoredAccountThenSavesTheNewOne() throws Exception {
		final LandlordGameScreen game = Emulator.atMenu();
		// a name longer than six characters and a password with letters, as the register form allows
		Emulator.register(game, "profilename1", "ab12");
		Emulator.menu(game, 3);
		Emulator.type(game.verifyNameField, "profilename1");
		Emulator.type(game.verifyPasswordField, "9999");
		Emulator.command(game, game.okCommand, game.form);
		// The check against the stored account is made without the server, and it leaves the
		// screen not busy, so it can be retried.
		assertEquals("你可能不是本机用户,用户名或密码错误", game.alert.getString());
		assertFalse(game.busy);

		Emulator.type(game.verifyPasswordField, "ab12");
		Emulator.command(game, game.okCommand, game.form);
		Emulator.waitFor("the profile form", () -> game.stateScreen == game.screenProfile);
		// The form is filled with the password, the QQ number 12345 that Emulator.register typed,
		// and gender 0.
		assertEquals("ab12", game.profilePasswordField.getString());
		assertEquals("12345", game.profileQqField.getString());
		assertEquals(0, game.profileGenderChoice.getSelectedIndex());
		Emulator.type(game.profilePasswordField, "8765");
		Emulator.type(game.profileQqField, "54321");
		Emulator.choose(game.profileGenderChoice, 1);
		Emulator.command(game, game.okCommand, game.form);
		Emulator.waitFor("the saved alert", () -> game.stateScreen == game.screenProfileSaved
				&& game.display.getCurrent() == game.alert);
		assertEquals("成功修改资料,请反回!", game.alert.getString());
		// Saving updates record 2 and sends the password, QQ number and gender to the server.
		assertEquals("8765", stored(2));
		StandInServer.User user = Emulator.server.findUser("profilename1");
		assertEquals("8765", user.password);
		assertEquals("54321", user.qq);
		assertEquals(1, user.gender);
	}

	@Test
	public void helpAndAboutOpenAndGoBack() {
		final LandlordGameScreen game = Emulator.atMenu();
		Emulator.menu(game, 4);
		assertEquals("帮助", game.alert.getTitle());
		Emulator.dismiss(game);
		assertEquals(game.screenMenu, game.stateScreen);
		Emulator.menu(game, 5);
		// Help is an alert shown at once; the about TextBox may come later, hence the wait.
		Emulator.waitFor("the about text", () -> game.display.getCurrent() instanceof TextBox);
		TextBox about = (TextBox) game.display.getCurrent();
		assertEquals("关于", about.getTitle());
		Emulator.command(game, game.backCommand, about);
		assertEquals(game.screenMenu, game.stateScreen);
	}
}
