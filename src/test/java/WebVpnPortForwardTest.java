/*
 * Runs the applet in-process as a browser would, through an AppletStub that answers parameters
 * from name=value strings, against a gateway process started once per class and an echo server on
 * loopback as the far end. Tests create applets through init or start, which record them so the
 * @After method stops them. Clients reach a service at the local address its table row shows, and
 * results are checked through table cells and the message area. Class setup must finish before any
 * test, since tests read gateway_url and echo_port from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The applet as the browser joins it, against the gateway stand-in of stubs/gateway
 * and an echo server on loopback for the far end. */
@SuppressWarnings("removal")
public class WebVpnPortForwardTest
{
	/**
	 * Column indices into the applet's table model, in the order of its column names.
	 */
	static final int LOCAL = 1, BYTES_OUT = 3, BYTES_IN = 4, CONNECTIONS = 5, STATE = 6;
	/**
	 * The gateway sends its own, different reply to a CONNECT, so this exact header, and
	 * ESTABLISHED below, must come from the applet side; expect compares every byte.
	 */
	static final String RPC_OK = "HTTP/1.1 200 OK\r\nServer: Microsoft-IIS/5.0\r\n\r\n";
	static final String ESTABLISHED = "HTTP/1.1 200 Connection Established\r\nServer: Java Proxy\r\n\r\n";

	static Process gateway;
	static String gateway_url;
	static int echo_port;
	static List<ServerSocket> servers = new ArrayList<>();
	/**
	 * JUnit makes a new instance per test, so this list holds only the current test's applets.
	 */
	List<WebVpnPortForward> applets = new ArrayList<>();

	@BeforeClass
	public static void startGateway() throws Exception
	{
		int port = freePort();
		// Runs the gateway source with the same JVM that runs the tests; redirectErrorStream
		// merges its errors into its output.
		gateway = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/gateway/WebVpnGateway.java", "" + port).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		// Blocks until the gateway's first line, so no test connects before it is listening.
		String line = out.readLine();
		assertTrue(line, line.contains("listening"));
		// Drains the remaining output on a daemon thread so the child never stalls on a full pipe
		// and the thread doesn't keep the JVM alive.
		Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
		drain.setDaemon(true);
		drain.start();
		gateway_url = "https://localhost:" + port + "/";
		echo_port = echoServer(0);
	}

	@AfterClass
	public static void stopGateway() throws IOException
	{
		gateway.destroy();
		for (ServerSocket server : servers) server.close();
	}

	@After
	public void stopApplets()
	{
		// stop interrupts and joins each listener, so no listener thread carries over into the
		// next test.
		for (WebVpnPortForward applet : applets) applet.stop();
	}

	@Test
	public void tcpForwarding() throws Exception
	{
		WebVpnPortForward applet = start(gateway_url, "tcp=echo:" + freePort() + "=127.0.0.1:" + echo_port);
		Socket client = connect(applet, 0);
		expect(client, "hello", "hello");
		// Counts come back as Long, so the expected values must be long literals for assertEquals
		// to match; 5 is the length of "hello", counted once each way.
		assertEquals(5L, applet.getTableModel().getValueAt(0, BYTES_OUT));
		assertEquals(5L, applet.getTableModel().getValueAt(0, BYTES_IN));
		assertEquals(1L, applet.getTableModel().getValueAt(0, CONNECTIONS));
		client.close();
	}

	@Test
	public void exchangeForwarding() throws Exception
	{
		// Binds a second echo server on port 135, so that port must be free and bindable for this
		// test.
		echoServer(135);
		WebVpnPortForward applet = start(gateway_url, "exchange=mail:" + freePort() + "=127.0.0.1:593");

		Socket client = connect(applet, 0);
		expect(client, "RPC_CONNECT 127.0.0.1:" + echo_port + " HTTP/1.1\r\n\r\n", RPC_OK);
		byte[] bind_ack = new byte[30];
		bind_ack[0] = 5;
		bind_ack[2] = 12;
		byte[] back = send(client, bind_ack, bind_ack.length);
		// Offsets 26 to 29 were sent as zeros, but come back as the ASCII digits of the configured
		// remote port 593 followed by a zero byte, so the reply was changed on the way back.
		assertArrayEquals(new byte[] { '5', '9', '3', 0 }, new byte[] { back[26], back[27], back[28], back[29] });
		client.close();

		// the endpoint mapper, on port 135
		client = connect(applet, 0);
		expect(client, "RPC_CONNECT 127.0.0.1:135 HTTP/1.1\r\n\r\n", RPC_OK);
		byte[] ept_map = new byte[131];
		ept_map[0] = 5;
		ept_map[22] = 3;
		back = send(client, ept_map, ept_map.length);
		// These offsets were zero in the request, so the applet changed them; -0x79 is the byte
		// 0x87 read as a signed Java byte.
		assertEquals(0x07, back[117]);
		assertEquals(-0x79, back[121]);
		assertEquals(0x09, back[124]);
		client.close();

		// A request that doesn't begin with RPC_CONNECT gets the connection closed with no data,
		// so read returns -1.
		client = connect(applet, 0);
		client.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
		assertEquals(-1, client.getInputStream().read());
	}

