/*
 * Each test plays the server by hand: it writes one writeUTF frame per message, reads the
 * program's replies with readUTF, and checks the screen's fields and GameCore.popup in between.
 * seat and deal build on each other to reach a dealt hand. Messages are handled on GameCore's
 * frame thread about ten times a second, so each check on their effects goes through await, while
 * keys run on the test thread. After each test, stop clears currentScreen and waits for the
 * program to close its socket.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet headless in MicroEmulator against a ServerSocket of its own on
 * loopback that plays the game server, and presses keys on GameCore's canvas.
 */
public class ChatGameScreenTest
{
	/**
	 * deal expects handTiles to equal this string without its three-character "<*>" prefix, so
	 * thirteen tiles.
	 */
	private static final String DEAL = "<*>ACEGIKMOQSUWb";
	private static final String SUMMARY = "5,平和,2,自摸,3";
	private static final String[] SUMMARY_LINES = {"本局共5台，其中：", "平和 2台", "自摸3台"};
	private ServerSocket server;
	private DataInputStream in;
	private DataOutputStream out;
	private ChatGameScreen screen;

	@Before
	public void start() throws Exception
	{
		// Port 0 takes any free port, and the backlog of 1 fits the one program that connects; the
		// timeout fails the test if that program never connects.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(20000);
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		// GameMIDlet.startApp reads Game-Server through getAppProperty, so each test's program
		// reaches this test's own port.
		Files.write(jad.toPath(), ("MIDlet-1: Game, , GameMIDlet\nGame-Server: socket://localhost:" + server.getLocalPort() + "\n").getBytes("UTF-8"));
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "208", "208", "--propertiesjad", jad.getPath(), "GameMIDlet"});
		Socket client = server.accept();
		// The read timeout makes expect and awaitEnd fail with SocketTimeoutException instead of
		// blocking for ever when no reply or close comes.
		client.setSoTimeout(10000);
		in = new DataInputStream(client.getInputStream());
		out = new DataOutputStream(client.getOutputStream());
		// startApp sets currentScreen before starting the connection's thread, so it is set once
		// accept returns.
		screen = (ChatGameScreen) GameCore.currentScreen;
	}

	/** Ends the program through the screen leaving, and waits for it to close the connection. */
	@After
	public void stop() throws Exception
	{
		// The frame loop sees null after its current frame, closes the connection and calls
		// notifyDestroyed.
		GameCore.currentScreen = null;
		awaitEnd();
		server.close();
	}

	/**
	 * SocketTimeoutException is not a SocketException, so a program that never closes makes this
	 * throw rather than return.
	 */
	private void awaitEnd() throws IOException
	{
		try
		{
			while (true)
			{
				in.readUTF();
			}
		}
		catch (EOFException | SocketException e)
		{
			// the program closed the connection
		}
	}

	private void send(String message) throws IOException
	{
		out.writeUTF(message);
		out.flush();
	}

	private void expect(String reply) throws IOException
	{
		assertEquals(reply, in.readUTF());
	}

	/**
	 * keyPressed takes GameCore's lock, so it waits for any message handling or painting in
	 * progress.
	 */
	private static void key(int code)
	{
		GameCore.canvas.keyPressed(code);
	}

	private static void action(int gameAction)
	{
		// The screen and popup turn key codes back into game actions with getGameAction, so this
		// round trip delivers the same action.
		key(GameCore.canvas.getKeyCode(gameAction));
	}

	/**
	 * Polls every 10 ms for up to 15 s.
	 */
	private static void await(String what, BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private void seat() throws Exception
	{
		send("<s>mj2/mj2.g 05 100 me");
		expect("z");
		send("<*>1 07 Bob");
		await("the opponent", () -> screen.screenMode == 0);
	}

	private void deal() throws Exception
	{
		seat();
		send(DEAL);
		// The hand needs its own wait because seat only waited for the opponent.
		await("the hand", () -> DEAL.substring(3).equals(screen.handTiles));
	}

	private static void assertPopup(String[] lines, String[] labels)
	{
		assertTrue(GameCore.popup.shown);
		assertArrayEquals(lines, GameCore.popup.lines.toArray());
		assertArrayEquals(labels, GameCore.popup.labels.toArray());
	}

	@Test
	public void startAndSeat() throws Exception
	{
		send("<s>mj2/mj2.g 05 100 me");
		expect("z");
		assertEquals("me", screen.bottomLabel);
		send("<*>1 07 Bob");
		await("the opponent", () -> screen.screenMode == 0);
		assertEquals("Bob", screen.topLabel);
		send("<*>1");
		await("the waiting screen", () -> screen.screenMode == 100);
		assertNull(screen.topLabel);
	}

	@Test
	public void dealAndBoards() throws Exception
	{
		deal();
		send("<*>yAB|C||");
		await("the opponent's melds", () -> screen.topBoard != null);
		assertEquals(8, screen.slotCount);
		assertArrayEquals(new String[] {"AB", "C", null, null}, screen.topBoard);
		send("<*>xD|E||");
		await("the own melds", () -> screen.leftBoard != null);
		assertArrayEquals(new String[] {"D", "E", null, null}, screen.leftBoard);
		// Discards fill rows of ten: twelve tiles give "ABCDEFGHIJ" and "KL", and eleven give
		// "ABCDEFGHIJ" and "K". Waiting on the later message covers both, since messages are
		// handled in order.
		send("<*>pABCDEFGHIJKL");
		send("<*>qABCDEFGHIJK");
		await("the discard rows", () -> "K".equals(screen.opponentDiscards[1]));
		assertArrayEquals(new String[] {"ABCDEFGHIJ", "KL"}, screen.selfDiscards);
		assertEquals("ABCDEFGHIJ", screen.opponentDiscards[0]);
	}

	@Test
	public void drawAndDiscard() throws Exception
	{
		deal();
		send("<*>iN");
		// With thirteen hand tiles the cursor rests on the drawn tile at 13; RIGHT wraps it to 0
		// and LEFT back to 13.
		await("the drawn tile", () -> screen.pendingTile == 'N' && screen.cursor == 13);
		action(Canvas.RIGHT);
		assertEquals(0, screen.cursor);
		action(Canvas.LEFT);
		assertEquals(13, screen.cursor);
		action(Canvas.LEFT);
		assertEquals(12, screen.cursor);
		action(Canvas.FIRE);
		// FIRE sends the cursor index: tile 12 of "ACEGIKMOQSUWb" is 'b', which lands in the
		// discards while N joins the hand in order.
		expect("12");
		await("the discard to land", () -> "b".equals(screen.selfDiscards[0]));
		assertEquals("ACEGIKMNOQSUW", screen.handTiles);
		assertEquals(0, screen.pendingTile);
		send("<*>=X7");
		send("<*>iN");
		await("the drawn tile", () -> screen.cursor == 13);
		action(Canvas.FIRE);
		// After "=X7" a reply carries that number: index 13 then 7 gives "137".
		expect("137");
		send("<*>mg;h");
		await("the claims", () -> screen.actionSlots != null);
		action(Canvas.DOWN);
		expect("h");
	}

	@Test
	public void opponentTurn() throws Exception
	{
		deal();
		send("<*>-X");
		await("the opponent's discard to land", () -> "X".equals(screen.opponentDiscards[0]));
		send("<*>v");
		await("the discard taken back", () -> "".equals(screen.opponentDiscards[0]));
		send("<*>w");
		// The screen leaves "<*>w" in the queue, and it is still there more than three frames
		// later; after "<*>pAB" the queue empties.
		await("the retry", () -> GameCore.messages.contains("<*>w"));
		int frame = GameCore.frameCount;
		await("more frames", () -> GameCore.frameCount > frame + 3);
		assertTrue(GameCore.messages.contains("<*>w"));
		send("<*>pAB");
		await("the own discard taken back", () -> "A".equals(screen.selfDiscards[0]) && GameCore.messages.isEmpty());
	}

	@Test
	public void claims() throws Exception
	{
		deal();
		// "cABCBCD" holds two three-tile choices; LEFT opens them as a menu and key '2' picks the
		// second, giving "c2BCD". With one choice LEFT replies at once.
		send("<*>mg;cABCBCD;h;p");
		await("the claims", () -> screen.actionSlots != null);
		action(Canvas.LEFT);
		assertArrayEquals(new String[] {"ABC", "BCD"}, screen.menuItems);
		key('2');
		expect("c2BCD");
		send("<*>mg;cABC");
		await("one chi", () -> screen.actionSlots != null);
		action(Canvas.LEFT);
		expect("c2ABC");
		// Each direction answers a claim: UP "g", DOWN "h", RIGHT "p".
		int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.RIGHT};
		String[] replies = {"g", "h", "p"};
		for (int i = 0; i < actions.length; i++)
		{
			send("<*>mg;g;h;p");
			await("the claims", () -> screen.actionSlots != null);
			action(actions[i]);
			expect(replies[i]);
		}
		send("<*>mg;cABCBCD;h;p");
		await("the claims", () -> screen.actionSlots != null);
		action(Canvas.FIRE);
		assertTrue(screen.meldMode);
		assertEquals('g', screen.pendingTile);
		assertEquals(13, screen.cursor);
		action(Canvas.FIRE);
		// The reply holds a '\n', yet it still arrives as one frame.
		expect("m\n13");
		send("<*>kAB");
		await("the kong menu", () -> screen.menuItems != null);
		key('1');
		expect("gA");
		send("<*>=X12");
		await("the number", () -> screen.pendingNumber == 12);
		send("<*>mg;h");
		await("the claims", () -> screen.actionSlots != null);
		action(Canvas.DOWN);
		expect("h12");
	}

	@Test
	public void replyWithNewlineIsOneMessage() throws Exception
	{
		deal();
		send("<*>mNg");
		await("the meld", () -> screen.actionSlots != null);
		action(Canvas.FIRE);
		action(Canvas.UP);
		expect("m\ng");
	}

	@Test
	public void roundEnd() throws Exception
	{
		deal();
		send("<*>score 3:1");
		send("<*>t");
		await("the round's end", () -> screen.state == 1);
		int frame = GameCore.frameCount;
		await("the popup", () -> GameCore.popup.shown);
		// At 100 ms a frame, ten frames put the popup about a second after the round ends.
		assertTrue(GameCore.frameCount >= frame + 10);
		assertPopup(new String[] {"流局...3:1"}, new String[] {"再来", "结束"});
		action(Canvas.FIRE);
		expect("con");
		await("the waiting screen", () -> screen.screenMode == 100);
		send("<*>1 07 Bob");
		send("<*>t");
		await("the popup", () -> GameCore.popup.shown);
		// DOWN moves to the second label, whose FIRE sends "exit" and ends the program.
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		expect("exit");
		await("the end", () -> GameCore.currentScreen == null);
	}

	/** The markup: an empty choice is skipped, and a \u001a in the body starts a new line. */
	@Test
	public void winAndLossPopups() throws Exception
	{
		deal();
		send("<*>iN");
		send("<*>nACEGIKMOQSUWbN|" + SUMMARY);
		await("the win popup", () -> GameCore.popup.shown);
		assertPopup(SUMMARY_LINES, new String[] {"再来", "结束"});
		action(Canvas.FIRE);
		expect("con");
		send("<*>1 07 Bob");
		send("<*>pA");
		// A loss adds text before the first line and offers one label.
		send("<*>zzACEGIKMOQSUWA|" + SUMMARY);
		await("the loss popup", () -> GameCore.popup.shown);
		String[] lines = SUMMARY_LINES.clone();
		lines[0] = "你放炮了。" + lines[0];
		assertPopup(lines, new String[] {"确定"});
	}

	@Test
	public void scoresAndFaces() throws Exception
	{
		seat();
		// These scores sit in private fields, read through field.
		send("<*>lhiz1 120 01a3}0205}");
		send("<*>lhiz2 90 0102}");
		send("<*>lhiz2 80 00rb}");
		await("the scores", () -> "80".equals(field("otherScoreText")));
		assertEquals("120", field("selfScoreText"));
		assertArrayEquals(new String[] {"a3", "05", null, null, null}, (String[]) field("selfScores"));
		assertArrayEquals(new String[] {"02", null, null, null, null}, (String[]) field("otherScores"));
	}

	/**
	 * setAccessible reaches private fields; a lookup failure becomes an AssertionError, so the
	 * test fails instead of throwing a checked exception.
	 */
	private Object field(String name)
	{
		try
		{
			Field field = ChatGameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(screen);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void tipsAndServerText() throws Exception
	{
		seat();
		send("<*> tip:hello");
		// The tip starts at or past the right edge of the 208-pixel screen and scrolls left until
		// it is gone.
		await("the tip to scroll", () -> screen.tipX < 208);
		assertEquals(Arrays.asList("hello"), screen.tips);
		await("the tip to leave", () -> screen.tips.isEmpty());
		send("<*>ohello");
		await("the text", () -> GameCore.popup.shown);
		assertPopup(new String[] {"hello"}, new String[0]);
		action(Canvas.FIRE);
		assertFalse(GameCore.popup.shown);
	}

	@Test
	public void inGameMenu() throws Exception
	{
		deal();
		// Key -6 opens the menu; -7 closes it without a choice only because that popup is
		// closable.
		key(-6);
		assertPopup(new String[] {"菜单"}, new String[] {"退出"});
		key(-7);
		assertFalse(GameCore.popup.shown);
		send("<*>t");
		await("the round-end popup", () -> GameCore.popup.shown);
		action(Canvas.FIRE);
		expect("con");
		assertEquals(1, screen.state);
		key(-6);
		assertPopup(new String[] {"菜单"}, new String[] {"退出"});
		action(Canvas.FIRE);
		expect("exit");
		await("the end", () -> GameCore.currentScreen == null);
	}

	@Test
	public void leaving() throws Exception
	{
		seat();
		// Messages without the "<*>" prefix are sent back unchanged.
		send("con");
		expect("con");
		await("the waiting screen", () -> screen.screenMode == 100);
		send("exit");
		expect("exit");
		await("the end", () -> GameCore.currentScreen == null);
		// Running stop and start inside the test gives a fresh program and server; "<*>xx" alone
		// must make the program close its connection.
		stop();
		start();
		send("<*>xx");
		awaitEnd();
		assertNull(GameCore.currentScreen);
	}
}
