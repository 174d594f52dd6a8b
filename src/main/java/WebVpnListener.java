/*
 * Runs one forwarded service. It binds a loopback server socket for the service's parameter and
 * tells the parent whether binding worked. It then accepts clients until interrupted, handing each
 * to a proxy, Exchange or plain port-forward accepter thread. Relay threads report back through
 * synchronized counters for connections and for received and transmitted bytes. Each change fires
 * an update for this service's row in the parent's table model. Bad ports or a failed loopback
 * bind mark the parameter not working and show a message instead of listening.
 */
import java.net.BindException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.swing.table.AbstractTableModel;

public class WebVpnListener extends WebVpnThread
{
	private ServerSocket server_socket;
	private WebVpnPortForward parent;
	private WebVpnParameter param;
	private AbstractTableModel table; 
	/**
	 * Table row of this service; it also picks the parameter and suffixes the thread name.
	 */
	private int row;
	private WebVpnBaseUrl base_url;
	
	// count of connections
	private long count=0;  /* synchronized */
	/**
	 * Byte totals from receive and transmit relays; all access goes through synchronized methods,
	 * and clearStats resets these but not the connection count.
	 */
	private long rx=0;     /* synchronized */
	private long tx=0;     /* synchronized */
	
	/**
	 * Selectors passed to relay threads and back into incrementStat; incrementStat ignores any
	 * other value.
	 */
	static final int UPDATE_RX=1;
	static final int UPDATE_TX=2;
	
	public WebVpnParameter getParameter()
	{
		return(param);
	}
	
	public WebVpnBaseUrl getBaseUrl()
	{
		return( parent.getBaseUrl() );
	}
	
	public URL getDocumentBase()
	{
		return( parent.getDocumentBase() );
	}
	
	public WebVpnListener(WebVpnPortForward parent, int row) throws MalformedURLException 
	{
		super(parent.getThreadGroup());
		this.setName(this.getClass().getName()+row);
		this.parent = parent;
		this.row = row;
		param = parent.getSocketParameter(row);
		table = parent.getTableModel();
		consolePrint(2, "constructed");
	}

	private void updateTable()
	{
		// Only this service's row is redrawn.
		table.fireTableRowsUpdated(row,row);  // update the view
	}
	
	public synchronized void updateConnectionCount(int n)  /* called by WebVpnConnection */
	{
		consolePrint(2, "updateConnectionCount("+n+")");
		
		count += n;
		updateTable();
	}
	
	/**
	 * Integer division: a count of 5, with one relay of a third pair still running, reports 2.
	 */
	public synchronized long getConnectionCount()
	{
		/* connection thread sees each connection twice: once for data from
		 * one address, and once for data from the other
		 */
		return count/2;
	}
	
	
	public synchronized void incrementRxStat(long n)  /* called by WebVpnConnection */
	{
		consolePrint(3, "incrementRxStat("+n+")");
		rx += n;
		updateTable();
	}

	
	public synchronized void incrementTxStat(long n)  /* called by WebVpnConnection */
	{
		consolePrint(3, "incrementTxStat("+n+")");
		tx += n;
		updateTable();
	}
	
	public synchronized void clearStats()
	{
		tx = 0;
		rx = 0;
		updateTable();
	}
	
	/**
	 * Not synchronized itself; the lock is taken in the method each branch calls.
	 */
	public void incrementStat(int stat, long n) // called by WebVpnConnection
	{
		if (stat == UPDATE_RX) incrementRxStat(n);
		if (stat == UPDATE_TX) incrementTxStat(n);
	}
	
	public synchronized long getRxStat()
	{
		return rx;
	}

	public synchronized long getTxStat()
	{
		return tx;
	}