	@Test
	public void httpProxy() throws Exception
	{
		String libpath = System.getProperty("java.library.path");
		// Changed only while the two applets start and restored in finally, so later code sees the
		// old value.
		System.setProperty("java.library.path", "C:\\Program Files\\Internet Explorer;" + libpath);
		WebVpnPortForward applet, direct;
		try
		{
			applet = start(gateway_url, "proxy=web:" + freePort() + "=127.0.0.1:80");
			// no gateway behind this document base: only the straight connection works
			direct = start("https://localhost:" + echo_port + "/", "proxy=web:" + freePort() + "=127.0.0.1:80");
		} finally
		{
			System.setProperty("java.library.path", libpath);
		}

		Socket client = connect(applet, 0);
		expect(client, "CONNECT 127.0.0.1:" + echo_port + " HTTP/1.1\r\n\r\n", ESTABLISHED);
		expect(client, "tunnelled", "tunnelled");
		client.close();

		client = connect(applet, 0);
		// An absolute-URI GET reaches the far end in its path form, /page?q=1, with the rest of
		// the header kept.
		expect(client, "GET http://127.0.0.1:" + echo_port + "/page?q=1 HTTP/1.1\r\nHost: x\r\n\r\n",
				"GET /page?q=1 HTTP/1.1\r\nHost: x\r\n\r\n");
		client.close();

		// a header that comes in two pieces
		client = connect(applet, 0);
		// Only the first line goes out; the sleep lets the applet read it alone, so the header is
		// whole only after the second write, and the echo still shows one rewritten request.
		client.getOutputStream().write(("GET http://127.0.0.1:" + echo_port + "/ HTTP/1.1\r\n").getBytes());
		Thread.sleep(300);
		expect(client, "Host: x\r\n\r\n", "GET / HTTP/1.1\r\nHost: x\r\n\r\n");
		client.close();

		client = connect(direct, 0);
		// localhost is the host of this applet's document base, which only answers as the echo
		// server, so the connection works without a tunnel.
		expect(client, "CONNECT localhost:" + echo_port + " HTTP/1.1\r\n\r\n", ESTABLISHED);
		expect(client, "straight", "straight");
		client.close();

		// Started after java.library.path was restored, this applet's proxy row is Not available
		// and a message explains it.
		WebVpnPortForward elsewhere = start(gateway_url, "proxy=web:" + freePort() + "=127.0.0.1:80");
		assertEquals("Not available", elsewhere.getTableModel().getValueAt(0, STATE));
		assertTrue(messages(elsewhere).contains("only available on Windows Internet Explorer"));
	}

	@Test
	public void serviceErrors() throws Exception
	{
		int used = freePort();
		// One tcp value with three entries gives rows 0 to 2: "bad" has no ports, while "used" and
		// "moved" are well formed.
		WebVpnPortForward applet = init(gateway_url,
				"tcp=bad used:" + used + "=127.0.0.1:" + echo_port + " moved:" + freePort() + "=localhost:" + echo_port);
		// Read after init but before start, giving the address "moved" was configured with.
		String[] moved_from = ((String)applet.getTableModel().getValueAt(2, LOCAL)).split(":");
		ServerSocket taken = new ServerSocket(used, 1, InetAddress.getByName("127.0.0.1"));
		ServerSocket moved_taken = new ServerSocket(Integer.parseInt(moved_from[1]), 1, InetAddress.getByName(moved_from[0]));
		// start returns only after every listener has acknowledged, so closing the blockers
		// afterwards can't let the listeners bind those ports.
		applet.start();
		taken.close();
		moved_taken.close();

		String messages = messages(applet);
		assertEquals("Not available", applet.getTableModel().getValueAt(0, STATE));
		assertTrue(messages, messages.contains("The configuration of this service is incorrect"));
		assertEquals("Not available", applet.getTableModel().getValueAt(1, STATE));
		assertTrue(messages, messages.contains("The local port (" + used + ") is already used"));
		assertEquals("Working, on 127.0.0.1", applet.getTableModel().getValueAt(2, STATE));
		assertTrue(((String)applet.getTableModel().getValueAt(2, LOCAL)).startsWith("127.0.0.1:"));
		expect(connect(applet, 2), "moved", "moved");
	}

