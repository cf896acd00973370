import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements the title canvas.
 */
public class MySnakeTitleCanvas extends Canvas {

	private Image buffer; // double buffering
	private Graphics bufferGraphics;

	/**
	 * Constructs the title canvas.
	 * @param deviceType type of the device in use
	 */
	public MySnakeTitleCanvas(int deviceType) {
		// double buffering
		buffer = Image.createImage(getWidth(),getHeight());
		bufferGraphics = buffer.getGraphics();

		// paints rectangle in white
		bufferGraphics.setGrayScale(255);
		// This clears the buffer to white, since a mutable image does not start with a set
		// background.
		bufferGraphics.fillRect(0,0,getWidth(),getHeight());

		// creates image
		String path = null;
		// An unknown device type leaves path null. Image.createImage then throws and the
		// text fallback is drawn.
		switch (deviceType) {
			case MySnakeMIDlet.COLORS_DEVICE:
				path = "/images/mysnake_colors.png";
				break;
			case MySnakeMIDlet.GRAYTONES_DEVICE:
				path = "/images/mysnake_graytones.png";
				break;
			case MySnakeMIDlet.BW_DEVICE:
				path = "/images/mysnake_bw.png";
				break;
		}

		try {
			// create image and if fits on canvas draw it
			// otherwise throw an exception
			Image img = Image.createImage(path);
			// An image that does not fit throws, so that it shares the text fallback with a
			// missing image.
			if (getWidth()>=img.getWidth() && getHeight()>=img.getHeight())
				bufferGraphics.drawImage(img,
					getWidth()/2, getHeight()/2,
					Graphics.VCENTER|Graphics.HCENTER);
			else
				throw new Exception();
		}
		catch (Exception e) {
			// image missing or does not fit on canvas, draw a text
			bufferGraphics.setGrayScale(0);
			bufferGraphics.drawString("MySNAKE",
				getWidth()/2, getHeight()/2,
				Graphics.BASELINE|Graphics.HCENTER);
		}
	}

	/**
	 * Paints the canvas.
	 * @param g graphics to paint with
	 */
	public void paint(Graphics g) {
		// paints the component by copying
		// what is saved in the offline buffer
		g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
	}
}
