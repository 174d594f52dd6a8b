/*
 * Handles an Exchange client. Before relaying, it reads an HTTP-style request header from the
 * client and accepts only one starting with RPC_CONNECT. It takes the target host and port from
 * that header, answers with a 200 status line, and bridges the sockets with two
 * WebVpnMapiConnection threads. Header reading polls available() every 100 ms, and gives up after
 * ten empty waits or once more than 512 characters arrive without a blank line. Rejected requests
 * close the client socket; only the oversize case first writes a 501 response.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WebVpnMapiAccepter extends WebVpnAccepter
{
	public WebVpnMapiAccepter( WebVpnListener parent, WebVpnParameter param, Socket client_socket ) 
	{
		super(parent, param, client_socket);
	}

	public void run()
	{
		try 
		{
			int port = param.getRemotePort();
			int status = NO_ERROR;
			InputStream cis = cs.getInputStream();
			OutputStream cos = cs.getOutputStream();
			int available, waits;
			boolean got_cmd = false;
			String full_command = "";

			
			waits = 0;
			while (!got_cmd)
			{
				available = cis.available();
				
				// waits is never reset, so the ten sleeps are a budget for the whole header, not
				// for each gap.
				if (available == 0)
				{
					waits++;
					if (waits > 10)
					{
						consolePrint(1, "Waited too long for data.");
						status = ABORT_ERROR;
						break;
					}
					consolePrint(1, "Waiting for data... "+waits);
					sleep(100);
					continue;
				} else if (available < 0)
				{
					status = ABORT_ERROR;
					break;
				}
				
				byte[] buff = new byte[available];

				if (cis.read(buff) <= 0)
				{
					status = ABORT_ERROR;
					break;
				}
				if (WebVpnPortForward.getDebug() >= 3)
				{
					System.out.println("cis.read():");
					System.out.println("--------------------");
					WebVpnConnection.printBytes(buff,available); 
					System.out.println("--------------------");
				}
				
				// Bytes are decoded with the platform default charset, and the terminator search
				// runs over all text collected so far.
				full_command = full_command + new String(buff,0,available);
				
				int ofs = -1;
				// ofs ends at the bare-LF blank line if present, otherwise at CRLF CRLF, and the
				// header keeps only the text before it.
				String term = (ofs = full_command.indexOf("\n\n")) >= 0 ? "\n\n":
						(ofs = full_command.indexOf("\r\n\r\n")) >= 0 ? "\r\n\r\n" : null;
				if (term != null)
				{
					full_command = full_command.substring(0, ofs);
					got_cmd = true;
					break;
				} else if (full_command.length() > 512)
				{
					consolePrint(1, "Exchange processing: did not get full request (too much data)!");
					status = CLOSE_ERROR;
					break;
				}
			}
			if (status == NO_ERROR && !full_command.startsWith("RPC_CONNECT "))
			{
				consolePrint(1, "Exchange processing: unknown command: \""+full_command+"\"");
				status = ABORT_ERROR;
			}
			
			// close connections
			if (status == CLOSE_ERROR)
			{
				consolePrint(1, "Got an error...");
				byte[] buff = "HTTP/1.1 501 Not Implemented\r\n\r\n".getBytes();
				cos.write(buff);
				cos.flush();
			}
			if (status != NO_ERROR)
			{
				cs = closeNoException(cs);
				return;
			}
			consolePrint(3, "Exchange request: "+full_command);

			// request has the form "RPC_CONNECT host:port ..."
			int colon = full_command.indexOf(":");
			int start = full_command.indexOf(" ");
			int end = full_command.indexOf(" ", start+1);
			String remote_addr = full_command.substring(start+1, colon);
			int request_port = Integer.parseInt(full_command.substring(colon+1, end));
			// A requested port of 593 keeps the configured remote port; any other value replaces
			// it.
			if (request_port != 593) {
				consolePrint(1, "Using calculated port from request");
				port = request_port;
			}
			consolePrint(1, "Connecting to exchange server: \""+remote_addr+"\":"+port);
			
			// The success reply goes out before the server connection is tried, so a later connect
			// failure only closes the sockets.
			byte[] buff = "HTTP/1.1 200 OK\r\nServer: Microsoft-IIS/5.0\r\n\r\n".getBytes();
			cos.write(buff);
			cos.flush();

			setupSockets(remote_addr, port, param.getRemoteFlags());

			// delegate to Connection threads to handle connections /////////
			boolean is_port_135 = port == 135;
			WebVpnMapiConnection connection1 = new WebVpnMapiConnection(parent, WebVpnListener.UPDATE_TX, cs, cis, ss, ss.getOutputStream(), is_port_135);
			connection1.start();
			WebVpnMapiConnection connection2 = new WebVpnMapiConnection(parent, WebVpnListener.UPDATE_RX, ss, ss.getInputStream(), cs, cos, is_port_135);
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
