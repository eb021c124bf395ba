// Small working replacement for the Android iText port's harmony.java.awt.Color, written from this app's calls; not the original.
package harmony.java.awt;

/** A java.awt.Color, so that iText 2.1.7's Font.setColor(java.awt.Color) takes it. */
public class Color extends java.awt.Color {

	public static final Color RED = new Color(255, 0, 0);
	public static final Color BLUE = new Color(0, 0, 255);

	private Color(int r, int g, int b) {
		super(r, g, b);
	}
}
