/*
 * Applet host example: a stand-in for the web browser with the Java plug-in that runs the client's
 * applets (mvp.MvpInit, markvision.NotebookApplet). It is not part of the client.
 *
 * Usage: AppletHost [applet class] [name=value ...]
 * The applet gets the codebase http://localhost:9180/markvision/ and the given parameters; init()
 * runs, then the applet is shown in a window and start() runs.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext {
   final URL _codeBase;
   final Map<String, String> _parameters = new HashMap<String, String>();
   final Applet _applet;

   public AppletHost(Applet applet, Map<String, String> parameters) throws MalformedURLException {
      _applet = applet;
      _codeBase = new URL("http://localhost:9180/markvision/");
      _parameters.put("width", "600");
      _parameters.put("height", "200");
      _parameters.putAll(parameters);
      applet.setStub(this);
   }

   /** Runs init(), shows the applet in a window of its width and height, then runs start(). */
   public void run() throws Exception {
      _applet.init();
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            JFrame frame = new JFrame(_applet.getClass().getSimpleName());
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(_applet);
            frame.setSize(Integer.parseInt(getParameter("width")), Integer.parseInt(getParameter("height")));
            frame.setVisible(true);
         }
      });
      _applet.start();
   }

   public static void main(String[] args) throws Exception {
      String className = args.length > 0 ? args[0] : "com.dranotia.mvp.MvpInit";
      Map<String, String> parameters = new HashMap<String, String>();
      for (int i = 1; i < args.length; i++) {
         parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
      }
      new AppletHost((Applet)Class.forName(className).newInstance(), parameters).run();
   }

   // AppletStub
   public boolean isActive() {
      // True even during init(); a browser marks the applet active only between start() and
      // stop().
      return true;
   }

   public URL getDocumentBase() {
      return _codeBase;
   }

   public URL getCodeBase() {
      return _codeBase;
   }

   public String getParameter(String name) {
      return _parameters.get(name);
   }

   public AppletContext getAppletContext() {
      return this;
   }

   public void appletResize(int width, int height) {
   }

   // AppletContext: one applet, no browser behind it
   public AudioClip getAudioClip(URL url) {
      return null;
   }

   /**
    * Always null, so Applet.getImage gives null too; a browser returns an Image at once and loads
    * it later.
    */
   public Image getImage(URL url) {
      return null;
   }

   public Applet getApplet(String name) {
      return null;
   }

   public Enumeration<Applet> getApplets() {
      return Collections.enumeration(Collections.singletonList(_applet));
   }

   public void showDocument(URL url) {
      System.out.println("showDocument " + url);
   }

   public void showDocument(URL url, String target) {
      showDocument(url);
   }

   public void showStatus(String status) {
      System.out.println(status);
   }

   public void setStream(String key, InputStream stream) {
   }

   public InputStream getStream(String key) {
      return null;
   }

   public Iterator<String> getStreamKeys() {
      return Collections.<String>emptyList().iterator();
   }
}
