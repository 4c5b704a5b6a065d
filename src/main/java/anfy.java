/*
 * Holds a caller-supplied pixel array with its geometry and serves it to one ImageConsumer at a
 * time; startProduction registers that consumer, then pushes the whole array in one setPixels
 * call.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// Produces the applet's pixel buffer as an image, sending it again as one more frame on each startProduction().
public class anfy implements ImageProducer {

	int width, height;
	ColorModel colorModel;
	int[] pixels;
	int offset, scan;
	ImageConsumer consumer;

	public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scansize)
	{
		width = w;
		height = h;
		colorModel = cm;
		pixels = pix;
		offset = off;
		scan = scansize;
	}

	public synchronized ImageConsumer getConsumer() { return consumer; }

	/**
	 * Only one consumer is kept, so adding a second one replaces the first rather than serving
	 * both.
	 */
	public synchronized void addConsumer(ImageConsumer ic) { consumer = ic; }

	public synchronized boolean isConsumer(ImageConsumer ic) { return ic == consumer; }

	public synchronized void removeConsumer(ImageConsumer ic) { if (ic == consumer) consumer = null; }

	public void startProduction(ImageConsumer ic)
	{
		if (ic == null) return;
		addConsumer(ic);
		ic.setDimensions(width, height);
		ic.setColorModel(colorModel);
		ic.setPixels(0, 0, width, height, colorModel, pixels, offset, scan);
		// SINGLEFRAMEDONE rather than STATICIMAGEDONE tells the consumer that more frames may
		// follow.
		ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}

	/**
	 * Resend requests are ignored.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic) { }
}
