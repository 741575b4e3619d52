/*
 * Provides two bold system fonts to any class that implements this interface.
 */
import javax.microedition.lcdui.Font;

/**
 * Shared fonts used across screens.
 */
public interface UiFonts {
	Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
}
