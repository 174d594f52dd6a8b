/*
 * Bridges one accepted local client socket to a server socket obtained from the listener's base
 * URL object, then hands each direction to its own relay thread. run() calls setupSockets with the
 * parameter's remote address, port and flags. It then starts one WebVpnConnection copying client
 * to server, counted as transmit, and one copying server to client, counted as receive, and
 * returns. If setup fails, both sockets are closed and the error is logged.
 */
import java.net.Socket;

public class WebVpnAccepter extends WebVpnThread
{
	// reference to parent object
	protected WebVpnListener parent;
	protected WebVpnParameter param;
	/**
	 * cs is the accepted client socket; ss is the server socket and is set only by setupSockets.
	 */
	protected Socket cs, ss;
	
	static final int NO_ERROR = 1;
	static final int ABORT_ERROR = 2;
	static final int CLOSE_ERROR = 3;
	
	/**
	 * Shared counter used only to give each accepter thread a distinct name.
	 */
	static int number = 0;
	
	public WebVpnAccepter( WebVpnListener parent, WebVpnParameter param, Socket client_socket ) 
	{
		this.parent = parent;
		this.param = param;
		cs = client_socket;
		number++;
		this.setName(this.getClass().getName()+number);
	}

	void setupSockets(String address, int port, int flags) throws Exception
	{
		ss = parent.getBaseUrl().getSocket(param, address, port, flags);
		if (ss == null) throw new Exception("connection to server is null");
		
		// The 5 second read timeout makes blocked reads in the relay threads wake up, so they can
		// check for interruption.
		cs.setSoTimeout(5000);
		ss.setSoTimeout(5000);
		
		ss.setTcpNoDelay(true);                // turn off Nagle algorithm
		cs.setTcpNoDelay(true);                // turn off Nagle algorithm
	}
	
	/**
	 * Returns null when the socket closed or was already null, and the socket itself when close
	 * threw, so callers assign the result back to their field.
	 */
	public Socket closeNoException(Socket s)
	{
		Socket s2 = null;
		if (s != null)
		{
			try
			{
				s.close(); 
			} catch (Exception e) 
			{
				s2 = s;
			}
		}
		return s2;
	}
	
	public void run()
	{
		try 
		{
			setupSockets(param.getRemoteAddr(), param.getRemotePort(), param.getRemoteFlags());

			// delegate to Connection threads to handle connections /////////
			WebVpnConnection connection1 = new WebVpnConnection(parent, WebVpnListener.UPDATE_TX, cs, cs.getInputStream(), ss, ss.getOutputStream());
			connection1.start();
			WebVpnConnection connection2 = new WebVpnConnection(parent, WebVpnListener.UPDATE_RX, ss, ss.getInputStream(), cs, cs.getOutputStream());
			connection2.start();
			
		} catch (Exception e) 
		{
			cs = closeNoException(cs);
			ss = closeNoException(ss);
			consolePrint(1, e.toString());
			consolePrintStack(3, e);
		} 
	}
}
