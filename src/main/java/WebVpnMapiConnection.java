/*
 * Relays Exchange connections and patches each chunk in place before it is forwarded.
 * manipulateData tests the chunk's first byte, then uses length checks and fixed byte positions to
 * choose a rewrite. It rewrites a BIND_ACK secondary address to "593" and, only on port-135
 * connections, fields of endpoint-map requests and replies. The receive relay also drops its first
 * chunk if that chunk is exactly the ncacn_http/1.0 text.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WebVpnMapiConnection extends WebVpnConnection
{
	boolean is_port_135 = false;
	/**
	 * Set only for the receive relay and cleared after the first chunk, so just one chunk is ever
	 * examined.
	 */
	boolean check_first_rx = false;
	
	public WebVpnMapiConnection(WebVpnListener parent, int stat, Socket read_socket, InputStream rx, Socket write_socket, OutputStream tx, boolean is_port_135)
	{
		super(parent, stat, read_socket, rx, write_socket, tx);
		this.is_port_135 = is_port_135;
		if (stat == WebVpnListener.UPDATE_RX) check_first_rx = true;
	}
	
	public int manipulateData(byte[] data, int len)
	{
		String tmp;
		if (data[0] == 5)
		{
			// Each rewrite first checks len, so the fixed offsets stay within the bytes actually
			// read.
			if (len >= 30 && data[2] == 12) {
				consolePrint(2, "updating BIND_ACK");
				// secondary address becomes the string "593"
				data[26] = '5';
				data[27] = '9';
				data[28] = '3';
				data[29] = '\0';
			} else if (len >= 24 && data[22] + data[23] == 3 && is_port_135) {
				if (len >= 131 && data[2] == 0)
				{
					consolePrint(2, "updating EPT_MAP_REQUEST");
					// rewrite fixed fields of the endpoint mapper request
					data[117] = 0x07;
					data[120] = 0x00;
					data[121] = (byte)0x87;
					data[124] = 0x09;
					data[127] = 0x00;
					data[128] = 0x00;
					data[129] = 0x00;
					data[130] = 0x00;
				} else
				if (len >= 134 && data[2] == 2 ) {
					consolePrint(2, "updating EPT_MAP_REPLY");
					data[133] = 0x1f;
				}
			}
		}

		// Runs after any rewrite, on the first chunk only, whatever its first byte is.
		if (check_first_rx)
		{
			check_first_rx = false;
			tmp = new String(data,0,len);
			consolePrint(2, "Should I ignore this: \""+tmp+"\"?");
			if (tmp.equals("ncacn_http/1.0")) {
				consolePrint(2, "Ignoring ncacn_http line...");
				return CONTINUE;
			}
		}
		return OK;
	}
}
