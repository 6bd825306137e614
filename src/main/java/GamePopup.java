import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The box over the table. Its markup is "<pmg(c:[command]label|[command]label)>body": the choices
 * come between "(c:" and ")", the body after the '>', and a \u001a in the body starts a new line.
 * Picking a choice whose command starts with \u001b hands the rest of it to the screen as an
 * incoming message.
 */
public final class GamePopup
{
	public boolean shown;
	public Vector lines = new Vector();
	public Vector labels = new Vector();
	private Vector commands = new Vector();
	public int selected;
	private boolean closable;

	public void showMessage(String markup)
	{
		showMenu(markup, false);
	}

	/**
	 * closable lets key -7 close it with no choice.
	 */
	public void showMenu(String markup, boolean closable)
	{
		int start = markup.indexOf("(c:") + 3;
		int end = markup.indexOf(')', start);
		showText(markup.substring(markup.indexOf('>', end) + 1), '0');
		Vector choices = split(markup.substring(start, end), '|');
		for (int i = 0; i < choices.size(); i++)
		{
			String choice = (String) choices.elementAt(i);
			if (choice.length() > 0)
			{
				commands.addElement(choice.substring(1, choice.indexOf(']')));
				labels.addElement(choice.substring(choice.indexOf(']') + 1));
			}
		}
		this.closable = closable;
	}

	/**
	 * Text with no choices, shown until FIRE.
	 */
	public void showText(String text, char style)
	{
		lines = split(text, '\u001a');
		labels.removeAllElements();
		commands.removeAllElements();
		selected = 0;
		closable = false;
		shown = true;
	}

	private static Vector split(String text, char separator)
	{
		Vector parts = new Vector();
		int from = 0;
		for (int to = text.indexOf(separator); to >= 0; to = text.indexOf(separator, from))
		{
			parts.addElement(text.substring(from, to));
			from = to + 1;
		}
		parts.addElement(text.substring(from));
		return parts;
	}

	public void handleKey(int key)
	{
		if (key == -7 && closable)
		{
			shown = false;
			return;
		}
		int gameAction = GameCore.canvas.getGameAction(key);
		int count = labels.size();
		if (count > 0 && (gameAction == Canvas.UP || gameAction == Canvas.LEFT))
		{
			selected = (selected + count - 1) % count;
		}
		else if (count > 0 && (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT))
		{
			selected = (selected + 1) % count;
		}
		else if (gameAction == Canvas.FIRE)
		{
			shown = false;
			if (count > 0)
			{
				String command = (String) commands.elementAt(selected);
				if (command.startsWith("\u001b"))
				{
					GameCore.messages.addElement(command.substring(1));
				}
			}
		}
	}

	public void paint(Graphics g)
	{
		int rows = lines.size() + labels.size();
		int top = 104 - rows * GameCore.fontHeight / 2;
		g.setClip(0, 0, 208, 208);
		g.setColor(2162464);
		g.fillRect(2, top - 4, 204, rows * GameCore.fontHeight + 8);
		g.setColor(16777215);
		g.fillRect(4, top - 2, 200, rows * GameCore.fontHeight + 4);
		for (int i = 0; i < rows; i++)
		{
			int y = top + i * GameCore.fontHeight;
			g.setColor(0);
			if (i - lines.size() == selected)
			{
				g.fillRect(4, y, 200, GameCore.fontHeight);
				g.setColor(16777215);
			}
			Object text = i < lines.size() ? lines.elementAt(i) : labels.elementAt(i - lines.size());
			g.drawString(text.toString(), 8, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
