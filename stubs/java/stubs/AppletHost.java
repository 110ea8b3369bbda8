// A stand-in for the web browser that hosts the applet, so the project's applet can run here:
// it passes the name=value arguments as applet parameters and prints each showDocument call.
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;

import com.hg.docviewer.JpdApplet;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
	private HashMap params = new HashMap();
	private URL base;

	public static void main(String[] args) throws Exception {
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory(){
			public URLStreamHandler createURLStreamHandler(String protocol){
				if(!protocol.equals("javascript")){
					return null;
				}
				return new URLStreamHandler(){
					protected URLConnection openConnection(URL u) throws IOException {
						throw new IOException("javascript: runs in the hosting page");
					}
				};
			}
		});

		AppletHost host = new AppletHost();
		for(int i=0; i<args.length; i++){
			int eq = args[i].indexOf("=");
			host.params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		host.base = new File(".").getCanonicalFile().toURI().toURL();
		if(!host.base.toString().endsWith("/")){
			host.base = new URL(host.base + "/");
		}

		JpdApplet applet = new JpdApplet();
		applet.setStub(host);
		JFrame frame = new JFrame("Applet host (stand-in)");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(800, 600);
		applet.init();
		frame.setVisible(true);
		applet.start();
	}

	public boolean isActive(){
		return true;
	}

	public URL getDocumentBase(){
		return base;
	}

	public URL getCodeBase(){
		return base;
	}

	public String getParameter(String name){
		return (String)params.get(name);
	}

	public AppletContext getAppletContext(){
		return this;
	}

	/**
	 * Resize requests are ignored here, where a browser would resize the applet; the frame stays
	 * at 800 by 600.
	 */
	public void appletResize(int width, int height){
	}

	/**
	 * Always null here, whereas a browser's AppletContext returns an AudioClip for the URL.
	 */
	public AudioClip getAudioClip(URL url){
		return null;
	}

	/**
	 * Always null here, whereas a browser's AppletContext returns an Image that loads from the
	 * URL.
	 */
	public Image getImage(URL url){
		return null;
	}

	public Applet getApplet(String name){
		return null;
	}

	public Enumeration getApplets(){
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url){
		System.out.println("showDocument " + url);
		System.out.flush();
	}

	public void showDocument(URL url, String target){
		System.out.println("showDocument " + url + " " + target);
		System.out.flush();
	}

	/**
	 * The status text is dropped here, where a browser shows it in its status bar.
	 */
	public void showStatus(String status){
	}

	public void setStream(String key, InputStream stream) throws IOException {
	}

	public InputStream getStream(String key){
		return null;
	}

	public Iterator getStreamKeys(){
		return Collections.emptyIterator();
	}
}
