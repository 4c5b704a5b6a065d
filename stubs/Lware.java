// Stand-in for the maker's registration window, which is licence machinery and is not rebuilt here.
// Its key check always refuses: no key ever matches.
import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Lware extends Frame {

	public Lware(Applet applet, String title)
	{
		super(title);
		setSize(300, 150);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { setVisible(false); }
		});
	}

	// mode 0 is the key check, which gives the host a key belongs to: this stand-in never gives one
	public String dr(String text, int mode, boolean registered)
	{
		if (mode == 0) return null;
		return text;
	}

	public void dck() { setVisible(false); }
}
