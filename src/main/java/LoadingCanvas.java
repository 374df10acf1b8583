/*
 * Paints a black screen with a centered white wait message, shown from MIDlet construction until
 * startApp.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends Canvas {
	protected void paint(final Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(255, 255, 255);
		g.drawString("请稍等. . .", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
	}
}
