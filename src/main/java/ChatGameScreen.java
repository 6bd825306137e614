/*
 * Runs one game screen for two seats. handleMessage turns text messages from the connection into
 * screen state. handleKey turns key presses into replies sent through GameCore.send. paint draws
 * that state each frame on a 208 × 208 area and also steps its animations. processMessages passes
 * queued messages to handleMessage and leaves those it returns 0 for in the queue. All of these
 * share the public fields, mainly the hand, the discard rows, the meld boards and the seven-slot
 * move arrays, which paint advances and commits through placeTile when they land.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatGameScreen implements GameEventSink
{
	/**
	 * Frame counter for the opponent label slide (0 to 29) and for the end-of-round banner once it
	 * is set to 40 or more; paint never increments it while it is between 30 and 39.
	 */
	public int animStep;
	/**
	 * Width of topLabel plus 16 for the face drawn before it.
	 */
	public int textWidth;
	public String bottomLabel;
	public String bottomCode;
	public String topLabel;
	public String topCode;
	public String handTiles;
	public String topMessage;
	/**
	 * Count of tiles drawn along the top for the opponent: 13 minus the tiles shown in topBoard,
	 * where field 0 counts one per character and fields 1 to 3 count three per character.
	 */
	public int slotCount;
	/**
	 * Tile character of our drawn or chosen tile; 0 means none, and paint then draws no pending
	 * tile.
	 */
	public char pendingTile;
	/**
	 * 0 means none; '+' is drawn with style 3, and a letter above '@' is drawn face up while state
	 * is negative.
	 */
	public char opponentPendingTile;
	/**
	 * Two rows of at most ten tile characters each; a tile goes to row 1 only once row 0 holds
	 * ten.
	 */
	public String[] selfDiscards;
	public String[] opponentDiscards;
	/**
	 * Four fields from splitTiles, or null when the last message carried no board data.
	 */
	public String[] leftBoard;
	public String[] topBoard;
	// Moving tile: tile, destination, steps left, x, y, target x, target y
	public char[] selfMove;
	/**
	 * Same seven-slot layout as selfMove; slot 1 uses the destination codes of placeTile.
	 */
	public char[] opponentMove;
	/**
	 * Parallel arrays: menuItems holds the tile strings shown in the pop-up, and menuLabels holds
	 * the reply sent when number key i+1 picks item i.
	 */
	public String[] menuItems;
	public String[] menuLabels;
	/**
	 * Slot i holds the offered action whose first character is ACTION_CODES[i]; a null slot shows
	 * no button and accepts no key.
	 */
	public String[] actionSlots;
	public static final char[] ACTION_CODES = new char[]{'g', 'c', 'm', 'h', 'p'};
	/**
	 * -2 means no selection, 0 to handTiles.length()-1 means a hand tile, and 13 means the pending
	 * tile.
	 */
	public int cursor;
	/**
	 * Countdowns shown near our hand (timerLeft) and near the opponent (otherTimer); -1 hides each
	 * one.
	 */
	public int timerLeft;
	public int otherTimer;
	/**
	 * 0 in play, -2 after an 's' message, 1 after an 'n' or 't' message, -1 after a 'z' message;
	 * at 1 or -1 handleKey hands keys back unhandled.
	 */
	public int state;
	public Image backImage;
	public Image cardImage;
	public Image buttonImage;
	public Image huImage;
	public Image trimImage;
	public String pendingMessage;
	public int messageTimer;
	/**
	 * Set while we pick the tile for an 'm' action; replies sent then get "m" and a newline in
	 * front.
	 */
	public boolean meldMode;
	/**
	 * Number appended to the next reply and then reset; -1 means none. It is set from a '='
	 * message.
	 */
	public int pendingNumber = -1;
	/**
	 * 100 draws the waiting table; any other value draws the game board.
	 */
	public int screenMode;
	private String score;
	public int effectType = 0;
	public Image clockImage;
	public int tipX = 208;
	/**
	 * Only the first tip is drawn, at tipX. tipX moves 5 px left each frame and goes back to 208
	 * when that tip has fully left the screen.
	 */
	public Vector tips = new Vector();
	private String selfScoreText = "";
	private String otherScoreText = "";
	/**
	 * Up to five two-character face codes per seat from a "<*>lhiz" message, drawn after the score
	 * text.
	 */
	private String[] selfScores = new String[5];
	private String[] otherScores = new String[5];
	public Image effectImage;
	public String waitText = null;
	/**
	 * Size in pixels of one tile frame in the card strip, and of the clip used when drawing it.
	 */
	private int tileWidth = 12;
	private int tileHeight = 22;

	/**
	 * Starts on the waiting table until a round message changes screenMode.
	 */
	public ChatGameScreen()
	{
		screenMode = 100;
	}

	/**
	 * Takes the face code from index 13 up to the next space, skips the word after it, and keeps
	 * the rest as bottomLabel. Example: "05 x Name" from index 13 gives code "05" and label
	 * "Name". It then resets the turn state and empties all discard rows.
	 */
	public final void startRound(String message)
	{
		int i = message.indexOf(" ", 13);
		bottomCode = message.substring(13, i);
		bottomLabel = message.substring(message.indexOf(" ", i + 1) + 1);
		animStep = 0;
		cursor = -2;
		timerLeft = -1;
		otherTimer = -1;
		selfDiscards = new String[2];
		selfDiscards[0] = "";
		selfDiscards[1] = "";
		opponentDiscards = new String[2];
		opponentDiscards[0] = "";
		opponentDiscards[1] = "";
		state = 0;
	}

	/**
	 * Returns -1000 when the key is consumed, and returns the raw key only in state 1 or -1. The
	 * checks run in a fixed order: key -6, the number-key menu, the action buttons, then cursor
	 * movement. An open menu or an offered button therefore takes a key before the cursor sees it.
	 */
	public final int handleKey(int key)
	{
		if (key == -6)
		{
			GameCore.popup.showMenu(GameCore.getString("gameS1"), true);
			return -1000;
		}
		else if (state == 1 || state == -1)
		{
			return key;
		}
		else
		{
			int gameAction = GameCore.canvas.getGameAction(key);
			if (menuItems != null)
			{
				// Key code 49 (the '1' key) picks item 0, the next code item 1, and so on; keys
				// outside the menu fall through to the checks below.
				key -= 49;
				if (key >= 0 && key < menuItems.length)
				{
					if (pendingNumber == -1)
					{
						GameCore.send(menuLabels[key]);
					}
					else
					{
						GameCore.send(menuLabels[key] + pendingNumber);
						pendingNumber = -1;
					}
					menuItems = null;
					return -1000;
				}
			}
			if (actionSlots != null)
			{
				// UP takes slot 0, LEFT slot 1, FIRE slot 2, DOWN slot 3 and RIGHT slot 4, the
				// same order as the buttons in paint. Each choice clears actionSlots, so the
				// buttons vanish after one use.
				if (actionSlots[0] != null && gameAction == Canvas.UP)
				{
					if (meldMode)
					{
						if (pendingNumber == -1)
						{
							GameCore.send("m\ng");
						}
						else
						{
							GameCore.send("m\ng" + pendingNumber);
							pendingNumber = -1;
						}
						meldMode = false;
					}
					else if (pendingNumber == -1)
					{
						GameCore.send("g");
					}
					else
					{
						GameCore.send("g" + pendingNumber);
						pendingNumber = -1;
					}
					actionSlots = null;
					timerLeft = -1;
					return -1000;
				}
				if (actionSlots[1] != null && gameAction == Canvas.LEFT)
				{
					// A slot-1 action of five or more characters lists several three-tile choices
					// after its code letter, and these go to the menu instead of being sent.
					// Example: "c123456" has length 7, so 7/3 = 2 items "123" and "456" with
					// replies "c2123" and "c2456".
					if (actionSlots[1].length() >= 5)
					{
						menuItems = new String[actionSlots[1].length() / 3];
						menuLabels = new String[menuItems.length];
						for (int i = 0; i < menuItems.length; i++)
						{
							menuItems[i] = actionSlots[1].substring(1 + i * 3, 4 + i * 3);
							menuLabels[i] = "c2" + menuItems[i];
						}
					}
					else
					{
						if (pendingNumber == -1)
						{
							GameCore.send("c2" + actionSlots[1].substring(1));
						}
						else
						{
							GameCore.send("c2" + actionSlots[1].substring(1) + pendingNumber);
							pendingNumber = -1;
						}
						timerLeft = -1;
					}
					actionSlots = null;
					return -1000;
				}
				// Enters meld mode. Character 1 becomes the pending tile, each later character is
				// offered as its own one-letter action, and the cursor moves to the pending tile.
				if (actionSlots[2] != null && gameAction == Canvas.FIRE)
				{
					String meldSlot = actionSlots[2];
					pendingTile = meldSlot.charAt(1);
					meldMode = true;
					actionSlots = null;
					for (int i = 2; i < meldSlot.length(); i++)
					{
						addAction("" + meldSlot.charAt(i));
					}
					cursor = 13;
					return -1000;
				}
				if (actionSlots[3] != null && gameAction == Canvas.DOWN)
				{
					if (meldMode)
					{
						if (pendingNumber == -1)
						{
							GameCore.send("m\nh");
						}
						else
						{
							GameCore.send("m\nh" + pendingNumber);
							pendingNumber = -1;
						}
						meldMode = false;
					}
					else if (pendingNumber == -1)
					{
						GameCore.send("h");
					}
					else
					{
						GameCore.send("h" + pendingNumber);
						pendingNumber = -1;
					}
					actionSlots = null;
					timerLeft = -1;
					return -1000;
				}
				if (actionSlots[4] != null && gameAction == Canvas.RIGHT)
				{
					if (pendingNumber == -1)
					{
						GameCore.send("p");
					}
					else
					{
						GameCore.send("p" + pendingNumber);
						pendingNumber = -1;
					}
					actionSlots = null;
					timerLeft = -1;
					return -1000;
				}
			}
			// Cursor keys only act once a selection is open, that is cursor 0 or more.
			if (cursor >= 0)
			{
				if (gameAction == Canvas.LEFT)
				{
					// LEFT from the pending tile (13) wraps to the last hand tile, and LEFT from
					// tile 0 reaches -1 and wraps to 13. RIGHT mirrors this: going past 13 lands
					// on 0.
					if (cursor == 13)
					{
						cursor = handTiles.length() - 1;
					}
					else
					{
						cursor--;
					}
					if (cursor < 0)
					{
						cursor = 13;
					}
					return -1000;
				}
				else if (gameAction == Canvas.RIGHT)
				{
					if (cursor == handTiles.length() - 1)
					{
						cursor = 13;
					}
					else
					{
						cursor++;
					}
					if (cursor > 13)
					{
						cursor = 0;
					}
					return -1000;
				}
				else if (gameAction == Canvas.FIRE)
				{
					// Sends the cursor index as decimal text. pendingNumber goes after it, or in
					// meld mode between "m" and the newline.
					if (meldMode)
					{
						if (pendingNumber == -1)
						{
							GameCore.send("m\n" + cursor);
						}
						else
						{
							GameCore.send("m" + pendingNumber + "\n" + cursor);
							pendingNumber = -1;
						}
						meldMode = false;
					}
					else if (pendingNumber == -1)
					{
						GameCore.send(cursor + "");
					}
					else
					{
						GameCore.send(cursor + "" + pendingNumber);
						pendingNumber = -1;
					}
					// A tile still flying from an earlier discard is committed first, so selfMove
					// can be reused without losing that tile.
					if (selfMove != null)
					{
						placeTile(selfMove[0], selfMove[1]);
					}
					// New move to our discard rows (destination 0) over four steps.
					selfMove = new char[7];
					selfMove[1] = 0;
					selfMove[2] = 4;
					if (cursor == 13)
					{
						selfMove[0] = pendingTile;
						selfMove[3] = 196;
						selfMove[4] = 147;
					}
					else
					{
						selfMove[0] = handTiles.charAt(cursor);
						// The start x is 208 minus 12 for each tile from the cursor to the end;
						// with 13 tiles and cursor 0 that is 208 - 156 = 52. The chosen tile
						// leaves the hand and the pending tile joins it before the sort, so the
						// hand length stays the same.
						selfMove[3] = (char) (-12 * (handTiles.length() - cursor) + 208);
						selfMove[4] = 176;
						if (cursor == handTiles.length() - 1)
						{
							handTiles = handTiles.substring(0, cursor) + pendingTile;
						}
						else
						{
							handTiles = handTiles.substring(0, cursor) + handTiles.substring(cursor + 1) + pendingTile;
						}
						handTiles = sortTiles(handTiles);
					}
					// The target is the next free slot: x = 10 + 12 × the row length, at y 110 for
					// row 0 or y 127 once row 0 holds ten.
					if (selfDiscards[0].length() < 10)
					{
						selfMove[5] = (char) (10 + selfDiscards[0].length() * 12);
						selfMove[6] = 110;
					}
					else
					{
						selfMove[5] = (char) (10 + selfDiscards[1].length() * 12);
						selfMove[6] = 127;
					}
					// The turn passes: the selection closes, the opponent's clock starts at 30 and
					// ours is hidden.
					cursor = -2;
					otherTimer = 30;
					timerLeft = -1;
					actionSlots = null;
					pendingTile = 0;
					return -1000;
				}
			}
			return -1000;
		}
	}

	/**
	 * Always returns 0. A pending result message waits 12 calls before its popup appears. The
	 * first call sets the timer to 12 and counts it down, and the call that finds the timer at 1
	 * shows the popup.
	 */
	public final byte processMessages(Vector messages)
	{
		if (pendingMessage != null)
		{
			if (messageTimer <= 0)
			{
				messageTimer = 12;
			}
			if (messageTimer == 1)
			{
				GameCore.popup.showMessage(pendingMessage);
				pendingMessage = null;
			}
			messageTimer--;
		}
		byte result;
		int i = 0;
		// A result of 1 removes the message and keeps the same index. A result of 0 leaves the
		// message queued and moves on. A negative result removes the message and stops, so any
		// later messages stay in the queue.
		while (i < messages.size())
		{
			String message = (String) messages.elementAt(i);
			result = handleMessage(message);
			if (result == 0)
			{
				i++;
				continue;
			}
			messages.removeElementAt(i);
			if (result < 0)
			{
				break;
			}
		}
		return 0;
	}

	/**
	 * Returns 1 when the message is consumed and -1 when the screen is left. It returns 0 to leave
	 * the message queued: any message without the "<*>" prefix that none of the earlier checks
	 * matched, and 'w' or 'v' while row 0 of the matching rows is empty. After the special
	 * prefixes, the type letter sits at index 3.
	 */
	private byte handleMessage(String msg)
	{
		// The seat character is at index 7, and the points run from index 9 to the next space.
		// Then come face entries, each ending in '}'. Each entry loses its first two characters,
		// and text after the last '}' is split off but not used. Example: faces "xya3}xyb1}" give
		// slots "a3" and "b1".
		if (msg.startsWith("<*>lhiz"))
		{
			char seat = msg.charAt(7);
			String rest = msg.substring(9);
			String points = rest.substring(0, rest.indexOf(" "));
			String faces = rest.substring(rest.indexOf(" ") + 1);
			System.out.println("您是" + seat + "得分是:" + points + "表情是:" + faces);
			String[] scoreSlots = new String[5];
			Vector entries = new Vector();
			int start = 0;
			for (int k = 0; k < faces.length(); k++)
			{
				if (faces.charAt(k) == '}')
				{
					entries.addElement(faces.substring(start, k));
					start = k + 1;
				}
			}
			entries.addElement(faces.substring(start));
			for (int k = 0; k < entries.size() - 1; k++)
			{
				scoreSlots[k] = String.valueOf(entries.elementAt(k)).substring(2);
			}
			// Seat '1' fills the self fields. The other seat's faces are kept unless the first
			// slot reads "rb".
			if (seat == '1')
			{
				selfScoreText = points;
				System.arraycopy(scoreSlots, 0, selfScores, 0, 5);
			}
			else
			{
				otherScoreText = points;
				if (!scoreSlots[0].equals("rb"))
				{
					System.arraycopy(scoreSlots, 0, otherScores, 0, 5);
				}
			}
			return 1;
		}
		if (msg.startsWith("<*> tip:"))
		{
			tips.addElement(msg.substring(8));
			return 1;
		}
		// Echoes "exit", detaches this screen from GameCore.currentScreen if it is the current
		// one, and returns -1 to stop processing.
		if (msg.startsWith("exit"))
		{
			GameCore.send("exit");
			if (GameCore.currentScreen == this)
			{
				GameCore.currentScreen = null;
			}
			System.gc();
			return -1;
		}
		if (msg.startsWith("<s>mj2/mj2.g"))
		{
			startRound(msg);
			GameCore.send("z");
			return 1;
		}
		if (msg.equals("con"))
		{
			GameCore.send("con");
			screenMode = 100;
			return 1;
		}
		// Does what FIRE on slot 2 does, but is triggered by the connection; it is ignored when no
		// slot-2 action is offered.
		if (msg.equals("<*>5"))
		{
			if (actionSlots == null || actionSlots[2] == null)
			{
				return 1;
			}
			String autoMeld = actionSlots[2];
			pendingTile = autoMeld.charAt(1);
			meldMode = true;
			actionSlots = null;
			for (int i = 2; i < autoMeld.length(); i++)
			{
				addAction(autoMeld.charAt(i) + "");
			}
			cursor = 13;
			return 1;
		}
		if (!msg.startsWith("<*>"))
		{
			return 0;
		}
		if (msg.startsWith("<*>score "))
		{
			score = msg.substring(9);
			return 1;
		}
		// Round start clears all round state. An exact "<*>1" means no opponent and keeps the
		// waiting table. Otherwise index 5 to 7 is the opponent's face code, index 8 onward is the
		// label, and the game board is shown.
		if (msg.startsWith("<*>1"))
		{
			animStep = 0;
			cursor = -2;
			timerLeft = -1;
			otherTimer = -1;
			selfDiscards = new String[2];
			selfDiscards[0] = "";
			selfDiscards[1] = "";
			opponentDiscards = new String[2];
			opponentDiscards[0] = "";
			opponentDiscards[1] = "";
			state = 0;
			topMessage = null;
			slotCount = 13;
			opponentPendingTile = 0;
			score = null;
			pendingTile = 0;
			actionSlots = null;
			if (msg.length() == 4)
			{
				screenMode = 100;
				topLabel = null;
				leftBoard = null;
				topBoard = null;
			}
			else
			{
				topCode = msg.substring(5, 7);
				topLabel = msg.substring(8);
				textWidth = GameCore.font.stringWidth(topLabel) + 16;
				screenMode = 0;
			}
			return 1;
		}
		if (msg.length() < 4)
		{
			return 1;
		}
		char code = msg.charAt(3);
		int pos;
		// The pieces between ';' from index 3 become actions. The first piece starts with the 'm'
		// type letter itself, so it lands in the meld slot. Example: "<*>mAB;gC" puts "mAB" in
		// slot 2 and "gC" in slot 0. Our clock then starts at 30.
		if (code == 'm')
		{
			pendingTile = 0;
			int start = 3;
			for (pos = msg.indexOf(";"); pos > 0; pos = msg.indexOf(";", start))
			{
				addAction(msg.substring(start, pos));
				start = pos + 1;
			}
			addAction(msg.substring(start));
			timerLeft = 30;
			return 1;
		}
		// The '+' itself is stored, so paint draws the opponent's pending tile with style 3, and
		// their clock starts.
		if (code == '+')
		{
			opponentPendingTile = code;
			otherTimer = 30;
			return 1;
		}
		// The tile at index 4 flies from (0, 22) to the opponent's next free slot over four steps.
		// Example: with three tiles in row 0, x = 208 - 36 - 12 - 10 = 150 at y 57. Our clock then
		// starts.
		if (code == '-')
		{
			opponentPendingTile = 0;
			if (msg.length() > 4)
			{
				if (opponentMove != null)
				{
					placeTile(opponentMove[0], opponentMove[1]);
				}
				opponentMove = new char[7];
				opponentMove[0] = msg.charAt(4);
				opponentMove[1] = 1;
				opponentMove[2] = 4;
				opponentMove[3] = 0;
				opponentMove[4] = 22;
				if (opponentDiscards[0].length() < 10)
				{
					opponentMove[5] = (char) (208 - opponentDiscards[0].length() * 12 - 12 - 10);
					opponentMove[6] = 57;
				}
				else
				{
					opponentMove[5] = (char) (208 - opponentDiscards[1].length() * 12 - 12 - 10);
					opponentMove[6] = 40;
				}
			}
			otherTimer = -1;
			timerLeft = 30;
			return 1;
		}
		// The tile at index 4 becomes our pending tile, each later character becomes a one-letter
		// action, and the cursor starts on the pending tile.
		if (code == 'i')
		{
			pendingTile = msg.charAt(4);
			for (pos = 5; pos < msg.length(); pos++)
			{
				addAction(msg.charAt(pos) + "");
			}
			cursor = 13;
			return 1;
		}
		// Sets our meld board. "xx" instead closes the screen, and a message with no data clears
		// the board.
		if (code == 'x')
		{
			if (msg.length() > 4)
			{
				if (msg.charAt(4) == 'x')
				{
					if (GameCore.currentScreen == this)
					{
						GameCore.currentScreen = null;
					}
					System.gc();
					return -1;
				}
				leftBoard = new String[4];
				splitTiles(msg.substring(4), leftBoard);
			}
			else
			{
				leftBoard = null;
			}
			return 1;
		}
		// Sets the opponent meld board, and the top tile count drops by the tiles it shows.
		if (code == 'y')
		{
			if (msg.length() > 4)
			{
				topBoard = new String[4];
				int shown = splitTiles(msg.substring(4), topBoard);
				slotCount = 13 - shown;
			}
			else
			{
				topBoard = null;
			}
			return 1;
		}
		// Each character after index 3 becomes a menu choice of four copies. Example: 'A' gives
		// item "AAAA" with reply "gA".
		if (code == 'k')
		{
			menuItems = new String[msg.length() - 4];
			menuLabels = new String[menuItems.length];
			for (int i = 0; i < menuItems.length; i++)
			{
				char kongTile = msg.charAt(i + 4);
				menuItems[i] = kongTile + "" + kongTile + "" + kongTile + "" + kongTile;
				menuLabels[i] = "g" + kongTile;
			}
			return 1;
		}
		// Takes back our last discard, from row 1 when that row has tiles. A flying tile is
		// committed first so the removal can reach it. With row 0 empty the message stays queued
		// and is retried on the next call.
		if (code == 'w')
		{
			if (selfDiscards[0].length() == 0)
			{
				return 0;
			}
			if (selfMove != null)
			{
				placeTile(selfMove[0], selfMove[1]);
			}
			if (selfDiscards[1].length() > 0)
			{
				selfDiscards[1] = selfDiscards[1].substring(0, selfDiscards[1].length() - 1);
			}
			else
			{
				selfDiscards[0] = selfDiscards[0].substring(0, selfDiscards[0].length() - 1);
			}
			return 1;
		}
		if (code == 'v')
		{
			if (opponentDiscards[0].length() == 0)
			{
				return 0;
			}
			if (opponentMove != null)
			{
				placeTile(opponentMove[0], opponentMove[1]);
			}
			if (opponentDiscards[1].length() > 0)
			{
				opponentDiscards[1] = opponentDiscards[1].substring(0, opponentDiscards[1].length() - 1);
			}
			else
			{
				opponentDiscards[0] = opponentDiscards[0].substring(0, opponentDiscards[0].length() - 1);
			}
			return 1;
		}
		// Index 4 onward becomes the top tile line. State -2 still accepts hand messages.
		if (code == 's')
		{
			topMessage = msg.substring(4);
			state = -2;
			return 1;
		}
		// Sets an optional top line and state 1, then queues for processMessages a prompt whose
		// choices send "con" and "exit", with the score text appended if one arrived.
		if (code == 't')
		{
			if (msg.length() > 4)
			{
				topMessage = msg.substring(4);
			}
			if (score == null)
			{
				pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>流局...";
			}
			else
			{
				pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>流局..." + score;
			}
			state = 1;
			return 1;
		}
		if (code == 'u')
		{
			if (score == null)
			{
				pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>对方认输了...";
			}
			else
			{
				pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>对方认输了..." + score;
			}
			return 1;
		}
		if (code == 'o')
		{
			GameCore.popup.showText(msg.substring(4), '0');
			return 1;
		}
		// Replaces our discard rows outright and splits them after ten tiles. Any flying tile is
		// dropped, not committed.
		if (code == 'p')
		{
			selfMove = null;
			selfDiscards[0] = msg.substring(4);
			if (selfDiscards[0].length() > 10)
			{
				selfDiscards[1] = selfDiscards[0].substring(10);
				selfDiscards[0] = selfDiscards[0].substring(0, 10);
			}
			return 1;
		}
		if (code == 'q')
		{
			opponentMove = null;
			opponentDiscards[0] = msg.substring(4);
			if (opponentDiscards[0].length() > 10)
			{
				opponentDiscards[1] = opponentDiscards[0].substring(10);
				opponentDiscards[0] = opponentDiscards[0].substring(0, 10);
			}
			return 1;
		}
		// State becomes 1, the banner starts at animStep 40, and the opponent's flying tile is
		// committed. The text from index 4 up to '|' becomes the top line.
		if (code == 'n')
		{
			effectType = 1;
			state = 1;
			if (opponentMove != null)
			{
				placeTile(opponentMove[0], opponentMove[1]);
			}
			pos = msg.indexOf("|");
			topMessage = msg.substring(4, pos);
			if (animStep < 40)
			{
				animStep = 40;
			}
			// With no pending tile, the opponent's last discard is taken off their rows and flown
			// over six steps to (196, 135) as our pending tile (destination 2). Example: with 4
			// tiles left in row 0, the start is x = 208 - 48 - 12 = 148 at y 37.
			if (pendingTile == 0)
			{
				effectType = 4;
				char tile;
				char startY = 0;
				int startX = 0;
				if (opponentDiscards[1].length() > 0)
				{
					tile = opponentDiscards[1].charAt(opponentDiscards[1].length() - 1);
					opponentDiscards[1] = opponentDiscards[1].substring(0, opponentDiscards[1].length() - 1);
					startX = 208 - opponentDiscards[1].length() * 12 - 12;
					startY = 24;
				}
				else
				{
					tile = opponentDiscards[0].charAt(opponentDiscards[0].length() - 1);
					opponentDiscards[0] = opponentDiscards[0].substring(0, opponentDiscards[0].length() - 1);
					startX = 208 - opponentDiscards[0].length() * 12 - 12;
					startY = 37;
				}
				selfMove = new char[7];
				selfMove[0] = tile;
				selfMove[1] = 2;
				selfMove[2] = 6;
				selfMove[3] = (char) startX;
				selfMove[4] = startY;
				selfMove[5] = 196;
				selfMove[6] = 135;
			}
			// The summary after '|' is formatted only when no score text has arrived.
			if (score == null)
			{
				pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>" + formatSummary(msg.substring(pos + 1));
			}
			else
			{
				pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>" + score;
			}
			return 1;
		}
		// State -1 makes handleKey pass keys through. The banner starts at 40, and the prompt
		// offers only the exit choice. The text from index 5 up to '|' becomes the top line.
		if (code == 'z')
		{
			pos = msg.indexOf("|");
			topMessage = msg.substring(5, pos);
			pendingMessage = "<pmg(c:[\u001bexit]确定|)>";
			state = -1;
			animStep = 40;
			// 'z' at index 4 pulls back the last own discard and flies it to the opponent's pending
			// slot (destination 3).
			if (msg.charAt(4) == 'z')
			{
				if (selfMove != null)
				{
					placeTile(selfMove[0], selfMove[1]);
				}
				pendingMessage += "你放炮了。";
				effectType = 2;
				char tile;
				char startY = 0;
				int startX = 0;
				if (selfDiscards[1].length() > 0)
				{
					tile = selfDiscards[1].charAt(selfDiscards[1].length() - 1);
					selfDiscards[1] = selfDiscards[1].substring(0, selfDiscards[1].length() - 1);
					// The start x is the remaining row length × 12. Example: 9 tiles left in row 0
					// gives x 108 at y 140.
					startX = selfDiscards[1].length() * 12;
					startY = 153;
				}
				else
				{
					tile = selfDiscards[0].charAt(selfDiscards[0].length() - 1);
					selfDiscards[0] = selfDiscards[0].substring(0, selfDiscards[0].length() - 1);
					startX = selfDiscards[0].length() * 12;
					startY = 140;
				}
				opponentMove = new char[7];
				opponentMove[0] = tile;
				opponentMove[1] = 3;
				opponentMove[2] = 6;
				opponentMove[3] = (char) startX;
				opponentMove[4] = startY;
				opponentMove[5] = 0;
				opponentMove[6] = 19;
			}
			else
			{
				pendingMessage += "对手自摸。";
				effectType = 3;
				// Here index 4 is the opponent's tile, drawn face up at the top while state is
				// negative.
				opponentPendingTile = msg.charAt(4);
			}
			if (score != null)
			{
				pendingMessage += score;
			}
			else
			{
				pendingMessage += formatSummary(msg.substring(pos + 1));
			}
			return 1;
		}
		// Closes meld mode and the menu, and sets pendingNumber from index 5 onward when present.
		// The tile at index 4 then flies from (199, 151) over four steps, with a target x of 9 per
		// tile already in the row.
		if (code == '=')
		{
			meldMode = false;
			menuItems = null;
			if (msg.length() > 5)
			{
				pendingNumber = Integer.parseInt(msg.substring(5));
			}
			selfMove = new char[7];
			selfMove[0] = msg.charAt(4);
			selfMove[1] = 0;
			selfMove[2] = 4;
			selfMove[3] = 199;
			selfMove[4] = 151;
			if (selfDiscards[0].length() < 10)
			{
				selfMove[5] = (char) (selfDiscards[0].length() * 9);
				selfMove[6] = 140;
			}
			else
			{
				selfMove[5] = (char) (selfDiscards[1].length() * 9);
				selfMove[6] = 153;
			}
			cursor = -2;
			otherTimer = 30;
			timerLeft = -1;
			actionSlots = null;
			pendingTile = 0;
			return 1;
		}
		// Tile characters 'A' to '[' and 'b' to 'h' at index 3 mark a hand message.
		if ((code >= 'A' && code <= '[') || (code >= 'b' && code <= 'h'))
		{
			if (state == 0 || state == -2)
			{
				// In play, everything from index 3 is the hand, and the top tile count is worked
				// out again from topBoard with the same weights as splitTiles.
				handTiles = msg.substring(3);
				slotCount = 13;
				if (topBoard != null)
				{
					for (int row = 0; row < 4; row++)
					{
						if (topBoard[row] != null)
						{
							if (row == 0)
							{
								slotCount = slotCount - topBoard[row].length();
							}
							else
							{
								slotCount = slotCount - topBoard[row].length() * 3;
							}
						}
					}
				}
			}
			else if (state == 1)
			{
				// In state 1 the text before '|' becomes the top line, and the summary after it
				// goes into the prompt.
				pos = msg.indexOf("|");
				topMessage = msg.substring(0, pos);
				if (score == null)
				{
					pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>" + formatSummary(msg.substring(pos + 1));
				}
				else
				{
					pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>" + formatSummary(msg.substring(pos + 1)) + score;
				}
			}
			return 1;
		}
		if (msg.startsWith("<*>"))
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Input is a total followed by name, count pairs, all separated by commas, and it needs at
	 * least one comma. Example "8,A,2,B,6": a header with 8, then marker+"A", " 2台", marker+"B",
	 * and finally "6台". The last count gets no leading space because the loop ends before it.
	 */
	private static String formatSummary(String str)
	{
		String result = "";
		int index = str.indexOf(",");
		result += "本局共" + str.substring(0, index) + "台，其中：";
		str = str.substring(index + 1);
		// Entries alternate between a name (prefixed by \u001a) and its count (followed by 台)
		boolean nameNext = true;
		for (index = str.indexOf(","); index > 0; str = str.substring(index + 1), index = str.indexOf(","))
		{
			result += nameNext ? "\u001a" : " ";
			result += str.substring(0, index);
			if (!nameNext)
			{
				result += "台";
			}
			nameNext = !nameNext;
		}
		result += str + "台";
		return result;
	}

	/**
	 * Creates the five slots on first use. A later action with the same code replaces the earlier
	 * one, and a code outside ACTION_CODES is dropped. The action must not be empty.
	 */
	private void addAction(String action)
	{
		if (actionSlots == null)
		{
			actionSlots = new String[5];
		}
		for (int i = 0; i < ACTION_CODES.length; i++)
		{
			if (action.charAt(0) == ACTION_CODES[i])
			{
				actionSlots[i] = action;
				break;
			}
		}
	}

	/**
	 * Splits data at the first three '|' into four fields, leaving empty fields null. It returns
	 * the tile count: one per character in field 0 and three per character in the other fields.
	 * Example "AB|C||D": "AB" counts 2, "C" counts 3, field 2 is skipped, "D" counts 3, for a
	 * total of 8.
	 */
	private static int splitTiles(String data, String[] out)
	{
		int count = 0;
		int first = data.indexOf("|");
		int second = data.indexOf("|", first + 1);
		int third = data.indexOf("|", second + 1);
		if (first > 0)
		{
			out[0] = data.substring(0, first);
			count += out[0].length();
		}
		if (second > first + 1)
		{
			out[1] = data.substring(first + 1, second);
			count += out[1].length() * 3;
		}
		if (third > second + 1)
		{
			out[2] = data.substring(second + 1, third);
			count += out[2].length() * 3;
		}
		if (data.length() > third + 1)
		{
			out[3] = data.substring(third + 1);
			count += out[3].length() * 3;
		}
		return count;
	}

	/**
	 * Maps a tile character to its sprite frame: 'A' to '[' give 0 to 26, and 'b' onward give 27
	 * onward. Example: 'C' gives 2 and 'd' gives 29.
	 */
	private static int tileIndex(char tile)
	{
		if (tile <= '[')
		{
			return tile - 65;
		}
		return tile - 98 + 27;
	}

	/**
	 * Destination 0 appends to own discard rows, 1 to the opponent's rows, 2 makes the tile the
	 * pending tile and 3 the opponent's pending tile. A row holds ten tiles; later tiles go to row 1.
	 * The matching move is cleared so it is not applied twice.
	 */
	private void placeTile(char tile, char where)
	{
		if (where == 0)
		{
			if (selfDiscards[0].length() < 10)
			{
				selfDiscards[0] = selfDiscards[0] + tile;
			}
			else
			{
				selfDiscards[1] = selfDiscards[1] + tile;
			}
			selfMove = null;
		}
		else if (where == 1)
		{
			if (opponentDiscards[0].length() < 10)
			{
				opponentDiscards[0] = opponentDiscards[0] + tile;
			}
			else
			{
				opponentDiscards[1] = opponentDiscards[1] + tile;
			}
			opponentMove = null;
		}
		else if (where == 2)
		{
			pendingTile = tile;
			selfMove = null;
		}
		else if (where == 3)
		{
			opponentPendingTile = tile;
			opponentMove = null;
		}
	}

	/**
	 * Each call both draws and moves state forward: the timers, moves, animStep and the tip scroll
	 * all step once per call.
	 */
	public final void paint(Graphics g)
	{
		int topY;
		switch (screenMode)
		{
			case 100:
				drawBackground(g);
				drawTableLabels(g);
				g.setColor(16777215);
				g.setClip(0, 0, 208, 208);
				topY = 208 - GameCore.fontHeight;
				g.drawString("(" + selfScoreText + "\u5206", 16, topY, 20);
				// selfCount is the number of leading non-null faces, or 5 when all are set; the
				// closing parenthesis goes after that many 16 px faces.
				int selfCount = 0;
				for (int i = 0; i < selfScores.length; i++)
				{
					if (selfScores[i] == null)
					{
						selfCount = i;
						break;
					}
					if (i == 4)
					{
						selfCount = 5;
					}
				}
				for (int i = 0; i < selfScores.length; i++)
				{
					if (selfScores[i] == null)
						continue;
					// The first character of a face code picks the row ('0'-'9' give 0-9, 'a'
					// onward gives 10 onward) and the second picks the column in rows of nine.
					// Example: "a3" gives 10 × 9 + 3 = 93.
					char row = selfScores[i].charAt(0);
					if (row >= 'a')
					{
						row = (char) (row - 'a' + 10);
					}
					else
					{
						row = (char) (row - 48);
					}
					GameCore.drawFace(g, 16 + GameCore.font.stringWidth("(" + selfScoreText + "\u5206") + i * 16, topY, row * 9 + (selfScores[i].charAt(1) - 48));
				}
				g.drawString(")", 16 + GameCore.font.stringWidth("(" + selfScoreText + "\u5206") + selfCount * 16, topY, 20);
				drawWaitingText(g);
				break;
			default:
				drawBackground(g);
				int labelX;
				// Buttons sit 41 px apart on the bottom line, and slot i uses frame i of the
				// button strip.
				if (actionSlots != null)
				{
					for (int i = 0; i < actionSlots.length; i++)
					{
						if (actionSlots[i] != null)
						{
							drawButton(g, 41 * i, 191, i);
						}
					}
				}
				if (handTiles != null)
				{
					// The hand is right-aligned to end at x 192. Example: 13 tiles start at 208 -
					// 156 - 16 = 36.
					drawTileString(g, handTiles, 208 - 12 * handTiles.length() - 16, 166, cursor, state == 1 ? 2 : 1, 1);
				}
				if (topMessage != null)
				{
					drawTileString(g, topMessage, 16, 3, -2, 2, 1);
				}
				else if (slotCount > 0)
				{
					for (int i = 0; i < slotCount; i++)
					{
						drawCard(g, 16 + 12 * i, 3, i, 3);
					}
				}
				for (int i = 0; i < 2; i++)
				{
					drawTileString(g, selfDiscards[i], 10, 17 * i + 110, -2, 2, 1);
				}
				// The opponent rows run leftward from x 186 (pitch -1). Row 1 at y 40 is drawn
				// before row 0 at y 57.
				for (int i = 1; i >= 0; i--)
				{
					drawTileString(g, opponentDiscards[i], 186, -17 * i + 37 + 20, -2, 2, -1);
				}
				// While selected, the pending tile is lifted to y 162 with a trim under it.
				if (pendingTile > 0)
				{
					if (cursor == 13)
					{
						drawTrim(g, 197, 186);
						drawCard(g, 196, 162, tileIndex(pendingTile), state == 1 ? 2 : 1);
					}
					else
					{
						drawCard(g, 196, 166, tileIndex(pendingTile), state == 1 ? 2 : 1);
					}
				}
				if (opponentPendingTile > 0)
				{
					// While state is negative, only letter tiles above '@' are drawn. Otherwise
					// style 3 is used, which ignores the tile value.
					if (state < 0)
					{
						if (opponentPendingTile > '@')
						{
							drawCard(g, 0, 3, tileIndex(opponentPendingTile), 2);
						}
					}
					else
					{
						drawCard(g, 0, 3, opponentPendingTile, 3);
					}
				}
				if (leftBoard != null)
				{
					drawTileRows(g, leftBoard, 10, 166, true);
				}
				if (topBoard != null)
				{
					// The opponent board starts right of the top tiles, at 12 px each plus 42. Its
					// fourth tiles in field 3 show their faces once state is not 0.
					drawTileRows(g, topBoard, slotCount * 12 + 52 - 10, 3, state != 0);
				}
				// Each countdown shows the clock on even values and the number on odd ones. It
				// drops by one on frames where GameCore.frameCount is a multiple of 6, and
				// disappears once it falls below 0.
				if (timerLeft >= 0)
				{
					if (clockImage == null)
					{
						clockImage = GameCore.loadImage("clock");
					}
					if (timerLeft % 2 == 0)
					{
						g.setClip(0, 0, 208, 208);
						g.setClip(169, 148, 16, 16);
						g.drawImage(clockImage, 169, 148, 20);
					}
					else
					{
						GameCore.drawNumber(g, 169, 151, timerLeft + "", 0);
					}
					if (GameCore.frameCount % 6 == 0)
					{
						timerLeft--;
					}
				}
				if (otherTimer >= 0)
				{
					if (clockImage == null)
					{
						clockImage = GameCore.loadImage("clock");
					}
					if (otherTimer % 2 == 0)
					{
						g.setClip(0, 0, 208, 208);
						g.setClip(29, 26, 16, 16);
						g.drawImage(clockImage, 29, 26, 20);
					}
					else
					{
						GameCore.drawNumber(g, 29, 26, otherTimer + "", 0);
					}
					if (GameCore.frameCount % 6 == 0)
					{
						otherTimer--;
					}
				}
				if (menuItems != null)
				{
					// The menu box is centred on y 104 with 23 px per row; two items give top =
					// 80. Row labels start at 1 to match the number keys.
					int top = 104 - 12 * menuItems.length;
					g.setClip(0, 0, 208, 208);
					g.setColor(2162464);
					g.fillRect(72, top - 2, 64, 23 * menuItems.length + 4);
					g.setColor(16777215);
					g.fillRect(74, top, 60, 23 * menuItems.length);
					for (int i = 0; i < menuItems.length; i++)
					{
						GameCore.drawNumber(g, 76, top + i * 23 + 4, (i + 1) + "", 0);
						drawTileString(g, menuItems[i], 84, top + i * 23, -2, 2, 1);
					}
				}
				if (selfMove != null)
				{
					if (selfMove[2] > 0)
					{
						// Each step covers the remaining distance divided by the steps left, so
						// the last step divides by 1 and lands exactly on the target. Example: 100
						// px over 4 steps moves 25, 25, 25 and 25.
						selfMove[3] += (selfMove[5] - selfMove[3]) / selfMove[2];
						selfMove[4] += (selfMove[6] - selfMove[4]) / selfMove[2];
						selfMove[2]--;
						drawCard(g, selfMove[3], selfMove[4], tileIndex(selfMove[0]), 2);
					}
					drawCard(g, selfMove[3], selfMove[4], tileIndex(selfMove[0]), 2);
					// A finished move is committed to its destination by placeTile, which also
					// clears it.
					if (selfMove[2] < 1)
					{
						placeTile(selfMove[0], selfMove[1]);
						selfMove = null;
					}
				}
				if (opponentMove != null)
				{
					if (opponentMove[2] > 0)
					{
						opponentMove[3] += (opponentMove[5] - opponentMove[3]) / opponentMove[2];
						opponentMove[4] += (opponentMove[6] - opponentMove[4]) / opponentMove[2];
						opponentMove[2]--;
						drawCard(g, opponentMove[3], opponentMove[4], tileIndex(opponentMove[0]), 2);
					}
					drawCard(g, opponentMove[3], opponentMove[4], tileIndex(opponentMove[0]), 2);
					if (opponentMove[2] < 1)
					{
						placeTile(opponentMove[0], opponentMove[1]);
						opponentMove = null;
					}
				}
				int otherCount = 0;
				for (int i = 0; i < otherScores.length; i++)
				{
					if (otherScores[i] == null)
					{
						otherCount = i;
						break;
					}
					if (i == 4)
					{
						otherCount = 5;
					}
				}
				// The opponent label slides in over steps 0-7, holds for steps 8-22 and slides out
				// over steps 23-29, moving a sixth of its total width per step. Example: a width
				// of 120 gives 20 px per step, so x is 148 at step 3 and 68 while holding.
				if (animStep < 30)
				{
					if (animStep < 8)
					{
						labelX = 208 - (textWidth + GameCore.font.stringWidth("(" + otherScoreText + "\u5206") + otherCount * 16) / 6 * animStep;
					}
					else if (animStep < 23)
					{
						labelX = 208 - (textWidth + GameCore.font.stringWidth("(" + otherScoreText + "\u5206") + otherCount * 16) / 6 * 7;
					}
					else
					{
						labelX = 208 - (textWidth + GameCore.font.stringWidth("(" + otherScoreText + "\u5206") + otherCount * 16) / 6 * (30 - animStep);
					}
					GameCore.drawFace(g, labelX, 22, (topCode.charAt(0) - 48) * 9 + (topCode.charAt(1) - 48));
					drawLabel(g, labelX + 16, 22, topLabel);
					g.setClip(0, 0, 208, 208);
					g.setColor(16777215);
					// A score text of "r" hides the score shown in parentheses.
					if (!otherScoreText.equals("r"))
					{
						g.drawString("(" + otherScoreText + "\u5206", labelX + 16 + GameCore.font.stringWidth(topLabel), 22, 20);
					}
					for (int i = 0; i < otherScores.length; i++)
					{
						if (otherScores[i] == null)
							continue;
						char row = otherScores[i].charAt(0);
						if (row >= 'a')
						{
							row = (char) (row - 'a' + 10);
						}
						else
						{
							row = (char) (row - 48);
						}
						GameCore.drawFace(g, labelX + 16 + GameCore.font.stringWidth(topLabel) + GameCore.font.stringWidth("(" + otherScoreText + "\u5206") + i * 16, 22, row * 9 + (otherScores[i].charAt(1) - 48));
					}
					if (!otherScoreText.equals("r"))
					{
						g.drawString(")", labelX + 16 + GameCore.font.stringWidth(topLabel) + GameCore.font.stringWidth("(" + otherScoreText + "\u5206") + otherCount * 16, 22, 20);
					}
					animStep++;
				}
				else if (animStep >= 40)
				{
					// From step 40 the banner slides in over five frames toward y 84. At step 40
					// it sits at 84 + state × 100, so it comes from below in state 1 and from
					// above in state -1.
					int bannerY = 84;
					if (animStep < 45)
					{
						bannerY += state * (45 - animStep) * 20;
					}
					drawEffect(effectType, g);
					drawHu(g, 79, bannerY);
					animStep++;
				}
				break;
		}
		// The first tip scrolls over a white strip at mid-height. Once its right edge passes x 0
		// it is removed, and the next tip starts at 208.
		if (!tips.isEmpty())
		{
			if (tipX > -GameCore.font.stringWidth(tips.elementAt(0).toString()))
			{
				g.setClip(0, 0, 208, 208);
				g.setColor(16777215);
				g.fillRect(tipX, 104 - GameCore.fontHeight / 2, GameCore.font.stringWidth(tips.elementAt(0).toString()), GameCore.fontHeight);
				g.setColor(0);
				g.drawString(tips.elementAt(0).toString(), tipX, 104 - GameCore.fontHeight / 2, 20);
				tipX -= 5;
			}
			else
			{
				tipX = 208;
				tips.removeElementAt(0);
			}
		}
	}

	/**
	 * Loads "fp" for even effect types and "zm" for odd ones on every call. Types 1 and 2 are
	 * drawn at the bottom edge and types 3 and 4 at the top, centred horizontally.
	 */
	private void drawEffect(int n, Graphics g)
	{
		int i = 0;
		if (n % 2 == 0)
		{
			effectImage = GameCore.loadImage("fp");
		}
		else
		{
			effectImage = GameCore.loadImage("zm");
		}
		if (n < 3)
		{
			i = 208 - effectImage.getHeight();
		}
		g.setClip(0, 0, 208, 208);
		g.drawImage(effectImage, 104 - effectImage.getWidth() / 2, i, 20);
	}

	/**
	 * Draws only while no opponent label is known: two lines on white boxes, centred around y 104.
	 */
	private void drawWaitingText(Graphics g)
	{
		if (topLabel != null)
			return;
		g.setClip(0, 0, 208, 208);
		waitText = "请等待别的朋友加入游戏";
		g.setColor(16777215);
		g.fillRect(104 - GameCore.font.stringWidth(waitText) / 2, 104 - GameCore.fontHeight, GameCore.font.stringWidth(waitText), GameCore.fontHeight);
		g.setColor(0);
		g.drawString(waitText, 104 - GameCore.font.stringWidth(waitText) / 2, 104 - GameCore.fontHeight, 20);
		waitText = "按左键小菜单可边打边聊";
		g.setColor(16777215);
		g.fillRect(104 - GameCore.font.stringWidth(waitText) / 2, 104, GameCore.font.stringWidth(waitText), GameCore.fontHeight);
		g.setColor(0);
		g.drawString(waitText, 104 - GameCore.font.stringWidth(waitText) / 2, 104, 20);
	}

	/**
	 * Draws the seat faces in the bottom-left and top-right corners and tile frames 27-33 in a row
	 * at y 61. It also draws four rows of 13 tiles in frame 34, starting at x 104 - 78 = 26.
	 */
	private void drawTableLabels(Graphics g)
	{
		if (bottomLabel != null)
		{
			GameCore.drawFace(g, 0, 192, (bottomCode.charAt(0) - 48) * 9 + (bottomCode.charAt(1) - 48));
		}
		if (topLabel != null)
		{
			GameCore.drawFace(g, 168, 0, (topCode.charAt(0) - 48) * 9 + (topCode.charAt(1) - 48));
		}
		for (int i = 0; i < 7; i++)
		{
			drawCard(g, 62 + i * tileWidth, 61, 27 + i, 2);
		}
		for (int i = 0; i < 13; i++)
		{
			drawCard(g, 104 - 13 * tileWidth / 2 + i * tileWidth, 30, 0, 4);
			drawCard(g, 104 - 13 * tileWidth / 2 + i * tileWidth, 25, 0, 4);
			drawCard(g, 104 - 13 * tileWidth / 2 + i * tileWidth, 158, 0, 4);
			drawCard(g, 104 - 13 * tileWidth / 2 + i * tileWidth, 153, 0, 4);
		}
	}

	/**
	 * Builds a 208 × 208 off-screen image once and reuses it. Each 17 × 32 cell of a 13 × 7 grid
	 * (221 × 224, covering the screen) shows the strip of "back" that starts at x 116. The left
	 * 116 × 32 of "back" is then drawn at (46, 78). If "back" does not load, the blank image is
	 * still kept and drawn.
	 */
	private void drawBackground(Graphics g)
	{
		if (backImage == null)
		{
			backImage = Image.createImage(208, 208);
			Graphics g1 = backImage.getGraphics();
			Image bg = GameCore.loadImage("back");
			if (bg != null)
			{
				for (int y = 0; y < 7; y++)
				{
					int iy = y * 32;
					for (int x = 0; x < 13; x++)
					{
						int ix = x * 17;
						g1.setClip(ix, iy, 17, 32);
						g1.drawImage(bg, ix - 116, iy, 20);
					}
				}
				g1.setClip(46, 78, 116, 32);
				g1.drawImage(bg, 46, 78, 20);
			}
		}
		if (backImage != null)
		{
			g.setClip(0, 0, 208, 208);
			g.drawImage(backImage, 0, 0, 20);
		}
	}

	/**
	 * Draws frame tile of the 12 px card_mj strip inside one 12 × 22 cell, together with a trim
	 * frame. Style 1 uses trim frame 0 with the tile 4 px lower, and style 2 puts trim frame 1 at
	 * the bottom. Styles 3 and above draw the fixed frame 34 (408 / 12) with trim frame 1 or 2.
	 * Nothing is drawn if either image is null.
	 */
	private void drawCard(Graphics g, int vx, int vy, int tile, int style)
	{
		if (cardImage == null)
		{
			cardImage = GameCore.loadImage("card_mj");
		}
		if (trimImage == null)
		{
			trimImage = GameCore.loadImage("trim");
		}
		if (cardImage == null || trimImage == null)
		{
			return;
		}
		g.setClip(vx, vy, tileWidth, tileHeight);
		if (style == 1)
		{
			g.drawImage(trimImage, vx, vy, 20);
			g.drawImage(cardImage, vx - tileWidth * tile, vy + 4, 20);
		}
		else if (style == 2)
		{
			g.drawImage(cardImage, vx - tileWidth * tile, vy, 20);
			g.drawImage(trimImage, vx - tileWidth, vy + 17, 20);
		}
		else if (style == 3)
		{
			g.drawImage(trimImage, vx - tileWidth, vy, 20);
			g.drawImage(cardImage, vx - 408, vy + 4, 20);
		}
		else
		{
			g.drawImage(cardImage, vx - 408, vy, 20);
			g.drawImage(trimImage, vx - 2 * tileWidth, vy + 17, 20);
		}
	}

	/**
	 * Draws tiles pitch × 12 px apart. The tile at cursorPos is raised 4 px with a trim under it,
	 * and y goes back down for the next tile. Callers pass -2 when there is no cursor.
	 */
	private void drawTileString(Graphics g, String tiles, int x, int y, int cursorPos, int style, int pitch)
	{
		if (tiles == null)
			return;
		for (int i = 0; i < tiles.length(); i++)
		{
			char tile = tiles.charAt(i);
			if (i == cursorPos)
			{
				y -= 4;
				drawTrim(g, x + pitch * i * tileWidth + 1, y + tileHeight + 2);
			}
			if (i == cursorPos + 1)
			{
				y += 4;
			}
			drawCard(g, x + pitch * i * tileWidth, y, tileIndex(tile), style);
		}
	}

	/**
	 * Draws field 0 tile by tile. Each character of fields 1-3 then takes a 36 px group: three
	 * copies in field 1, and three copies plus a fourth raised 4 px over the middle in field 2.
	 * Field 3 gets three frame-34 tiles plus a fourth that shows its face only when showFaces is
	 * set.
	 */
	private void drawTileRows(Graphics g, String[] rows, int baseX, int baseY, boolean showFaces)
	{
		int vx = baseX;
		int vy = baseY;
		if (rows[0] != null)
		{
			drawTileString(g, rows[0], vx, vy, -2, 2, 1);
			vx += rows[0].length() * tileWidth;
		}
		if (rows[1] != null)
		{
			for (int i = 0; i < rows[1].length(); i++)
			{
				for (int k = 0; k < 3; k++)
				{
					drawCard(g, vx + k * tileWidth, vy, tileIndex(rows[1].charAt(i)), 2);
				}
				vx += 36;
			}
		}
		if (rows[2] != null)
		{
			for (int i = 0; i < rows[2].length(); i++)
			{
				for (int k = 0; k < 3; k++)
				{
					drawCard(g, vx + k * tileWidth, vy, tileIndex(rows[2].charAt(i)), 2);
				}
				drawCard(g, vx + tileWidth, vy - 4, tileIndex(rows[2].charAt(i)), 2);
				vx += 36;
			}
		}
		if (rows[3] != null)
		{
			for (int i = 0; i < rows[3].length(); i++)
			{
				for (int k = 0; k < 3; k++)
				{
					drawCard(g, vx + k * tileWidth, vy, 0, 4);
				}
				if (showFaces)
				{
					drawCard(g, vx + tileWidth, vy - 4, tileIndex(rows[3].charAt(i)), 2);
				}
				else
				{
					drawCard(g, vx + tileWidth, vy - 4, 0, 4);
				}
				vx += 36;
			}
		}
	}

	/**
	 * index selects a frame of the 22 × 14 button strip.
	 */
	private void drawButton(Graphics g, int vx, int vy, int index)
	{
		if (buttonImage == null)
		{
			buttonImage = GameCore.loadImage("ptn");
		}
		if (buttonImage != null)
		{
			g.setClip(vx, vy, 22, 14);
			g.drawImage(buttonImage, vx - 22 * index, vy, 20);
		}
	}

	/**
	 * Draws the part of the trim strip from x 36, clipped to 10 × 4, as the cursor marker.
	 */
	private void drawTrim(Graphics g, int vx, int vy)
	{
		if (trimImage == null)
		{
			trimImage = GameCore.loadImage("trim");
		}
		if (trimImage != null)
		{
			g.setClip(vx, vy, 10, 4);
			g.drawImage(trimImage, vx - 36, vy, 20);
		}
	}

	private void drawHu(Graphics g, int vx, int vy)
	{
		if (huImage == null)
		{
			huImage = GameCore.loadImage("hu");
		}
		if (huImage != null)
		{
			g.setClip(vx, vy, 50, 40);
			g.drawImage(huImage, vx, vy, 20);
		}
	}

	private static void drawLabel(Graphics g, int x, int y, String text)
	{
		g.setClip(x, y, 208, GameCore.fontHeight);
		g.setColor(16777215);
		g.fillRect(x, y, GameCore.font.stringWidth(text), GameCore.fontHeight);
		g.setColor(0);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Bubble sort by character code over n full passes, which leaves the hand in tileIndex order.
	 */
	private static String sortTiles(String tiles)
	{
		StringBuffer sb = new StringBuffer(tiles);
		int n = tiles.length();
		for (int i = 0; i < n; i++)
		{
			for (int j = 0; j < n - 1; j++)
			{
				char left = sb.charAt(j);
				char right = sb.charAt(j + 1);
				if (left > right)
				{
					sb.setCharAt(j, right);
					sb.setCharAt(j + 1, left);
				}
			}
		}
		return sb.toString();
	}
}
