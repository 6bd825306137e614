import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the MIDP host starts. The game server's address is the JAD's Game-Server setting.
 */
public final class GameMIDlet extends MIDlet
{
	private GameCore core;

	protected void startApp()
	{
		if (core != null)
		{
			return;
		}
		core = new GameCore(this);
		core.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(core);
		GameCore.canvas = core;
		GameCore.currentScreen = new ChatGameScreen();
		GameCore.connection = new GameConnection(getAppProperty("Game-Server"), GameCore.messages);
		new Thread(core).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCore.currentScreen = null;
	}
}
