import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCore shows: it is handed the incoming messages each frame, the keys and the
 * painting.
 */
public interface GameEventSink
{
	byte processMessages(Vector messages);

	int handleKey(int key);

	void paint(Graphics g);
}
