import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and its frame loop, with what the screens share: the font, the
 * connection, the popup, the images and the strings.
 */
public final class GameCore extends Canvas implements Runnable
{
	public static GameCore canvas;
	public static GameEventSink currentScreen;
	public static int frameCount;
	public static Font font = Font.getDefaultFont();
	public static int fontHeight = font.getHeight();
	public static GamePopup popup;
	public static GameConnection connection;
	public static Vector messages;
	private static Hashtable strings;
	private static Image faceImage;
	private static Image numberImage;
	private final GameMIDlet midlet;
	// Message handling, keys and painting take turns on it.
	private final Object lock = new Object();

	public GameCore(GameMIDlet midlet)
	{
		this.midlet = midlet;
		frameCount = 0;
		messages = new Vector();
		popup = new GamePopup();
	}

	/**
	 * About ten frames a second: the messages are handled, then the frame is painted on this
	 * thread. When the screen leaves, the connection is closed and the MIDlet ends.
	 */
	public void run()
	{
		GameEventSink screen;
		while ((screen = currentScreen) != null)
		{
			frameCount++;
			synchronized (lock)
			{
				screen.processMessages(messages);
			}
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
		connection.close();
		midlet.notifyDestroyed();
	}

	protected void paint(Graphics g)
	{
		synchronized (lock)
		{
			GameEventSink screen = currentScreen;
			if (screen != null)
			{
				screen.paint(g);
			}
			if (popup.shown)
			{
				popup.paint(g);
			}
		}
	}

	protected void keyPressed(int key)
	{
		synchronized (lock)
		{
			GameEventSink screen = currentScreen;
			if (popup.shown)
			{
				popup.handleKey(key);
			}
			else if (screen != null)
			{
				screen.handleKey(key);
			}
		}
	}

	public static void send(String message)
	{
		connection.send(message);
	}

	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * The face sheet holds 9 faces of 16×16 a row.
	 */
	public static void drawFace(Graphics g, int x, int y, int index)
	{
		if (faceImage == null)
		{
			faceImage = loadImage("face");
		}
		drawCell(g, faceImage, x, y, 16, 16, index % 9, index / 9);
	}

	/**
	 * The digit strip holds '0'..'9' in cells of 6×8, a row a style.
	 */
	public static void drawNumber(Graphics g, int x, int y, String digits, int style)
	{
		if (numberImage == null)
		{
			numberImage = loadImage("number");
		}
		for (int i = 0; i < digits.length(); i++)
		{
			drawCell(g, numberImage, x + i * 6, y, 6, 8, digits.charAt(i) - '0', style);
		}
	}

	/**
	 * Draws one cell of a sheet inside the clip in force, and leaves that clip as it was.
	 */
	private static void drawCell(Graphics g, Image sheet, int x, int y, int width, int height, int column, int row)
	{
		if (sheet == null)
		{
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.drawImage(sheet, x - column * width, y - row * height, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * From /strings.txt in the jar: UTF-8 lines of key=value.
	 */
	public static String getString(String key)
	{
		if (strings == null)
		{
			strings = new Hashtable();
			try
			{
				Reader in = new InputStreamReader(GameCore.class.getResourceAsStream("/strings.txt"), "UTF-8");
				StringBuffer line = new StringBuffer();
				int c;
				do
				{
					c = in.read();
					if (c == '\n' || c == -1)
					{
						String entry = line.toString();
						int equals = entry.indexOf('=');
						if (equals > 0)
						{
							strings.put(entry.substring(0, equals), entry.substring(equals + 1));
						}
						line.setLength(0);
					}
					else
					{
						line.append((char) c);
					}
				}
				while (c != -1);
				in.close();
			}
			catch (IOException e)
			{
				System.out.println("strings.txt: " + e);
			}
		}
		return (String) strings.get(key);
	}
}
