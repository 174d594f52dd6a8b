import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/* The link to the WebVPN gateway: the server at the applet's document base.
 * Each forwarded connection is a TLS connection to the gateway that an
 * HTTP CONNECT request turns into a tunnel to the host on the company network.
 */
public class WebVpnBaseUrl
{
	private String host;
	private int port;
	private SSLSocketFactory factory;

	public WebVpnBaseUrl(URL document_base)
	{
		host = document_base.getHost();
		// -1 means the URL names no port, and 443 is the https default.
		port = document_base.getPort() == -1 ? 443 : document_base.getPort();
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new WebVpnTrustManager() }, null);
			factory = context.getSocketFactory();
		} catch (Exception e)
		{
			System.out.println(this.getClass().getName() + ": " + e);
		}
	}

	public Socket getSocket(WebVpnParameter param, String address, int port, int flags) throws IOException
	{
		return getSocket(param, address, port, flags, false);
	}

	/* direct: the gateway's own host, connected to without the tunnel */
	public Socket getSocket(WebVpnParameter param, String address, int port, int flags, boolean direct) throws IOException
	{
		// Plain TCP to address:port, with no TLS and no CONNECT request.
		if (direct)
		{
			return new Socket(address, port);
		}

		SSLSocket socket = (SSLSocket)factory.createSocket(host, this.port);
		SSLParameters ssl_params = socket.getSSLParameters();
		// "HTTPS" makes the handshake check the certificate's name against host. The document base
		// must therefore use the name the gateway's certificate carries, such as localhost in the
		// tests.
		ssl_params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(ssl_params);

		OutputStream os = socket.getOutputStream();
		// address and port name the far end. The Host header names the gateway, which is why the
		// field this.port is used here.
		os.write(("CONNECT " + address + ":" + port + " HTTP/1.1\r\n" +
				"Host: " + host + ":" + this.port + "\r\n" +
				"X-WebVPN-Flags: " + flags + "\r\n\r\n").getBytes("ISO-8859-1"));
		os.flush();

		// read the reply byte by byte: what follows its header belongs to the tunnel
		InputStream is = socket.getInputStream();
		StringBuffer reply = new StringBuffer();
		int c;
		// The loop also stops at end of stream, in which case the reply has no blank line and
		// fails the check below.
		while (reply.indexOf("\r\n\r\n") == -1 && (c = is.read()) != -1)
		{
			reply.append((char)c);
		}
		String status = reply.toString();
		// The text after the first space must begin "200 ", as in "HTTP/1.1 200 Connection
		// established". Any other status closes the socket.
		if (status.startsWith("HTTP/") && status.substring(status.indexOf(" ") + 1).startsWith("200 "))
		{
			return socket;
		}
		if (WebVpnPortForward.getDebug() >= 1) System.out.println("WebVpnBaseUrl: " + param.getName() +
				": gateway refused " + address + ":" + port + ": " + status.trim());
		socket.close();
		// null means the gateway refused, so callers must check for it.
		return null;
	}
}
