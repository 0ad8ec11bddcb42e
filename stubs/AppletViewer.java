// Stand-in for the browser that shows the applet (the JDK's appletviewer is gone since Java 11).
// "AppletViewer PAGE.html" reads the page's <applet> and <param> tags, puts the applet in a
// window at the tag's size, then calls init() and start(); closing the window calls stop()
// and destroy(). showStatus prints to standard output, as to a status bar.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer
   implements AppletStub, AppletContext
{
    Map<String,String> params = new HashMap<>();
    URL documentBase;
    URL codeBase;
    boolean active = false;

    public static void main(String[] args) throws Exception
    {
	open(args[0]);
    }

    // opens the page, shows its applet and returns it started
    public static Applet open(String page) throws Exception
    {
	AppletViewer V = new AppletViewer();
	File F = new File(page).getAbsoluteFile();
	String html = Files.readString(F.toPath());
	V.documentBase = F.toURI().toURL();
	Matcher M = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
	if(!M.find())
	    throw new IllegalArgumentException("no <applet> tag in " + page);
	Map<String,String> tag = attributes(M.group(1));
	Matcher P = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
	while(P.find())
	{
	    Map<String,String> param = attributes(P.group(1));
	    V.params.put(param.get("name").toUpperCase(), param.get("value"));
	}
	String base = tag.getOrDefault("codebase", ".");
	V.codeBase = new URL(V.documentBase, base.endsWith("/") ? base : base + "/");
	String code = tag.get("code").replaceAll("\\.class$", "");
	ClassLoader loader = new URLClassLoader(new URL[] {V.codeBase}, AppletViewer.class.getClassLoader());
	Applet A = (Applet) Class.forName(code, true, loader).getDeclaredConstructor().newInstance();
	A.setStub(V);
	A.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height"))));

	Frame W = new Frame(code);
	W.add(A);
	W.addWindowListener(new WindowAdapter()
	{
	    public void windowClosing(WindowEvent E)
	    {
		V.active = false;
		try
		{
		    A.stop();
		}
		catch(Throwable T)
		{
		    System.out.println("stop(): " + T);
		}
		A.destroy();
		W.dispose();
		System.exit(0);
	    }
	});
	W.pack();
	W.setVisible(true);
	A.init();
	V.active = true;
	A.start();
	return A;
    }

    static Map<String,String> attributes(String text)
    {
	Map<String,String> found = new HashMap<>();
	Matcher M = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))").matcher(text);
	while(M.find())
	{
	    String value = M.group(2) != null ? M.group(2) : M.group(3) != null ? M.group(3) : M.group(4);
	    found.put(M.group(1).toLowerCase(), value);
	}
	return found;
    }

    // AppletStub
    public boolean isActive() { return active; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name.toUpperCase()); }
    public AppletContext getAppletContext() { return this; }
    /**
     * The arguments are ignored here, while the JDK's applet viewer resizes the applet's window.
     */
    public void appletResize(int width, int height) {}

    // AppletContext
    public void showStatus(String status) { System.out.println(status); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    /**
     * Returns null here, unlike the JDK's applet viewer, which returns a clip for the URL.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    /**
     * Returns null here, while the JDK's viewer returns an enumeration of the page's applets;
     * walking the result would throw NullPointerException.
     */
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL url) {}
    public void showDocument(URL url, String target) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
