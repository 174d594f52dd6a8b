/*
 * Builds one WebVpnParameter per service entry of the tcp, exchange and proxy applet parameters;
 * start then runs one WebVpnListener per parameter and waits until each has called listenAck. The
 * params and listeners arrays share a row index, which the table model uses to show one row per
 * service with its addresses, byte counts, connection count and state. Each listener is given this
 * applet and its row, and the public getters, listenAck and showMessage are exposed to it. init
 * must run before start, and start before stop, since stop interrupts the group and joins every
 * listener.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/* The applet that the portal page loads: one WebVpnListener per service,
 * each carrying its connections through the gateway at the document base.
 */
public class WebVpnPortForward extends JApplet
{
	/**
	 * Static so that code without a reference to the applet, such as WebVpnBaseUrl, can read it;
	 * init sets it from the debug parameter, and a level of 1 or more makes WebVpnBaseUrl print
	 * refused tunnels.
	 */
	private static int debug = 0;

	private WebVpnParameter[] params;
	/**
	 * Null until start, then indexed by the same row as params; the table model and the Clear
	 * Statistics button both check for null, so they work after init alone.
	 */
	private WebVpnListener[] listeners;
	private ThreadGroup group;
	private WebVpnBaseUrl base_url;
	private JTextArea messages;
	/**
	 * How many listenAck calls have arrived since the last start; read and changed only while
	 * holding the applet's monitor, which start waits on.
	 */
	private int acks;  /* synchronized */

	private static final String[] COLUMNS = { "Service", "Local", "Remote", "Bytes Out", "Bytes In", "Connections", "State" };

	private AbstractTableModel table = new AbstractTableModel()
	{
		public int getRowCount()
		{
			return params.length;
		}

		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		public String getColumnName(int col)
		{
			return COLUMNS[col];
		}

		public Object getValueAt(int row, int col)
		{
			WebVpnParameter param = params[row];
			// Before start, listeners is null and the counter columns read as zero.
			WebVpnListener listener = listeners == null ? null : listeners[row];
			switch (col)
			{
				case 0: return param.getName();
				case 1: return param.getLocalAddr() + ":" + param.getLocalPort();
				case 2: return param.getTrueRemoteAddr() + ":" + param.getRemotePort();
				case 3: return Long.valueOf(listener == null ? 0 : listener.getTxStat());
				case 4: return Long.valueOf(listener == null ? 0 : listener.getRxStat());
				case 5: return Long.valueOf(listener == null ? 0 : listener.getConnectionCount());
				default:
					if (!param.isWorking()) return "Not available";
					return param.isRemoteUsed() ? "Working, on 127.0.0.1" : "Working";
			}
		}
	};

	public static int getDebug()
	{
		return debug;
	}

	public ThreadGroup getThreadGroup()
	{
		return group;
	}

	public WebVpnBaseUrl getBaseUrl()
	{
		return base_url;
	}

	public WebVpnParameter getSocketParameter(int row)
	{
		return params[row];
	}

	public AbstractTableModel getTableModel()
	{
		return table;
	}

	public void init()
	{
		String str = getParameter("debug");
		// Surrounding spaces are trimmed, so " 1 " gives 1; a value that isn't an integer makes
		// parseInt throw out of init.
		debug = str == null ? 0 : Integer.parseInt(str.trim());
		String domain = getParameter("domain");

		WebVpnParameter.staticInit();
		Vector list = new Vector();
		// Rows follow this order: every tcp entry, then every exchange entry, then every proxy
		// entry, each in the order written; tcp="a b" with proxy="c" gives rows a, b, c.
		addServices(list, "tcp", WebVpnParameter.TCP, domain);
		addServices(list, "exchange", WebVpnParameter.EXCHANGE, domain);
		addServices(list, "proxy", WebVpnParameter.HTTPPROXY, domain);
		params = (WebVpnParameter[])list.toArray(new WebVpnParameter[list.size()]);

		base_url = new WebVpnBaseUrl(getDocumentBase());
		// stop interrupts the threads of this group with one call.
		group = new ThreadGroup(this.getClass().getName());

		messages = new JTextArea(4, 60);
		messages.setEditable(false);
		messages.setLineWrap(true);
		messages.setWrapStyleWord(true);
		JButton clear = new JButton("Clear Statistics");
		clear.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Does nothing before start, while listeners is null.
				for (int row = 0; listeners != null && row < listeners.length; row++)
				{
					listeners[row].clearStats();
				}
			}
		});
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(new JScrollPane(messages), BorderLayout.CENTER);
		bottom.add(clear, BorderLayout.EAST);
		getContentPane().add(new JScrollPane(new JTable(table)), BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
	}

	/* each entry of the parameter is one service in WebVpnParameter's format */
	private void addServices(Vector list, String name, int type, String domain)
	{
		// An absent parameter adds no rows; tokens split on whitespace, so "a:1=h:2 b:3=h:4"
		// yields two services.
		String value = getParameter(name);
		if (value == null) return;
		StringTokenizer toks = new StringTokenizer(value);
		while (toks.hasMoreTokens())
		{
			list.add(new WebVpnParameter(toks.nextToken(), domain, type));
		}
	}

	public void start()
	{
		listeners = new WebVpnListener[params.length];
		synchronized (this)
		{
			// Reset under the monitor so a count left from an earlier start can't end this start's
			// wait early.
			acks = 0;
		}
		try
		{
			// An exception from this loop skips the wait below and is only printed.
			for (int row = 0; row < params.length; row++)
			{
				listeners[row] = new WebVpnListener(this, row);
				listeners[row].start();
			}
			// returns once every listener has its socket, or has given up
			synchronized (this)
			{
				while (acks < params.length) wait();
			}
		} catch (Exception e)
		{
			System.out.println(this.getClass().getName() + ": " + e);
		}
	}

	public synchronized void listenAck()  /* called by WebVpnListener */
	{
		// notifyAll wakes start, which rechecks acks against params.length, so its wait ends once
		// this has run params.length times.
		acks++;
		notifyAll();
	}

	public void stop()
	{
		// Interrupts first, then joins each listener in row order, so stop returns only after
		// every listener thread has ended; an interrupt of the calling thread during a join ends
		// the loop early and is printed.
		group.interrupt();
		try
		{
			for (int row = 0; row < listeners.length; row++)
			{
				listeners[row].join();
			}
		} catch (InterruptedException e)
		{
			System.out.println(this.getClass().getName() + ": " + e);
		}
	}

	/* called by the listeners: it must not block them */
	public void showMessage(final String str)
	{
		// invokeLater returns at once, so the caller never waits on the event thread; messages
		// reach the area in the order they were queued.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				messages.append(str + "\n");
			}
		});
	}
}
