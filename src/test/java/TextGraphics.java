import javax.microedition.lcdui.Graphics;

/** A Graphics that keeps the strings drawn on it. */
public class TextGraphics extends Graphics {
	final StringBuffer text = new StringBuffer();

	public void drawString(String s, int x, int y, int anchor) {
		text.append(s).append('\n');
	}
}
