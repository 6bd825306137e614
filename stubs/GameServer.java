/*
 * A plain stand-in for the game server, not the real one: it plays no game itself. It listens on
 * 127.0.0.1 (port 8700 unless given), takes one program, prints each message it receives on a line
 * of its own (a '\n' inside shown as \n), and sends each line read from standard input as one
 * message, so a person at the terminal, or a file of lines piped in, plays the server's part.
 * Every message is one DataOutputStream.writeUTF / DataInputStream.readUTF frame.
 *
 * Run: java stubs/GameServer.java [port]
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class GameServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8700;
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")))
		{
			System.out.println("waiting for the program on 127.0.0.1:" + port);
			Socket client = server.accept();
			System.out.println("program connected; type a message a line");
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			Thread reader = new Thread(() ->
			{
				try
				{
					while (true)
					{
						System.out.println(in.readUTF().replace("\n", "\\n"));
					}
				}
				catch (IOException e)
				{
					System.out.println("program left");
					System.exit(0);
				}
			});
			reader.start();
			BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = lines.readLine(); line != null; line = lines.readLine())
			{
				out.writeUTF(line);
				out.flush();
			}
			reader.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
