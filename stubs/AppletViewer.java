// Stand-in for a browser's applet viewer, which can't be had here: it opens an HTML page, reads its first
// <applet> tag and that tag's <param> tags, and runs the applet in a window of the tag's size.
// Status text and the documents the applet asks to show are printed on standard output.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {

	static final Pattern APPLET = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)(</applet>|$)");
	static final Pattern PARAM = Pattern.compile("(?i)<param\\b([^>]*)>");
	static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	URL documentBase, codeBase;
	Map<String, String> params = new HashMap<String, String>();
	Applet applet;
	Frame frame;
	String status;

	public static void main(String[] args) throws Exception
	{
		final AppletViewer viewer = open(args[0]);
		viewer.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				viewer.applet.stop();
				viewer.frame.setVisible(false);
				viewer.applet.destroy();
				System.exit(0);
			}
		});
	}

	static AppletViewer open(String page) throws Exception
	{
		AppletViewer viewer = new AppletViewer();
		File file = new File(page).getAbsoluteFile();
		viewer.documentBase = file.toURI().toURL();
		viewer.codeBase = file.getParentFile().toURI().toURL();
		Matcher tag = APPLET.matcher(new String(Files.readAllBytes(file.toPath())));
		if (!tag.find()) throw new IllegalArgumentException("no <applet> tag in " + page);
		Map<String, String> attributes = attributes(tag.group(1));
		Matcher param = PARAM.matcher(tag.group(2));
		while (param.find())
		{
			Map<String, String> p = attributes(param.group(1));
			viewer.params.put(p.get("name"), p.get("value"));
		}
		String code = attributes.get("code").replaceFirst("\\.class$", "");
		int width = Integer.parseInt(attributes.get("width"));
		int height = Integer.parseInt(attributes.get("height"));

		Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(viewer);
		Frame frame = new Frame(code);
		frame.setLayout(null);
		frame.add(applet);
		frame.addNotify();
		Insets in = frame.getInsets();
		frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
		applet.setBounds(in.left, in.top, width, height);
		viewer.applet = applet;
		viewer.frame = frame;
		applet.init();
		frame.setVisible(true);
		applet.start();
		return viewer;
	}

	static Map<String, String> attributes(String text)
	{
		Map<String, String> attributes = new HashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find())
		{
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			attributes.put(m.group(1).toLowerCase(), value);
		}
		return attributes;
	}

	/**
	 * Always true in this stub, whereas a browser's viewer reports active only between start and
	 * stop.
	 */
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	/**
	 * Resize requests are ignored here, while a browser's viewer resizes the applet.
	 */
	public void appletResize(int width, int height) { }

	/**
	 * Gives null for every clip rather than loading audio.
	 */
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	/**
	 * Gives null rather than an enumeration of the page's applets.
	 */
	public Enumeration<Applet> getApplets() { return null; }
	public void showDocument(URL url) { System.out.println(url); }
	public void showDocument(URL url, String target) { System.out.println(url + " " + target); }
	public void showStatus(String status)
	{
		this.status = status;
		if (status != null && status.length() > 0) System.out.println(status);
	}
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
