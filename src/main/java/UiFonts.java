import javax.microedition.lcdui.Font;

/**
 * Shared fonts used across screens.
 */
public interface UiFonts {
	/**
	 * Arguments are face, style and size: system, bold, small.
	 */
	Font smallFont = Font.getFont(0, 1, 8);
	/**
	 * Proportional face, bold, large.
	 */
	Font largeFont = Font.getFont(64, 1, 16);
}
