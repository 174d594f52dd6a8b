/*
 * Relays bytes in one direction between two sockets on its own thread. run() reads up to 4096
 * bytes and adds the count to the listener's receive or transmit total. It then lets
 * manipulateData rewrite or drop the chunk, optionally dumps it, and writes and flushes it to the
 * output stream. The loop ends on end of stream, a non-timeout read error, a write error,
 * interruption or a BREAK result; only the write-side socket is then closed. The listener's
 * connection count rises at start and falls at exit, so one relayed pair adds two.
 */
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WebVpnConnection extends WebVpnThread
{
	InputStream is;
	OutputStream os;
	WebVpnListener parent;
	WebVpnParameter param;
	int stat;
	String direction;
	
	static int number = 0;
	
	Socket read_socket, write_socket;
	
	/**
	 * Results of manipulateData: OK forwards the chunk, CONTINUE drops it and reads the next one,
	 * BREAK ends the relay.
	 */
	static final int OK = 0;
	static final int CONTINUE = 1;
	static final int BREAK = 2;
	
	/**
	 * Dump budget at debug level 3, spent across chunks: reads of 60 then 70 bytes dump 60, then
	 * 40, then nothing more.
	 */
	int bytes_to_print = 100;
	
	public WebVpnConnection(WebVpnListener parent, int stat, Socket read_socket, InputStream is, Socket write_socket, OutputStream os)
	{
		super(parent.getThreadGroup());
		this.setName(this.getClass().getName()+number);
		number++;
		if (WebVpnPortForward.getDebug() >= 2) System.out.println(this.getClass().getName()+":"+this.getName()+": constructed");
		this.read_socket = read_socket;
		this.write_socket = write_socket;
		this.is = is;
		this.os = os;
		this.parent = parent;
		this.stat = stat;
		// Receive relays carry data from the gateway to the application; every other stat value is
		// labelled the reverse way.
		if (stat == WebVpnListener.UPDATE_RX) direction = "from gateway/to app";
		else direction = "from app/to gateway";
		param = parent.getParameter();
	}

	public void consolePrint(int threshold, String str)
	{
		super.consolePrint(threshold, direction+": "+(str != null ? str : ""));
	}

	public void consolePrintStack(int threshold, Exception e, String str)
	{
		super.consolePrintStack(threshold, e, direction+": "+(str != null ? str : ""));
	}

	/**
	 * Hook for subclasses; this version forwards every chunk unchanged.
	 */
	public int manipulateData(byte[] data, int len)
	{
		return OK;
	}

	public void run()
	{
		consolePrint(2, "run()");
		parent.updateConnectionCount(1);
		byte[] buff = new byte[4096];
		int n;
		while (!isInterrupted())
		{
			try 
			{
				n = is.read(buff);
			} catch (SocketTimeoutException e) 
			{
				consolePrint(1, e.toString());
				continue;
			} catch (InterruptedIOException e) 
			{
				consolePrint(1, "during read: "+e);
				consolePrintStack(4, e);
				continue;
			} catch (Exception e)
			{
				consolePrint(1, "during read: "+e);
				consolePrintStack(3, e);
				break;
			}
			if (n < 0)
			{
				consolePrint(1, "read() returned: "+n);
				break;
			} else if (n == 0)
			{
				// a zero-byte read does not end the thread
				continue;
			}
			
			// Bytes are counted as read, including chunks that the hook later drops.
			parent.incrementStat(stat, n);
			
			int ret = manipulateData(buff,n);
			
			if (ret == CONTINUE) continue;
			if (ret == BREAK) break;
			
			if (WebVpnPortForward.getDebug() >= 3)
			{
				consolePrint(3, "data Rx: bytes = "+n);
				if (WebVpnPortForward.getDebug() >= 4)
				{
					printBytes(buff,n); 
				} else if (bytes_to_print > n)
				{
					printBytes(buff,n); 
					bytes_to_print -= n;
				} else
				{
					printBytes(buff,bytes_to_print); 
					bytes_to_print = 0;
				}
			}
			
			try 
			{
				os.write(buff, 0, n);
				os.flush();
			} catch (InterruptedIOException e) 
			{
				consolePrint(4, "during write: "+e);
				consolePrintStack(4, e);
			} catch (Exception e) 
			{
				consolePrint(1, "during write: "+e);
				consolePrintStack(3, e);
				break;
			}
		}

		// Closing the write socket also makes the opposite relay's blocked read on that socket
		// fail, so the pair shuts down together.
		try 
		{
			write_socket.close();
		} catch (Exception e) 
		{
			consolePrint(1, "during write_socket.close(): "+e);
			consolePrintStack(3, e);
		}
		parent.updateConnectionCount(-1);
		consolePrint(2, "run() (exit)");
	}
}
