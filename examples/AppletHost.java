import com.sellaza.lux.applet.LuxApplet;

import javax.swing.JFrame;

/**
 * Does a browser's part for the Lux applet: puts it in a frame, then calls init and start.
 * The game the applet sets up opens in its own board window.
 */
public class AppletHost
	{
	public static void main(String[] args)
		{
		LuxApplet applet = new LuxApplet();
		JFrame frame = new JFrame("Lux applet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(300, 200);
		frame.setVisible(true);
		applet.init();
		applet.start();
		}
	}
