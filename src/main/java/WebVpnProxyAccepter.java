/*
 * Reads an HTTP proxy request header from the accepted connection, finds the target host and port,
 * connects to that host, and relays bytes in both directions. For CONNECT the client receives a
 * 200 reply and the tunnel starts. For any other method, the absolute URL in the request line is
 * cut down to its path and sent on, followed by any bytes read past the header. Two
 * WebVpnConnection threads do the relaying and count bytes on the parent listener. Any failure
 * closes both sockets and is logged according to the debug level.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class WebVpnProxyAccepter extends WebVpnAccepter
{
    public WebVpnProxyAccepter(WebVpnListener parent, WebVpnParameter param, Socket cs)
    {
        super(parent, param, cs);
    }

    public void run()
    {
        try
        {
            InputStream in = cs.getInputStream();
            OutputStream out = cs.getOutputStream();
            byte[] excess = null;
            String request = null;
            // MAXSIZE caps the header length, measured up to and including its terminating blank
            // line.
            int MAXSIZE = 4096;
            // count is never reset when data arrives, so the eleventh empty poll over the whole
            // read ends the wait, even if those polls were not in a row.
            int i, count = 0;
            boolean done = false;
            // After the loop, NO_ERROR goes on to parsing, CLOSE_ERROR sends a 501 reply and
            // closes, and any other value closes without a reply.
            int status = NO_ERROR;

            while (!done)
            {
                int nbytes = in.available();
                if (nbytes == 0)
                {
                    // Poll up to ten times for incoming data before giving up.
                    if (++count > 10)
                    {
                        if (WebVpnPortForward.getDebug() >= 1) System.out.println("Waited too long for data.");
                        done = true;
                        status = ABORT_ERROR;
                    }
                    else
                    {
                        if (WebVpnPortForward.getDebug() >= 1) System.out.println("Waiting for data... " + count);
                        sleep(100);
                    }
                }
                else if (nbytes < 0)
                {
                    done = true;
                    status = ABORT_ERROR;
                }
                else
                {
                    byte[] b = new byte[nbytes];
                    // read may return fewer bytes than available reported, so nbytes is reset to
                    // the count actually read.
                    if ((nbytes = in.read(b)) > 0)
                    {
                        if (excess != null)
                        {
                            // join the part of the header read before
                            byte[] joined = Arrays.copyOf(excess, excess.length + nbytes);
                            System.arraycopy(b, 0, joined, excess.length, nbytes);
                            b = joined;
                            nbytes = joined.length;
                        }
                        // len is the header length including its terminator, or 0 while no
                        // terminator has been seen. The scan restarts at 0 on every pass because b
                        // now holds everything read so far.
                        int len = 0;
                        boolean b_done = false;
                        for (i=0; i<nbytes && !b_done; i++)
                        {
                            // Either CRLF CRLF or a bare LF LF ends the header. Example: in "GET /
                            // HTTP/1.0\r\n\r\n" the first CR is at index 14, so len = 18.
                            if (b[i] == 13 && i+3 < nbytes && b[i+1] == 10 && b[i+2] == 13 && b[i+3] == 10)
                            {
                                len = i + 4;
                                b_done = true;
                            }
                            else if (b[i] == 10 && i+1 < nbytes && b[i+1] == 10)
                            {
                                len = i + 2;
                                b_done = true;
                            }
                        }
                        // This check runs only once a terminator has been found, so an oversized
                        // header is rejected with CLOSE_ERROR only after its end arrives.
                        if (len > MAXSIZE)
                        {
                            // Too much data in the request, so bail...
                            if (WebVpnPortForward.getDebug() >= 1) System.out.println("Proxy processing: did not get full request (too much data)!");
                            done = true;
                            status = CLOSE_ERROR;
                        }
                        else if (len != 0)
                        {
                            // We got a full header, now process it.
                            if (nbytes - len > 0)
                            {
                                // keep the data following the header
                                excess = new byte[nbytes-len];
                                System.arraycopy(b, len, excess, 0, nbytes-len);
                            }
                            else excess = null;
                            request = new String(b, 0, len);
                            done = true;
                            status = NO_ERROR;
                        }
                        else
                        {
                            // keep the part of the header read so far
                            excess = Arrays.copyOf(b, nbytes);
                        }
                    }
                    else
                    {
                        // did not read any data
                        done = true;
                        status = ABORT_ERROR;
                    }
                }
            }

            if (status == CLOSE_ERROR)
            {
                if (WebVpnPortForward.getDebug() >= 1) System.out.println("Got an error...");
                String hdr = "HTTP/1.1 501 Not Implemented\r\n\r\n";
                out.write(hdr.getBytes());
                out.flush();
            }

            if (status != NO_ERROR)
            {
                cs = closeNoException(cs);
                return;
            }

            if (WebVpnPortForward.getDebug() >= 3) System.out.println("Proxy request: " + request);

            // start and end are the first two spaces and bound the request target. A request line
            // without them makes substring throw, and the catch below then closes the connection.
            int start = request.indexOf(" ");
            int end = request.indexOf(" ", start+1);
            String method = request.substring(0, start);
            String host = null;
            String server_request = null;
            int port;
            if (method.toUpperCase().equals("CONNECT"))
            {
                // The colon is searched from the start of the whole request and is used only when
                // it lies before the second space. Example: "CONNECT example.com:443 HTTP/1.1"
                // gives host example.com and port 443. Without a colon, the port defaults to 80.
                int index = request.indexOf(":");
                if (index != -1 && index <= end)
                {
                    host = request.substring(start+1, index);
                    port = Integer.parseInt(request.substring(index+1, end));
                }
                else
                {
                    host = request.substring(start+1, end);
                    port = 80;
                }
            }
            else
            {
                URL url = new URL(request.substring(start+1,end));
                if ((port = url.getPort()) == -1) port = 80;
                host = url.getHost();

                server_request = method + " ";
                if (url.getFile() != null) server_request += url.getFile();
                server_request += request.substring(end);
            }

            // Requests for the parent's document base host go through getSocket on its base URL.
            // Both sockets then get 5000 ms read timeouts and have Nagle's algorithm turned off.
            // Any other host goes through setupSockets.
            if (host.equals(parent.getDocumentBase().getHost()))
            {
                ss = parent.getBaseUrl().getSocket(param, host, port, param.getRemoteFlags(), true);
                if (ss == null) throw new Exception("connection to server is null");

                cs.setSoTimeout(5000);
                ss.setSoTimeout(5000);
                ss.setTcpNoDelay(true);
                cs.setTcpNoDelay(true);
            }
            else
            {
                setupSockets(host, port, param.getRemoteFlags());
            }

            OutputStream sout = ss.getOutputStream();
            InputStream sin = ss.getInputStream();

            // server_request is null only for CONNECT, so this branch separates forwarding a
            // rewritten request from answering a tunnel setup.
            if (server_request != null)
            {
                byte[] c = server_request.getBytes();
                parent.incrementStat(WebVpnListener.UPDATE_TX, c.length);
                sout.write(c);
                // Bytes read past the header, such as a request body, follow the rewritten header.
                if (excess != null)
                {
                    sout.write(excess);
                    parent.incrementStat(WebVpnListener.UPDATE_TX, excess.length);
                }
                sout.flush();
            }
            else
            {
                String hdr = "HTTP/1.1 200 Connection Established\r\nServer: Java Proxy\r\n\r\n";
                out.write(hdr.getBytes());
                out.flush();
            }

            // Both relays are started and run() returns at once. Each relay copies one direction:
            // bytes toward the target count as UPDATE_TX and bytes back count as UPDATE_RX.
            WebVpnConnection conn_c2s = new WebVpnConnection(this.parent, WebVpnListener.UPDATE_TX,
                this.cs, in, this.ss, sout);
            conn_c2s.start();
            WebVpnConnection conn_s2c = new WebVpnConnection(this.parent, WebVpnListener.UPDATE_RX,
                this.ss, sin, this.cs, out);
            conn_s2c.start();
        }
        catch (Exception e)
        {
            // Any exception, including a bad port number or a malformed URL, closes both sockets.
            // The message is logged at debug level 1 and the stack trace at level 3.
            cs = closeNoException(cs);
            ss = closeNoException(ss);
            consolePrint(1, e.toString());
            consolePrintStack(3,e);
        }

        consolePrint(2, "run() (exit)");
    }
}
