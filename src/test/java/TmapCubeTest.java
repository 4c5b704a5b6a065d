/*
 * Runs the TmapCube applet through the AppletViewer stub, writing each page into a temporary
 * folder so that its single parameter names a file in that same folder. Tests then check the
 * applet's fields, its painted image, the status text and what gets printed. Textures are PNGs of
 * four flat quadrants, so texture samples and rendered pixels can be recognised by their exact
 * colour. The @After hook stops the applet, disposes of the frame and then destroys the applet,
 * whenever a test opened one.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TmapCubeTest {

	/**
	 * Colours for the top-left, top-right, bottom-left and bottom-right quadrants, in that order.
	 */
	static final int[] QUADRANTS = { 0xd02020, 0x2040d0, 0x20a040, 0xf0c020 };

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	AppletViewer viewer;

	@After public void close()
	{
		// A test that failed before open() returned leaves viewer null.
		if (viewer == null) return;
		viewer.applet.stop();
		viewer.frame.dispose();
		viewer.applet.destroy();
	}

	TmapCube open(String value) throws Exception
	{
		File page = new File(folder.getRoot(), "page.html");
		// The param's name is empty, so the applet receives the value under the parameter name "".
		Files.write(page.toPath(), ("<applet code=\"TmapCube.class\" width=\"400\" height=\"300\">"
			+ "<param name=\"\" value=\"" + value + "\"></applet>").getBytes());
		viewer = AppletViewer.open(page.getPath());
		return (TmapCube) viewer.applet;
	}

	// a texture of four coloured quadrants
	void texture(String name, int size) throws Exception
	{
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) image.setRGB(x, y, QUADRANTS[(y < size / 2 ? 0 : 2) + (x < size / 2 ? 0 : 1)]);
		ImageIO.write(image, "png", new File(folder.getRoot(), name));
	}

	// a page whose value names a texture of that size, once the applet has loaded it
	TmapCube openLoaded(String value, int size) throws Exception
	{
		texture(value, size);
		TmapCube cube = open(value);
		// Polls up to 200 times at 100 ms intervals, so it waits about 20 s at most before the
		// assertion fails.
		for (int i = 0; i < 200 && !cube.loaded; i++) Thread.sleep(100);
		assertTrue(cube.loaded);
		Thread.sleep(300);
		return cube;
	}

	static int textured(int[] pixels)
	{
		int count = 0;
		// Masks off the alpha byte. Since the four colours differ, each pixel is counted at most
		// once.
		for (int p : pixels) for (int q : QUADRANTS) if ((p & 0xffffff) == q) count++;
		return count;
	}

	@Test public void cubeTurnsWithTheTexture() throws Exception
	{
		TmapCube cube = openLoaded("1", 128);
		// A 128-pixel texture is still read as a 256 by 256 array: index 0 is its top-left corner,
		// and 255 * 256 + 255 is its bottom-right corner.
		assertEquals(QUADRANTS[0], cube.texture0[0] & 0xffffff);
		assertEquals(QUADRANTS[3], cube.texture5[255 * 256 + 255] & 0xffffff);
		int[] first = cube.pixels.clone();
		Thread.sleep(300);
		int[] second = cube.pixels.clone();
		// More than 1000 exact texture colours shows that the cube is drawn with the texture, and
		// frames taken 300 ms apart differing shows that it moves.
		assertTrue(textured(first) > 1000);
		assertFalse(Arrays.equals(first, second));
	}

	// the applet's image as it paints it, after the render thread has stopped and the last frame is handed on
	static BufferedImage painted(TmapCube cube)
	{
		cube.stop();
		cube.producefixed();
		// 400 by 300 matches the applet size written into the page.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		cube.paint(image.getGraphics());
		return image;
	}

	@Test public void overlayImageIsDrawnAtTheValue() throws Exception
	{
		TmapCube cube = openLoaded("1", 128);
		BufferedImage image = painted(cube);
		// The test expects the overlay at (1, 1), matching the value "1". With a 128-pixel
		// texture, the quadrant boundary lies between offsets 63 and 64, so these four pixels
		// straddle its centre.
		assertEquals(QUADRANTS[0], image.getRGB(1 + 63, 1 + 63) & 0xffffff);
		assertEquals(QUADRANTS[1], image.getRGB(1 + 64, 1 + 63) & 0xffffff);
		assertEquals(QUADRANTS[2], image.getRGB(1 + 63, 1 + 64) & 0xffffff);
		assertEquals(QUADRANTS[3], image.getRGB(1 + 64, 1 + 64) & 0xffffff);
	}

	@Test public void scrollTextIsReadAsOneLineOrAsLines() throws Exception
	{
		Files.write(new File(folder.getRoot(), "5").toPath(), "Hello\nWorld\r\n".getBytes());
		TmapCube cube = open("5");
		assertTrue(cube.scrollEnabled);
		// "Hello\nWorld\r\n" becomes "Hello World  ": each CR and each LF turns into one space.
		assertEquals("Hello World  ", cube.scrollText);

		Files.write(new File(folder.getRoot(), "lines").toPath(), "one\r\ntwo\nthree\n".getBytes());
		// Mode 1 splits the file into lines. CR LF and LF both end a line, a final line break adds
		// no empty line, and a last line without a break is still kept.
		cube.GetTheString("lines", 1);
		assertArrayEquals(new String[] { "one", "two", "three" }, cube.scrollLines);

		Files.write(new File(folder.getRoot(), "lines").toPath(), "one\ntwo".getBytes());
		cube.GetTheString("lines", 1);
		assertArrayEquals(new String[] { "one", "two" }, cube.scrollLines);
	}

	@Test public void hoverShowsStatusAndClickFollowsLink() throws Exception
	{
		TmapCube cube = openLoaded("7", 128);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			// Entering sets the status to the value and leaving clears it to "". The press is
			// given a click count of 1.
			cube.dispatchEvent(new MouseEvent(cube, MouseEvent.MOUSE_ENTERED, 0, 0, 10, 10, 0, false));
			assertEquals("7", viewer.status);
			cube.dispatchEvent(new MouseEvent(cube, MouseEvent.MOUSE_EXITED, 0, 0, 10, 10, 0, false));
			assertEquals("", viewer.status);
			cube.dispatchEvent(new MouseEvent(cube, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false));
		}
		finally { System.setOut(out); }
		// The stub prints shown documents on standard output, so the link is the URL of the file
		// named "7", resolved in the page's folder.
		assertTrue(printed.toString().contains(new File(folder.getRoot(), "7").toURI().toURL().toString()));
	}

	@Test public void missingTextureLeavesTheAppletUnloaded() throws Exception
	{
		final List<Throwable> thrown = new ArrayList<Throwable>();
		// ThreadDeath is ignored, but any other exception that reaches the default handler from
		// any thread fails the test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (!(e instanceof ThreadDeath)) thrown.add(e); });
		try
		{
			// No file named "3" was ever written, so there is no texture to load.
			TmapCube cube = open("3");
			Thread render = cube.renderThread;
			// Waits up to 30 s for the render thread to end by itself.
			render.join(30000);
			assertFalse(render.isAlive());
			assertFalse(cube.loaded);
			assertTrue(thrown.isEmpty());
		}
		finally { Thread.setDefaultUncaughtExceptionHandler(null); }
	}

	@Test public void leavingThePageStopsAndLetsGo() throws Exception
	{
		TmapCube cube = openLoaded("1", 128);
		Thread render = cube.renderThread;
		final List<Throwable> thrown = new ArrayList<Throwable>();
		render.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
		Lware window = cube.helperWindow;
		window.show();
		cube.stop();
		// isAlive is checked straight after stop() with no wait, so stop() must return only once
		// the render thread has ended.
		assertFalse(render.isAlive());
		assertTrue(thrown.isEmpty());
		// The frame is hidden before destroy, in the same order as the viewer's own close path.
		viewer.frame.setVisible(false);
		cube.destroy();
		assertFalse(window.isVisible());
		assertNull(cube.helperWindow);
		// These fields are read by reflection, and destroy must leave both of them null.
		for (String name : new String[] { "aniGif", "offscreenImage" })
		{
			Field field = TmapCube.class.getDeclaredField(name);
			field.setAccessible(true);
			assertNull(field.get(cube));
		}
	}

	@Test public void fullSizeTextureIsTakenAsItIs() throws Exception
	{
		TmapCube cube = openLoaded("1", 256);
		// At 256 pixels the texture is taken without scaling: index 128 is row 0, column 128, the
		// first column of the right half, so it holds QUADRANTS[1].
		assertEquals(QUADRANTS[1], cube.texture0[128] & 0xffffff);
		assertEquals(QUADRANTS[3], cube.texture0[255 * 256 + 255] & 0xffffff);
	}

	@Test public void valueTwoDrawsAtHalfResolutionScaledUp() throws Exception
	{
		TmapCube cube = openLoaded("2", 128);
		// Value "2" gives a 200 by 150 buffer, half of 400 by 300 in each direction.
		assertEquals(200 * 150, cube.pixels.length);
		BufferedImage image = painted(cube);
		// Buffer pixel (100, 75) is at index 75 * 200 + 100 = 15100.
		int centre = cube.pixels[75 * 200 + 100] & 0xffffff;
		assertEquals(1, textured(new int[] { centre }));
		// Both (200, 150) and (201, 151) on screen match that buffer pixel, since each buffer
		// pixel covers a 2 by 2 block when scaled up.
		assertEquals(centre, image.getRGB(200, 150) & 0xffffff);
		assertEquals(centre, image.getRGB(201, 151) & 0xffffff);
	}
}
