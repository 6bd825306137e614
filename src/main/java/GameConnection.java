import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket to the game server. Each message is one writeUTF / readUTF frame, since replies such
 * as "m\ng" hold a '\n'. A thread of its own appends each received message to the incoming Vector.
 */
public final class GameConnection implements Runnable
{
	private final String url;
	private final Vector incoming;
	private StreamConnection connection;
	private DataOutputStream out;

	public GameConnection(String url, Vector incoming)
	{
		this.url = url;
		this.incoming = incoming;
		new Thread(this).start();
	}

	public void run()
	{
		try
		{
			connection = (StreamConnection) Connector.open(url);
			DataInputStream in = connection.openDataInputStream();
			out = connection.openDataOutputStream();
			while (true)
			{
				incoming.addElement(in.readUTF());
			}
		}
		catch (IOException e)
		{
			System.out.println("connection to " + url + " ended: " + e);
		}
	}

	public synchronized void send(String message)
	{
		if (out == null)
		{
			return;
		}
		try
		{
			out.writeUTF(message);
			out.flush();
		}
		catch (IOException e)
		{
			System.out.println("send failed: " + e);
		}
	}

	public void close()
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (IOException e)
		{
		}
	}
}