	@Test
	public void untrustedGatewayGivesNoTunnel() throws Exception
	{
		// clearProperty returns the old value, put back in finally once the applet has started.
		String trust_store = System.clearProperty("javax.net.ssl.trustStore");
		WebVpnPortForward applet;
		try
		{
			applet = start(gateway_url, "tcp=echo:" + freePort() + "=127.0.0.1:" + echo_port);
		} finally
		{
			System.setProperty("javax.net.ssl.trustStore", trust_store);
		}
		// The local port still accepts, but with no tunnel the connection closes without data, so
		// read gives -1.
		assertEquals(-1, connect(applet, 0).getInputStream().read());
	}

	@Test
	public void clearingAndStopping() throws Exception
	{
		int port = freePort();
		WebVpnPortForward applet = start(gateway_url, "tcp=echo:" + port + "=127.0.0.1:" + echo_port);
		expect(connect(applet, 0), "hello", "hello");
		// find returns the first JButton in the content pane, Clear Statistics; doClick runs its
		// listener on this thread before returning.
		find(applet.getContentPane(), JButton.class).doClick();
		assertEquals(0L, applet.getTableModel().getValueAt(0, BYTES_OUT));
		assertEquals(0L, applet.getTableModel().getValueAt(0, BYTES_IN));

		applet.stop();
		// Binding the same port again succeeds only once the listener has released it; the @After
		// method calls stop a second time.
		new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	WebVpnPortForward init(String document_base, String... params) throws Exception
	{
		URL url = new URL(document_base);
		WebVpnPortForward applet = new WebVpnPortForward();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return url; }
			public URL getCodeBase() { return url; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
			// Returns the text after the first entry starting with name=, so getParameter("debug")
			// on "debug=1" gives "1", and a name with no entry gives null, as an absent applet
			// parameter.
			public String getParameter(String name)
			{
				for (String param : params)
				{
					if (param.startsWith(name + "=")) return param.substring(name.length() + 1);
				}
				return null;
			}
		});
		applet.init();
		applets.add(applet);
		return applet;
	}

	WebVpnPortForward start(String document_base, String... params) throws Exception
	{
		WebVpnPortForward applet = init(document_base, params);
		applet.start();
		return applet;
	}

	/* connects to the row's local address and port, as the table shows them */
	static Socket connect(WebVpnPortForward applet, int row) throws IOException
	{
		String[] local = ((String)applet.getTableModel().getValueAt(row, LOCAL)).split(":");
		Socket socket = new Socket(local[0], Integer.parseInt(local[1]));
		// A ten-second read timeout turns a hang into a SocketTimeoutException failure.
		socket.setSoTimeout(10000);
		return socket;
	}

	/* sends the data and reads a reply of the given length */
	static byte[] send(Socket socket, byte[] data, int reply_length) throws IOException
	{
		socket.getOutputStream().write(data);
		byte[] back = new byte[reply_length];
		// readFully blocks until reply_length bytes arrive, and throws EOFException if the stream
		// ends first.
		new DataInputStream(socket.getInputStream()).readFully(back);
		return back;
	}

	static void expect(Socket socket, String text, String reply) throws IOException
	{
		// The reply's char count sets how many bytes to read, which matches for these ASCII texts.
		assertEquals(reply, new String(send(socket, text.getBytes(), reply.length())));
	}

	/**
	 * invokeAndWait on an empty task returns only after every task queued earlier has run.
	 */
	static String messages(WebVpnPortForward applet) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> { });  // showMessage appends on the event thread
		return find(applet.getContentPane(), JTextArea.class).getText();
	}

	static <T> T find(Container container, Class<T> type)
	{
		for (Component c : container.getComponents())
		{
			// Exact class match, not instanceof; the search goes depth first in component order.
			if (c.getClass() == type) return type.cast(c);
			T found = c instanceof Container ? find((Container)c, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/* the far end: sends back what it gets */
	static int echoServer(int port) throws IOException
	{
		// Loopback only, backlog 10; port 0 lets the system pick a free port.
		ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		servers.add(server);
		new Thread(() -> {
			try
			{
				while (true)
				{
					Socket socket = server.accept();
					// One thread per connection copies input to output until the client closes its
					// side, then closes the socket.
					new Thread(() -> {
						try
						{
							socket.getInputStream().transferTo(socket.getOutputStream());
							socket.close();
						} catch (IOException e)
						{
						}
					}).start();
				}
			} catch (IOException e)
			{
				// closed after the tests
			}
		}).start();
		return server.getLocalPort();
	}
}
