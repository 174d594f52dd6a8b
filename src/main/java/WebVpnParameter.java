import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class WebVpnParameter implements Comparable
{
	private String name;
	private int hostid;
	private int local_port;
	private int orig_local_port;
	private int remote_port;
	private int flags;
	
	/* local loopback address to listen on */
	private String local_addr;
	
	/* address on client network.
	 * The "domain" parameter is used to compare short names against
	 * fully qualified host names (i.e. "exchange.corp.example" should
	 * match "exchange").
	 */
	private String remote_addr;
	private boolean loopback;
	
	private static int next_hostid = 2;
	private String domain;
	
	private static TreeSet collection;

	private boolean netbios = false;
	private boolean working = true;
	
	// set when the local address was already in use
	private boolean remote_port_in_use = false;
	
	// this indicates that this is an HTTP proxy service
	private boolean proxy = false;
	
	public static void staticInit()
	{
		collection = new TreeSet();
		next_hostid = 2;
	}
	
	public void notWorking()
	{
		working = false;
	}
	

	public boolean isWorking()
	{
		return working;
	}
	
	public void remoteUsed()
	{
		remote_port_in_use = true;
	}
	
	public boolean isRemoteUsed()
	{
		return remote_port_in_use;
	}

	/**
	 * A zero port comes from a configured zero or from the error and proxy checks in init.
	 */
	public boolean badPorts()
	{
		return getLocalPort() == 0 || remote_port == 0;
	}
	
	/**
	 * Gives 0 when the names match ignoring case, or match once the domain is appended to either
	 * side. With domain corp.example, "exchange" against "EXCHANGE.corp.example" gives 0, in
	 * either order.
	 */
	public static int compareToWithDomain(String a, String b, String domain)
	{
		int ret1 = a.compareToIgnoreCase(b);
		String tmp;

		if (ret1 == 0 || domain == null)
		{
			return ret1;
		}

		tmp = a+"."+domain;
		if (tmp.compareToIgnoreCase(b) == 0)
		{
			return 0;
		} else
		{
			tmp = b+"."+domain;
			return tmp.compareToIgnoreCase(a);
		}
	}

	/**
	 * Uses this object's domain and getRemoteAddr, which for an Exchange service with an IP
	 * address compares the service name instead.
	 */
	public int compareTo(Object o) throws ClassCastException 
	{
		WebVpnParameter p = (WebVpnParameter)o;
		return compareToWithDomain(getRemoteAddr(), p.getRemoteAddr(), domain);
	}

	public static final int TCP = 0;
	public static final int EXCHANGE = 1;
	public static final int HTTPPROXY = 2;
	

	/**
	 * EXCHANGE sets the Exchange flag and HTTPPROXY the proxy flag; both are set before init,
	 * which reads them.
	 */
	public WebVpnParameter( String str, String domain, int type )
	{
		if (type == EXCHANGE)
		{
			netbios = true;
		} else
		{
			netbios = false;
		}

		if (type == HTTPPROXY)
		{
			proxy = true;
		} else
		{
			proxy = false;
		}

		init(str, domain);
		
		// proxy only uses loopbacks.
		if (type == HTTPPROXY)
		{
			hostUpdate(false);
		}
	}

	public WebVpnParameter( String str, String domain)
	{
		netbios = false;
		proxy = false;
		init(str, domain);
	}
	
	private void init(String str, String domain)
	{
		this.domain = domain;
		
		boolean error = false;
		long port_and_flags = 0;
		// Tokens split at either ':' or '=', so "web:8080:host=80" yields name web, local port
		// 8080, host "host" and port_and_flags 80. A fifth token, or a missing or non-numeric one,
		// marks the string invalid.
		StringTokenizer toks = new StringTokenizer(str,":=",false);
		try {
			name = toks.nextToken();
			orig_local_port = Integer.parseInt(toks.nextToken(),10);
			remote_addr = toks.nextToken();
			port_and_flags = Long.parseLong(toks.nextToken(),10);
		} catch (NoSuchElementException err) { error = true;
		} catch (NumberFormatException err) { error = true; }
		if (toks.hasMoreElements()) error = true;
		if (name == null) error = true;
		if (remote_addr == null) error = true;

		if (error)
		{
			// Keeps a parsed name but zeroes both ports, so badPorts reports the service as
			// unusable.
			if (name == null) name = "INVALID NAME";
			port_and_flags = 0;
			orig_local_port = 0;
			remote_addr = "INVALID ADDRESS";
			System.out.println("WebVPN Service: bad configuration: '"+str+"', cannot be used");
		}

		if (proxy)
		{
			String libpath = System.getProperty("java.library.path");
			// The proxy is usable only when java.library.path contains that directory text in any
			// case; otherwise its ports are zeroed the same way.
			if (libpath == null || libpath.toUpperCase().indexOf("\\INTERNET EXPLORER") == -1)
			{
				port_and_flags = 0;
				orig_local_port = 0;
				remote_addr = "MSIE ONLY";
				System.out.println("WebVPN Service: HTTP Proxy is only supported for Windows Internet Explorer.");
			}
		}
		
		// this must be after the error checking
		remote_port = (int)(port_and_flags & 0xffff);
		flags = (int)((port_and_flags >> 16) & 0xffff);
		
		// A parameter equal by remote address is not added; it copies the hostid of the matching
		// member, so both share one listen address.
		if (collection.add(this))
		{
			hostid = next_hostid;
			next_hostid++;
		} else
		{
			Iterator it = collection.iterator();
			while (it.hasNext())
			{
				Object o = it.next();
				if (o instanceof WebVpnParameter)
				{
					WebVpnParameter p = (WebVpnParameter)o;
					if (this.compareTo(p) == 0)
					{
						hostid = p.hostid;
					}
				}
			}
		}
		hostUpdate(true);
	}
	
	public boolean isExchange()
	{
		return netbios;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getLocalAddr()
	{
		return local_addr;
	}

	/**
	 * Exchange services listen on the configured port; others use local_port as set by hostUpdate.
	 */
	public int getLocalPort()
	{
		if (isExchange())
		{
			return orig_local_port;
		} else
		{
			return local_port;
		}
	}

	public String getTrueRemoteAddr()
	{
		return remote_addr;
	}

	public String getRemoteAddr()
	{
		// If we are an exchange service, then we want the use hostname rather than IP address.
		// If we are not an exchange service, we don't have a reliable hostname, so revert to
		// using the IP address.
		if (isIpAddress(remote_addr) && isExchange())
		{
			return name;
		} else
		{
			return remote_addr;
		}
	}

	public int getRemotePort()
	{
		return remote_port;
	}
	
	public int getRemoteFlags()
	{
		return flags;
	}
	public void hostUpdate(boolean randomize)
	{
		if (  !(randomize && hostid < 65535) || (isIpAddress(remote_addr) && (!isExchange() || isIpAddress(name)) ) )
		{
			local_port = orig_local_port;
			local_addr = "127.0.0.1";
			loopback = true;
		} else
		{
			local_port = remote_port;
			local_addr = "127.0."+((hostid>>8)&0xff)+"."+(hostid&0xff);
			loopback = false;
		}
	}
	
	public boolean isProxy()
	{
		return proxy;
	}

	public boolean isLoopback()
	{
		return loopback;
	}
	
	/**
	 * True when the first four dot-separated tokens are integers from 0 to 255; three parts fail,
	 * and tokens past the fourth are not checked.
	 */
	public static boolean isIpAddress(String name)
	{
		StringTokenizer toks = new StringTokenizer(name,".");
		for (int i=0; i<4; i++)
		{ 
			if (!toks.hasMoreTokens()) return false;
			String x = toks.nextToken();
			if (x == null) return false;
			try {
				int tmp = Integer.parseInt(x, 10);
				if (tmp < 0 || tmp > 255) return false;
			} catch (NumberFormatException e)
			{
				return false;
			}
		}
		return true;
	}
}
