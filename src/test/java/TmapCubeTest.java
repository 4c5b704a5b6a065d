import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TmapCubeTest {

	static final int[] QUADRANTS = { 0xd02020, 0x2040d0, 0x20a040, 0xf0c020 };

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	AppletViewer viewer;

	@After public void close()
	{
		if (viewer == null) return;
		viewer.applet.stop();
		viewer.applet.destroy();
		viewer.frame.dispose();
	}

	TmapCube open(String value) throws Exception
	{
		File page = new File(folder.getRoot(), "page.html");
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

	static void waitLoaded(TmapCube cube) throws Exception
	{
		for (int i = 0; i < 200 && !cube.loaded; i++) Thread.sleep(100);
		assertTrue(cube.loaded);
		Thread.sleep(300);
	}

	static int textured(int[] pixels)
	{
		int count = 0;
		for (int p : pixels) for (int q : QUADRANTS) if ((p & 0xffffff) == q) count++;
		return count;
	}

	@Test public void cubeTurnsWithTheTexture() throws Exception
	{
		texture("1", 128);
		TmapCube cube = open("1");
		waitLoaded(cube);
		assertEquals(QUADRANTS[0], cube.texture0[0] & 0xffffff);
		assertEquals(QUADRANTS[3], cube.texture5[255 * 256 + 255] & 0xffffff);
		int[] first = cube.pixels.clone();
		Thread.sleep(300);
		int[] second = cube.pixels.clone();
		assertTrue(textured(first) > 1000);
		assertFalse(Arrays.equals(first, second));
	}
}
