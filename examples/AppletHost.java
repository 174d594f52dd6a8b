/* Plays the part of the browser's Java plug-in, and no more: it hands the
 * document base and the applet parameters to a WebVpnPortForward, shows it
 * in a window, and runs its life cycle.
 *
 * java -cp target/classes -Djavax.net.ssl.trustStore=stubs/gateway/gateway.jks \
 *     examples/AppletHost.java https://localhost:8443/ debug=1 "tcp=web:7777=127.0.0.1:7000"
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost
{
	public static void main(String[] args) throws Exception
	{
		URL document_base = new URL(args[0]);
		Map<String, String> params = new HashMap<>();
		for (int i = 1; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}

		WebVpnPortForward applet = new WebVpnPortForward();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return document_base; }
			public URL getCodeBase() { return document_base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});

		JFrame frame = new JFrame("WebVPN Port Forwarding");
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// stop interrupts and joins the listener threads, so it has to run before destroy
				// and before the window goes.
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		// start returns only once every listener has its socket or has given up. pack comes after
		// init because init fills the content pane.
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
	}
}