	public void run ()
	{
		try
		{
		    consolePrint(2, "run(): Creating ServerSocket");

		    // A zero local or remote port stops before any socket is made, and the parent still
		    // receives listenAck.
		    if (param.badPorts())
		    {
		    	param.notWorking();
		    	updateTable();
		    	if (param.isProxy())
		    	{
		    		parent.showMessage("Unable to provide the \""+param.getName()+"\" service. "+
		    				"This service is only available on Windows Internet Explorer.");
		    	} else
		    	{
		    		consolePrint(2, "run(): bad port");
		    		parent.showMessage("Unable to provide the \""+param.getName()+"\" service. "+
		    				"The configuration of this service is incorrect. "+
		    				"Please notify your network administrator.");
		    	}
		    	parent.listenAck();
		    	return;
		    }
		    while (true)
		    {
		    	try
		    	{
			    	// Backlog of 10 pending connections, bound to the parameter's local address.
			    	server_socket = new ServerSocket(param.getLocalPort(), 10, InetAddress.getByName(param.getLocalAddr()));
			    	// Anything that gets here was successful
			    	break;
		    	} catch (BindException e)
		    	{
		    		// If we can retry w/ another loopback address, then we will do so.
		    		// Otherwise, we mark it as unavailable
		    		if (!param.isLoopback())
		    		{
		    			System.out.println("WebVPN Service: "+param.getName()+
		    					", address already in use: "+param.getLocalPort()+
		    					" on "+InetAddress.getByName(param.getLocalAddr())+
		    					", trying local port");
			    		param.hostUpdate(false);
		    			param.remoteUsed();
		    			updateTable();
		    		} else
		    		{
		    			System.out.println("WebVPN Service: "+param.getName()+
		    					", address already in use: "+param.getLocalPort()+
		    					" on "+InetAddress.getByName(param.getLocalAddr())+
		    					", cannot be used");
			    		param.notWorking();
			    		updateTable();
			    		parent.showMessage("Unable to provide the \""+param.getName()+"\" service. "+
			    				"The local port ("+param.getLocalPort()+") is already used on "+
			    				"this workstation.");
			    		parent.listenAck();
			    		return;
		    		}
		    	}
		    }
	    	// listenAck is sent here after a successful bind, as well as on the bad-port path and
	    	// after a failed loopback bind.
	    	parent.listenAck();
	    	
	    	// Setting a timeout is needed, otherwise our thread cannot be
	    	// interrupted and will just take up resources.
	    	server_socket.setSoTimeout(250);
	    	
			while ( !isInterrupted() )
			{
				Socket client_socket;
			    try 
			    {
					client_socket = server_socket.accept();
				} catch (SocketTimeoutException e) 
				{
					continue;
				}

				byte []ba = client_socket.getInetAddress().getAddress();
				consolePrint(2, "Conn from: "+client_socket.getInetAddress()+" -> "+param.getRemoteAddr());
				if (ba.length != 4 || ba[0] != 127 || ba[1] != 0)
				{
					consolePrint(2, "not from a loopback address");
					client_socket.close();
					continue;
				}
				
				// Proxy is tested before Exchange; a parameter built with a type sets at most one
				// of the two flags.
				if (param.isProxy())
				{
					// delegate to command processor to handle HTTP proxy
					WebVpnProxyAccepter proxy = new WebVpnProxyAccepter(this, param, client_socket);
					proxy.start();
					continue;
				} else if (param.isExchange())
				{
					// delegate to command processor for exchange connections
					WebVpnMapiAccepter exchange = new WebVpnMapiAccepter(this, param, client_socket);
					exchange.start();
					continue;
				} else
				{
					// delegate to command processor for port forwarding
					WebVpnAccepter accepter = new WebVpnAccepter(this, param, client_socket);
					accepter.start();
					continue;
				}
			}
			// Reached when the accept loop sees the interrupt flag.
			if (isInterrupted()) consolePrint(2, "interrupted!");
			consolePrint(2, "closing listening socket");
			server_socket.close();
		} catch (Exception e)
		{
			consolePrint(1, e.toString());
			consolePrintStack(3, e);
		}
		consolePrint(2, "run() (exit)");
	}	
}
