/* Stand-in for the WebVPN gateway: the secure-gateway appliance that serves the
 * portal page and carries the applet's connections, which can't be had here.
 * It serves TLS on 127.0.0.1 with the key store beside it (gateway.jks, made
 * with keytool as the README says), takes the applet's "CONNECT host:port"
 * request, connects on to host:port and relays bytes both ways until either
 * side closes.
 *
 * Start it from the project's folder: java stubs/gateway/WebVpnGateway.java PORT
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebVpnGateway
{
	static final String KEYSTORE = "stubs/gateway/gateway.jks";
	static final char[] PASSWORD = "webvpn".toCharArray();

	public static void main(String[] args) throws Exception
	{
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(KEYSTORE))
		{
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		ServerSocket server = context.getServerSocketFactory().createServerSocket(
				Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("WebVpnGateway: listening on " + server.getLocalSocketAddress());
		while (true)
		{
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Socket client)
	{
		try
		{
			String request = readHeader(client.getInputStream());
			String[] words = request.split("\\s+");
			if (!words[0].equals("CONNECT") || words.length < 2)
			{
				reply(client, "405 Method Not Allowed");
				return;
			}
			System.out.println("WebVpnGateway: " + request.trim().replace("\r\n", ", "));
			Socket far;
			try
			{
				int colon = words[1].lastIndexOf(':');
				far = new Socket(words[1].substring(0, colon), Integer.parseInt(words[1].substring(colon + 1)));
			} catch (Exception e)
			{
				reply(client, "502 Bad Gateway");
				return;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			new Thread(() -> relay(far, client)).start();
			relay(client, far);
		} catch (IOException e)
		{
			System.out.println("WebVpnGateway: " + e);
			close(client);
		}
	}

	static String readHeader(InputStream in) throws IOException
	{
		StringBuilder header = new StringBuilder();
		int c;
		while (header.indexOf("\r\n\r\n") == -1 && (c = in.read()) != -1)
		{
			header.append((char)c);
		}
		return header.toString();
	}

	static void reply(Socket client, String status) throws IOException
	{
		client.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes("ISO-8859-1"));
		client.close();
	}

	/* copies until either side closes, then closes both */
	static void relay(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e)
		{
			// the other direction closed the sockets
		}
		close(from);
		close(to);
	}

	static void close(Socket socket)
	{
		try
		{
			socket.close();
		} catch (IOException e)
		{
		}
	}
}
