/*
 * Runs the menu, shop-and-forge and training screens of a 176×208 MIDP game. setState chooses the
 * screen in screenState and builds its string tables from GameData and the GameState in view.
 * handleKey passes each key to that screen's handler, which moves byte-array cursors, raises or
 * clears prompt flags and calls into GameState, GameData and the save store; paint draws the same
 * screen from those tables and flags. Positions come from the static spriteRects and spriteLayouts
 * tables, whose layout areas buildSpriteIndex turns into screen rectangles once per construction.
 * Every list table has its own cursor, so any change to inventory or equipment goes through
 * refreshMenu before a cursor indexes a table again, and handlers return 0 to stay or another code
 * for handleKey's caller to act on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu implements UiFonts {

	/**
	 * State whose stats, inventory actions and save slots the menu and shop handlers work on;
	 * stats 18 to 22 hold the item ids worn in the five equipment slots (-1 for none) and stats 12
	 * holds the money that buying spends and selling adds to.
	 */
	public GameState view;

	/**
	 * State whose bars drawBars shows on the training screen; setView resets it to view, while
	 * enterTraining points it at another state without touching view.
	 */
	public GameState screen = null;

	/** frame counter that makes the cursor wobble */
	public int cursorFrame = 0;

	/**
	 * Fills indices 4 to 12 in the order shown, so the image numbers stored in spriteRects index
	 * straight into this array; indices 0 to 3 are not filled here, and the first createImage that
	 * throws stops every later load.
	 */
	static private void loadImages(Image[] images) throws Exception
	{
		images[4] = Image.createImage("/UIres/cursor.png");
		images[5] = Image.createImage("/UIres/touxiang.png"); // 头像
		images[6] = Image.createImage("/UIres/ui.png");
		images[7] = Image.createImage("/UIres/zhandouiui.png");
		images[8] = Image.createImage("/UIres/BK1.png");
		images[9] = Image.createImage("/UIres/BK2.png");
		images[10] = Image.createImage("/UIres/BK3.png");
		images[11] = Image.createImage("/UIres/BK4.png");
		images[12] = Image.createImage("/UIres/BK5.png");
	}

	/** {image, srcX, srcY, width, height[, transform]}; image -1 marks a layout area instead of a picture */
	public static final short[][] spriteRects = new short[][]{
			{6, 0, 18, 155, 29}, {6, 0, 0, 152, 17}, {6, 154, 0, 11, 47, 2},
			{6, 154, 0, 11, 47, 4}, {6, 154, 0, 11, 47}, {6, 154, 0, 11, 47, 5}, {6, 154, 24, 11, 23, 4},
			{6, 154, 24, 11, 23}, {6, 144, 0, 8, 17}, {6, 23, 69, 10, 13}, {6, 45, 69, 10, 13}, {6, 56, 70, 10, 13},
			{6, 66, 70, 10, 13}, {6, 34, 69, 10, 13}, {6, 157, 48, 7, 30}, {6, 150, 47, 7, 11}, {6, 143, 47, 7, 11},
			{6, 118, 47, 4, 9}, {6, 125, 47, 7, 9}, {-1, 3, 0, 1, 151, 157}, {-1, 2, 0, 1, 113, 129},
			{-1, 0, 59, 22, 26, 40}, {-1, 1, 0, 1, 53, 54}, {-1, 1, 34, 1, 111, 65}, {-1, 1, 0, 1, 111, 23},
			{-1, 1, 0, 1, 34, 150}, {6, 0, 18, 155, 28}, {-1, 3, 0, 0, 151, 81}, {-1, 1, 34, 1, 84, 78},
			{-1, 2, 45, 8, 129, 19}, {-1, 1, 15, 1, 149, 45}, {-1, 2, 0, 0, 149, 18}, {-1, 3, 0, 0, 151, 51},
			{-1, 1, 34, 1, 95, 47}, {-1, 1, 15, 1, 149, 72}, {-1, 1, 34, 1, 98, 47}, {-1, 3, 0, 0, 151, 134},
			{-1, 3, 0, 71, 151, 22}, {6, 76, 48, 16, 15}, {6, 49, 47, 23, 16}, {6, 18, 47, 27, 16}, {6, 95, 47, 23, 16},
			{6, 21, 65, 62, 3}, {6, 21, 65, 15, 3}, {6, 21, 65, 32, 3}, {6, 21, 65, 26, 3}, {6, 21, 65, 24, 3},
			{6, 21, 65, 18, 3}, {6, 21, 65, 15, 3, 3}, {6, 21, 65, 37, 3, 3}, {6, 21, 65, 10, 3, 3},
			{6, 21, 65, 16, 3, 3}, {6, 21, 65, 12, 3, 3}, {6, 21, 65, 11, 3, 3}, {6, 21, 65, 14, 3, 3},
			{-1, 3, 8, 1, 167, 192}, {-1, 1, 25, 1, 147, 137}, {-1, 0, 8, 1, 130, 70}, {-1, 0, 8, 1, 116, 20},
			{-1, 1, 8, 1, 136, 75}, {-1, 2, 62, 28, 24, 15}, {-1, 0, 59, 22, 38, 20}, {-1, 2, 62, 28, 80, 60},
			{-1, 1, 0, 6, 30, 15}, {-1, 1, 0, 6, 64, 18}, {-1, 1, 0, 6, 63, 18}, {-1, 3, 0, 0, 164, 29},
			{-1, 3, 0, 0, 164, 32}, {-1, 2, 0, 1, 70, 19}, {-1, 1, 0, 1, 67, 15}, {-1, 1, 15, 1, 151, 111},
			{-1, 1, 0, 1, 150, 20}, {-1, 1, 15, 1, 151, 44}, {-1, 1, 15, 1, 151, 90}, {-1, 2, 0, 1, 16, 16},
			{-1, 0, 0, 1, 28, 36}, {5, 0, 0, 37, 50}, {7, 0, 75, 69, 14}, {7, 0, 47, 69, 14}, {7, 0, 61, 69, 14},
			{-1, 2, 0, 0, 50, 5, 4}, {7, 70, 57, 20, 33}, {7, 0, 89, 65, 9}, {7, 65, 91, 27, 8}, {-1, 0, 0, 0, 105, 19},
			{7, 0, 0, 45, 47, 4}, {7, 88, 22, 19, 19, 4}, {7, 69, 21, 19, 19, 4}, {7, 104, 58, 13, 13},
			{7, 83, 44, 9, 13}, {7, 72, 42, 11, 13}, {7, 92, 42, 13, 15}, {7, 90, 60, 13, 13}, {7, 46, 0, 22, 19},
			{7, 46, 20, 22, 19}, {7, 86, 0, 19, 19}, {7, 68, 0, 18, 20}, {7, 93, 75, 20, 19}, {7, 72, 99, 45, 17},
			{7, 16, 99, 42, 14}, {7, 0, 114, 34, 6}, {7, 16, 114, 42, 4}, {7, 35, 99, 34, 14}, {7, 0, 99, 34, 14},
			{7, 35, 114, 31, 6}, {7, 69, 99, 3, 17, 4}, {7, 69, 99, 3, 17}, {-1, 2, 0, 0, 120, 56}, {7, 69, 21, 19, 19},
			{7, 88, 22, 19, 19}, {7, 1, 120, 14, 11}, {7, 17, 120, 14, 11}, {7, 31, 120, 14, 11}, {7, 45, 120, 14, 11},
			{7, 60, 120, 14, 11}, {7, 74, 120, 14, 11}, {7, 89, 120, 14, 11}, {7, 103, 120, 14, 11},
			{6, 144, 0, 8, 17, 5}, {6, 0, 0, 152, 17, 5}, {6, 0, 64, 18, 19}, {6, 112, 65, 33, 18}, {6, 21, 65, 100, 3},
			{6, 21, 65, 44, 3, 3}, {6, 11, 65, 54, 3, 3}, {6, 0, 64, 18, 19, 4}, {6, 112, 65, 33, 18, 4},
			{6, 21, 65, 100, 3, 4}, {6, 21, 65, 21, 3, 3}, {6, 11, 65, 54, 3}, {6, 11, 65, 23, 3, 3},
			{6, 0, 64, 18, 19, 2}, {-1, 1, 0, 0, 173, 60}, {6, 76, 65, 69, 18}, {6, 21, 65, 52, 3, 3},
			{-1, 2, 0, 0, 116, 158}, {6, 21, 65, 103, 3, 3}, {6, 21, 65, 44, 3}, {6, 11, 65, 70, 3, 3},
			{-1, 3, 0, 0, 30, 31}, {10, 0, 0, 176, 83}, {10, 0, 0, 176, 83, 5}, {12, 0, 1, 132, 37},
			{12, 0, 1, 132, 16, 5}, {8, 0, 0, 173, 159}, {9, 0, 0, 41, 54}, {9, 108, 54, 55, 54}, {9, 51, 53, 26, 40},
			{9, 25, 54, 24, 39}, {9, 46, -1, 52, 50}, {9, 3, 95, 59, 52}, {9, 104, -1, 59, 45}, {9, 0, 55, 21, 39},
			{9, 62, 102, 64, 42}, {11, 0, -1, 116, 47}, {11, 121, 2, 21, 93}, {11, 91, 50, 21, 45},
			{11, 65, 47, 18, 47}, {11, -1, 46, 18, 40}, {11, 18, 53, 8, 11, 5}, {11, 18, 53, 8, 11, 4} };

	/** [group][sub layout][frame] = triples of {spriteRect index, offset x, offset y} from the screen centre */
	public static final short[][][][] spriteLayouts = new short[][][][]{
			{
			{
			{ 0, -1, 88, 1, 0, -95, 2, -82, 79, 3, -82, -80, 4, 82, -80, 5, 82, 79, 6, -82, 47, 6, -82, -45, 6, -82, -22, 6, -82, 1, 6, -82, 24, 7, 82, 24, 7, 82, 1, 7, 82, -22, 7, 82, -45, 7, 82, 47, 8, 73, -95 },
			{ 9, 0, -1 },
			{ 10, 0, -1 },
			{ 11, 0, -1 },
			{ 12, 0, -1 },
			{ 13, 0, -1 },
			{ 14, 0, -1 },
			{ 15, 0, -1 },
			{ 16, 0, -1 },
			{ 17, 0, -1 },
			{ 18, 0, -1 },
			},
			},
			{
			{
			{ 19, 0, -7, 20, -18, -19, 21, -59, -58, 22, -14, -54, 23, -18, 9, 24, -18, 59, 25, 58, -7, 7, 82, 47, 7, 82, -45, 7, 82, -22, 7, 82, 1, 7, 82, 24, 6, -82, 25, 6, -82, 2, 6, -82, -21, 6, -82, -44, 6, -82, 48, 5, 82, 78, 4, 82, -80, 26, -1, 88, 3, -82, -79, 2, -82, 78, 1, 0, -95 },
			},
			{
			{ 27, 0, -46, 21, -57, -52, 28, 4, -46, 29, -9, 4, 30, 0, 37, 7, 82, 53, 7, 82, -43, 7, 82, -19, 7, 82, 5, 7, 82, 29, 6, -82, 27, 6, -82, 3, 6, -82, -21, 6, -82, -45, 6, -82, 51, 5, 82, 79, 4, 82, -79, 26, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95, 31, 0, 70 },
			},
			{
			{ 32, 0, -60, 21, -57, -62, 33, 13, -60, 29, -10, -24, 34, 0, 23, 7, 82, 53, 7, 82, -43, 7, 82, -19, 7, 82, 5, 7, 82, 29, 6, -82, 27, 6, -82, 3, 6, -82, -21, 6, -82, -45, 6, -82, 51, 5, 82, 80, 4, 82, -79, 26, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95, 31, 0, 70 },
			},
			{
			{ 32, 0, -60, 21, -57, -62, 35, 16, -60, 29, -10, -23, 34, 0, 24, 7, 82, 53, 7, 82, -43, 7, 82, -19, 7, 82, 5, 7, 82, 29, 6, -82, 27, 6, -82, 3, 6, -82, -21, 6, -82, -45, 6, -82, 51, 5, 82, 80, 4, 82, -79, 26, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95, 31, 0, 70 },
			},
			{
			{ 36, 0, -18, 37, 0, 62, 7, 82, 53, 7, 82, -43, 7, 82, -19, 7, 82, 5, 7, 82, 29, 6, -82, 27, 6, -82, 3, 6, -82, -21, 6, -82, -45, 6, -82, 51, 5, 82, 80, 4, 82, -79, 26, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95, 38, -44, 13, 39, -47, -63, 39, 55, 10, 39, -16, -8, 38, -63, -42, 40, -24, -41, 40, 16, -8, 41, 55, -62, 41, 19, -44, 41, 10, 19, 42, 7, -60, 43, 0, -7, 44, 40, -7, 45, 43, -45, 46, -44, -40, 47, -28, 15, 48, 42, -59, 49, 60, -43, 50, 58, -6, 50, 59, -53, 51, -13, 1, 52, 18, 1, 53, -19, -59, 54, -41, -54 },
			},
			{
			{ 55, 0, -3, 56, 0, 4, 57, 0, 0, 8, 73, -95, 7, 82, 47, 7, 82, -45, 7, 82, -22, 7, 82, 1, 7, 82, 24, 6, -82, 24, 6, -82, 1, 6, -82, -22, 6, -82, -45, 6, -82, 47, 5, 82, 79, 4, 82, -80, 3, -82, -80, 2, -82, 79, 1, 0, -95, 0, -1, 88, 58, -15, -76 },
			},
			{
			{ 55, 0, -3, 59, -8, -46, 60, -55, -70, 61, -47, -40, 62, 11, -46, 59, -8, 32, 60, -54, 5, 61, -47, 35, 62, 12, 34 },
			},
			{
			{ 55, 0, -3, 63, -39, -44, 63, -39, -12, 64, 0, 28, 65, 21, -44, 65, 21, -12 },
			},
			},
			{
			{
			{ 66, 0, 66, 67, 0, -79, 68, -39, -75, 69, 41, -74, 70, 0, -7, 71, 0, 60 },
			{ 72, 0, -40, 73, 0, 28, 74, -47, -51, 74, -21, -51, 74, 5, -51, 74, -47, -30, 74, 5, -30, 75, 44, -39, 8, 73, -95, 7, 82, 48, 7, 82, -44, 7, 82, -21, 7, 82, 2, 7, 82, 25, 6, -82, 25, 6, -82, 2, 6, -82, -21, 6, -82, -44, 6, -82, 48, 5, 82, 80, 4, 82, -79, 0, -1, 88, 3, -82, -79, 2, -82, 79, 1, 0, -95 },
			},
			},
			{
			{
			{ 76, -70, 79, 77, -21, 96, 78, -21, 68, 79, -14, 82, 80, -15, 68, 80, -8, 82, 80, -15, 96, 81, 78, -85, 82, 8, -91, 83, 54, -89, 84, -26, -69 },
			},
			{
			{ 85, 54, 50, 86, 55, 27, 87, 35, 45, 88, 55, 27, 87, 76, 44, 87, 42, 69, 87, 68, 70, 89, 35, 45, 90, 43, 69, 91, 68, 71, 92, 76, 44, 93, 57, 48 },
			{ 85, 54, 50, 86, 55, 27, 87, 76, 44, 88, 76, 44, 87, 68, 70, 87, 35, 45, 87, 42, 69, 89, 55, 27, 90, 36, 45, 91, 42, 70, 92, 68, 70, 94, 57, 48 },
			{ 85, 54, 50, 86, 55, 27, 87, 68, 69, 87, 76, 44, 88, 68, 69, 87, 42, 69, 87, 35, 45, 89, 76, 44, 90, 56, 27, 91, 35, 46, 92, 42, 69, 95, 55, 48 },
			{ 85, 54, 50, 87, 42, 69, 86, 55, 27, 87, 68, 70, 88, 42, 69, 87, 35, 45, 87, 76, 44, 89, 68, 70, 90, 77, 44, 91, 55, 29, 92, 35, 45, 96, 57, 50 },
			{ 85, 54, 50, 87, 35, 45, 86, 55, 27, 87, 42, 69, 88, 35, 45, 87, 68, 69, 87, 76, 44, 89, 42, 69, 90, 69, 69, 91, 76, 45, 92, 55, 27, 97, 57, 50 },
			},
			{
			{ 98, 22, -47, 99, 29, -72, 98, 53, -48, 100, -36, -10, 101, -8, -11, 101, 31, -11, 102, 65, -72, 103, -38, -72, 99, 0, -72, 98, 53, -22, 98, -23, -22, 98, -23, -64, 98, -23, -47, 98, -23, -30, 104, 66, -10, 105, 77, -22, 98, 53, -31, 105, 77, -62, 105, 77, -45, 105, 77, -28, 106, -47, -23, 106, -47, -40, 106, -47, -57, 106, -47, -22, 98, 53, -64, 98, 22, -63, 98, 22, -30, 98, 22, -22, 107, 16, -42 },
			},
			{
			{ 108, 0, -1 },
			{ 109, 0, -1 },
			{ 110, 0, -1 },
			{ 111, 0, -1 },
			{ 112, 0, -1 },
			{ 113, 0, -1 },
			{ 114, 0, -1 },
			{ 115, 0, -1 },
			{ 116, 0, -1 },
			{ 117, 0, -1 },
			},
			},
			{
			{
			{ 1, 0, -95, 2, -82, 79, 3, -82, -79, 4, 82, -79, 6, -82, 48, 6, -82, -44, 6, -82, -21, 6, -82, 2, 6, -82, 25, 7, 82, 25, 7, 82, 2, 7, 82, -21, 7, 82, -44, 7, 82, 48, 118, 74, 94, 119, 0, 94, 8, 73, -95, 5, 82, 79 },
			},
			},
			{
			{
			{ 120, -84, 65, 76, -70, 32, 121, 30, 66, 122, -25, 58, 123, 66, 72, 124, -61, 72, 122, -3, 102, 122, -37, 102 },
			{ 125, 84, 66, 126, -31, 67, 127, 25, 59, 123, 107, 74, 124, -20, 73, 127, 3, 103, 127, 37, 103 },
			{ 120, -69, -13, 127, 23, -17, 128, 80, -17, 127, 10, 13, 129, -46, 13, 130, -62, -7, 131, 69, 10, 129, -40, -17 },
			{ 132, -1, 71, 120, -83, 46, 76, -70, 13, 133, 55, 47, 122, -25, 39, 134, 111, 53, 124, -61, 53, 122, 38, 102, 122, -37, 102 },
			{ 135, 0, 6, 120, -57, -71, 127, 10, -75, 136, -10, -16, 127, 1, 86, 137, -39, 86, 138, -26, -64, 131, 57, 83, 129, -30, -75, 136, 109, -27, 136, 109, -75, 139, -73, -89 },
			},
			},
			{
			{
			{ 140, 0, -54, 141, 0, 27, 142, -22, 85, 142, 22, 85, 143, -22, -96, 143, 22, -96 },
			},
			},
			{
			{
			{ 144, 1, -10, 145, -59, -25, 146, 60, -50, 147, 21, -45 },
			{ 144, 1, -10, 148, 22, -46, 149, -53, -28, 150, 62, -51 },
			{ 144, 1, -10, 151, -51, -31, 152, 22, -45, 153, 65, -57 },
			{ 144, 1, -10, 149, -53, -28, 148, 22, -46, 150, 62, -51 },
			},
			},
			{
			{
			{ 154, -31, 38, 155, 72, -53, 156, 73, 20, 157, 74, 69, 158, 49, -85, 159, -38, 84, 160, 37, 84 },
			{ 154, -31, 38, 155, 72, -53, 156, 73, 20, 157, 74, 69, 158, 49, -85, 159, -39, 84, 160, 38, 84 },
			},
			},
	};

	/** screen rectangles of the layout areas, keyed by group, sub layout and frame */
	public Hashtable spriteParts;

	/**
	 * Static, so it is shared by every GameMenu and replaced by each construction; drawLayout,
	 * drawFrameIn, drawPanel (index 6) and drawCursor (index 4) read it by fixed index.
	 */
	public static Image[] images = null; // 图片
	/**
	 * Holds 100, 101 or 102 after setState and selects the handler in handleKey, the builder in
	 * refreshMenu and the painter in paint; any other value leaves all of them idle except paint's
	 * background fill.
	 */
	public static byte screenState;

	/**
	 * Both references start at the same state. Images, the layout-area index and every cursor are
	 * ready after this, but most list tables and text lines stay null until setState runs
	 * refreshMenu, so setState has to come before the first handleKey or paint.
	 */
	public GameMenu(final GameState state) {
		view = state;
		screen = view;
		initAll();
	}

	/**
	 * Switches the menu to another state without rebuilding any table; the next setState or
	 * refreshMenu reads from it.
	 */
	public final void setView(final GameState state) {
		view = state;
		screen = view;
	}

	/**
	 * The three steps do not read each other's results; drawing needs all of them.
	 */
	private void initAll() {

			initImages();

			buildSpriteIndex();

			initTables();

	}


	/**
	 * Loads the menu images; a failed load leaves the remaining entries empty.
	 */
	private static void initImages() {
		// Thirteen entries so that index 12, the last one loadImages fills, is in range.
		images = new Image[13];
		try {
			loadImages(images);
		} catch (final Exception ignored) {}

	}

	/**
	 * Precomputes, for every layout frame, the screen rectangles of its layout areas so drawing
	 * code can fetch them by key. Each result row is {-1, x, y, width, height} with x, y the
	 * top-left corner, and rows keep the order of the area triples in the frame with image triples
	 * skipped; drawMenu, drawShop and drawTraining choose areas by that position.
	 */
	private void buildSpriteIndex() {
		spriteParts = new Hashtable();
		final Hashtable bases = new Hashtable();
		// Collect the rectangles that only mark layout areas
		for (int i = 0; i < spriteRects.length; i++)
		{
			// A negative image number marks a layout area; these are keyed by their index as a
			// string so the layout triples, which store rect indices, can be looked up directly.
			if (spriteRects[i][0] < 0) {
				bases.put(String.valueOf(i), spriteRects[i]);
			}
		}
		// With no area entries spriteParts stays empty and every getSpriteParts call returns null.
		if (bases.size() == 0) {
			return;
		}

		// Place those areas on the screen for every layout frame
		for (int group = 0; group < spriteLayouts.length; group++) {
			for (int sub = 0; sub < spriteLayouts[group].length; sub++) {
				for (int frame = 0; frame < spriteLayouts[group][sub].length; frame++) {
					final Vector parts = new Vector();
					// Each placement is a triple, so the placement count is the length over three;
					// a zero count is raised to one, which then reads the frame's first triple.
					final int tripleCount = spriteLayouts[group][sub][frame].length / 3;
					final int count = ((tripleCount == 0) ? 1 : tripleCount);
					for (int i = 0; i < count; i++) {
						final String frameRef = String.valueOf(spriteLayouts[group][sub][frame][i * 3]);
						if (bases.containsKey(frameRef)) {
							final short[] ref = (short[]) bases.get(frameRef);

							// Only area entries reach this point, so ref[0] is negative and every
							// stored row starts with -1.
							final int refOffset = ref[0];
							// For area entries only fields 4 and 5 are read, as width and height;
							// fields 1 to 3 play no part in this index.
							final int refWidth = ref[4];
							final int refHeight = ref[5];

							// Layout offsets give the area's centre, so half the size is taken
							// off. Example: rect 19 (151×157) placed at (0, -7) gives left -75 and
							// top -85, and after adding the centre the stored row is {-1, 13, 19,
							// 151, 157}.
							final int left = spriteLayouts[group][sub][frame][i * 3 + 1] - (refWidth >> 1);

							final int top = spriteLayouts[group][sub][frame][i * 3 + 2] - (refHeight >> 1);

							final int[] tmp = new int[5];
							tmp[0] = refOffset;
							// offsets are relative to the screen centre (88, 104)
							tmp[1] = left + 88; // x

							tmp[2] = top + 104; // y

							tmp[3] = refWidth;
							tmp[4] = refHeight;
							parts.addElement(tmp);
						}
					}
					// A frame with no areas gets no entry, so getSpriteParts returns null for it.
					if (parts.size() == 0) {
						continue;
					}

					// Copies the vector into a fixed array; counter moves in step with i, so the
					// row order is the order in which the areas were found.
					final int[][] framePoints = new int[parts.size()][5];
					int counter = 0;
					for (int i = 0; i < framePoints.length; i++) {
						framePoints[i] = (int[]) parts.elementAt(counter++);

					}
					// Packs group, sub layout and frame into one int, 8 bits each for sub and
					// frame, and keys the table by its decimal string. Example: group 1, sub 4,
					// frame 0 gives 65536 + 1024, key "66560". The packing only holds while sub
					// and frame stay below 256.
					spriteParts.put(String.valueOf((group << 16) | (sub << 8) | frame), framePoints);
				}
			}
		}
	}

	private void initTables() {
		// Order is free here: each init writes only its own cursors, and mapPageCursor depends
		// only on the static pickableMaps.
		initMenuCursors();
		initShopCursors();
		initCursors(); // 光标初始值

	}

	/**
	 * Uses the same packed key as buildSpriteIndex; returns null for a frame without layout areas,
	 * and row i is the frame's i-th area triple.
	 */
	private int[][] getSpriteParts(final int group, final int sub, final int frame) {
		return (int[][]) spriteParts.get(String.valueOf((group << 16) | (sub << 8) | frame));
	}

	/*
	 * A 3 byte cursor is {selected, count, direction (0 horizontal, 1 vertical)}.
	 * A 5 byte list cursor is {row on page, page, page count, page size, rows on last page}.
	 */
	public byte[] trainCursor;
	public byte[] trainListCursor;
	public byte[] trainSubCursor;

	/**
	 * trainCursor has five horizontal options, matching the cases in handleTrainKey; both list
	 * cursors start empty with three rows per page and get real page counts when refreshMenu runs
	 * in state 102.
	 */
	private void initCursors() {
		trainCursor = new byte[3];
		resetCursor(trainCursor, 5, 0);
		trainListCursor = new byte[5];
		initCursor(trainListCursor, 0, 3);
		trainSubCursor = new byte[5];
		initCursor(trainSubCursor, 0, 3);
	}

	public byte[] shopCursor;
	public byte[] shopBuyCursor;
	public byte[] shopSellCursor;
	public byte[] stoneCursor; // 石头列表
	public byte[] forgeCursor; // 锻造

	/**
	 * shopCursor starts with three tabs and setState may cut it to two; the buy list shows six
	 * rows per page, the sell and stone lists five; forgeCursor has six positions, forge slots 0
	 * to 4 plus position 5, which starts forging.
	 */
	private void initShopCursors() {
		shopCursor = new byte[3]; // 商店主菜单
		resetCursor(shopCursor, 3, 0);
		shopBuyCursor = new byte[5]; // 购买菜单
		initCursor(shopBuyCursor, 0, 6);

		shopSellCursor = new byte[5]; // 出售菜单
		initCursor(shopSellCursor, 0, 5);

		stoneCursor = new byte[5]; // 石头列表
		initCursor(stoneCursor, 0, 5);

		forgeCursor = new byte[3]; // 锻造菜单
		resetCursor(forgeCursor, 6, 0);

	}

	public byte[] tabCursor;
	public byte[] slotCursor;
	public byte[] weaponListCursor;
	public byte[] armorListCursor;
	public byte[] shoeListCursor;
	public byte[] ringListCursor;
	public byte[] jadeListCursor;
	public byte[] goodsCursor;
	public byte[] propCursor;
	public byte[] itemTabCursor;
	public byte[] skillCursor;
	public byte[] skillListCursor;
	public byte[] mapPageCursor;
	/**
	 * Radius of the rings drawn around the current map; each map-page paint adds 2 modulo 15, so
	 * it runs 0, 2, …, 14, then 1, 3, …, 13, then 0 again.
	 */
	public int pulseRadius;
	public byte[] taskCursor;
	/**
	 * Set by confirming on a nonempty task list and cleared by the next key other than -128; while
	 * set, the task page ignores every other key.
	 */
	public boolean taskDescOpen;
	public byte[] systemCursor;
	public byte[] systemSubCursor;
	public byte[] soundCursor;
	public byte[] vibrateCursor;

	/**
	 * Each 3-byte cursor's count matches the labels drawn for it: seven vertical tabs for
	 * tabNames, five equipment slots for equipNames, two item tabs, one skill tab, two vertical
	 * save slots, three vertical system options and two on/off choices each for sound and
	 * vibration. The list cursors start empty with the page sizes drawList shows: two rows for
	 * each equipment list, four for goods and props, three for skills and eight for tasks.
	 */
	private void initMenuCursors() {
		tabCursor = new byte[3];
		resetCursor(tabCursor, 7, 1);
		slotCursor = new byte[3];
		resetCursor(slotCursor, 5, 0);
		weaponListCursor = new byte[5];
		initCursor(weaponListCursor, 0, 2);
		armorListCursor = new byte[5];
		initCursor(armorListCursor, 0, 2);
		shoeListCursor = new byte[5];
		initCursor(shoeListCursor, 0, 2);
		ringListCursor = new byte[5];
		initCursor(ringListCursor, 0, 2);
		jadeListCursor = new byte[5];
		initCursor(jadeListCursor, 0, 2);
		itemTabCursor = new byte[3];
		resetCursor(itemTabCursor, 2, 0);
		goodsCursor = new byte[5];
		initCursor(goodsCursor, 0, 4);
		propCursor = new byte[5];
		initCursor(propCursor, 0, 4);
		skillCursor = new byte[3];
		resetCursor(skillCursor, 1, 0);
		skillListCursor = new byte[5];
		initCursor(skillListCursor, 0, 3);
		mapPageCursor = new byte[3];
		// One position per entry of pickableMaps, so the map page cursor can only land on those
		// maps.
		resetCursor(mapPageCursor, pickableMaps.length, 0);
		taskCursor = new byte[5];
		initCursor(taskCursor, 0, 8);
		systemCursor = new byte[3];
		resetCursor(systemCursor, 2, 1);
		systemSubCursor = new byte[3];
		resetCursor(systemSubCursor, 3, 1);
		soundCursor = new byte[3];
		resetCursor(soundCursor, 2, 0);
		vibrateCursor = new byte[3];
		resetCursor(vibrateCursor, 2, 0);

	}

	/** 100 opens the main menu, 101 the shop, 102 the training menu */
	public final void setState(final int state, final int mode) {
		// Stored before the switch so that refreshMenu at the end builds the tables of the new
		// screen.
		screenState = (byte) state;
		switch (state) {
			case 100:
				menuLocked = false;
				// Each entry into the menu gives the system page three options again; mode 2 below
				// cuts the count to two, which keeps the third option, the one that raises
				// quitConfirm, out of reach while the page is locked.
				systemSubCursor[0] = 0;
				systemSubCursor[1] = 3;
				// Mode 0 opens the tab list with isNewGame set, which makes refreshMenu rebuild
				// every list and lets the memory page save; needRebuild also forces the comparison
				// and status lines to be rebuilt.
				if (mode == 0) {
					needRebuild = true;
					subState = 10;
					isNewGame = true;
					break;
				}
				// Mode 1 opens the memory page directly with isNewGame cleared, so the lists are
				// not rebuilt, confirming a used slot loads instead of saving, and back makes
				// handleMenuKey return 2.
				if (mode == 1) {
					screenState = 100;
					subState = -1;
					tabIndex = 5;
					isNewGame = false;
					break;
				}
				// Mode 2 opens the system page directly; menuLocked makes back return 2, hides the
				// third option in drawMenu, and makes a sound switch-on play a fixed track.
				if (mode == 2) {
					screenState = 100;
					subState = -1;
					tabIndex = 6;
					menuLocked = true;
					systemSubCursor[0] = 0;
					systemSubCursor[1] = 2;
				}
				break;
			case 101:
				// handleShopKey only reacts to keys while shopMode is 10.
				shopMode = 10;
				// shopType is static and also decides in buildShopList and on purchase whether
				// rows carry an element tag; type 2 never does.
				shopType = (byte) mode;
				shopRefresh = true;
				shopCursor[0] = 0;
				// Types 0, 3 and 4 get the third tab, which opens the forge, and put the forge
				// cursor back on its first slot; all other types show only two tabs.
				if (shopType != 0 && shopType != 3 && shopType != 4) {
					shopCursor[1] = 2;
				} else {
					shopCursor[1] = 3;
					forgeCursor[0] = 0;
				}
				// The shop list is built first so initCursor can size the buy cursor from it; each
				// setState 101 rolls new random elements for the rows, and they stay fixed until
				// the next one.
				buildShopList();
				initCursor(shopBuyCursor, shopItems.length, 6);
				break;
			case 102:
				// With both at -1 no tab in handleTrainKey's list branch matches, so training keys
				// do nothing until enterTraining sets trainMode to 10.
				trainMode = -1;
				trainTab = -1;
				break;
			default:
				break;
		}
		// Builds the tables for the screen just chosen; for state 100 the save-slot summaries are
		// read here as well.
		refreshMenu();
	}

	public final void enterTraining(final GameState target) {
		// Opens the training top menu on its first option; only screen is retargeted, so drawBars
		// shows the target's bars while skill checks and item lists still come from view and
		// GameData.
		trainMode = 10;
		trainCursor[0] = 0;
		trainTab = -1;
		screen = target;
	}

	/**
	 * 10 means the tab list is shown and handled; -1 means the page picked by tabIndex is.
	 */
	public byte subState; // 菜单子状态

	/**
	 * Index into tabNames and into the page switches of handleMenuKey and drawMenu, 0 to 6.
	 */
	public byte tabIndex; // 当前标签索引

	public boolean confirmUse;
	public boolean levelTooLow;
	public boolean unequipPrompt;
	public byte shopMode;
	public boolean buyConfirm;
	public boolean noMoney;
	public boolean sellConfirm;
	public boolean cannotSell;
	/**
	 * On the forge tab false means the slots, not the stone list, have focus; drawList draws a row
	 * cursor only while it is true, so the stone list's cursor disappears while the slots are in
	 * use.
	 */
	public boolean listActive = true;
	/**
	 * Set when a stone is chosen from the stone list; the next confirm on a forge slot places that
	 * stone and clears it.
	 */
	public boolean stonePicked = false;
	/**
	 * 10 shows the training top menu; any other value lets trainTab pick the open list.
	 */
	public byte trainMode;
	/**
	 * 0 is the skill list and 1 the item list; -1 shows neither.
	 */
	public byte trainTab;

	/**
	 * Rebuilds the string tables of the current screen from GameData and view and brings each list
	 * cursor back inside its table; callers run it after any change that can add, remove or
	 * recount rows.
	 */
	private void refreshMenu() {
		switch (screenState) {
			case 100: {
				// Only a menu opened with isNewGame rebuilds its lists; mode 1 skips them and only
				// refreshes the save slots.
				if (isNewGame) {
					buildMenuLists();
					// Each list has its own cursor. weaponListCursor follows weaponItems, armorListCursor
					// armorItems, shoeListCursor shoeItems, ringListCursor ringItems, jadeListCursor
					// jadeItems, goodsCursor goodsItems and propCursor propItems. These pairs
					// must stay the same here, in handleMenuKey and in drawMenu.
					updateCursor(weaponListCursor, weaponItems.length);
					updateCursor(armorListCursor, armorItems.length);
					updateCursor(shoeListCursor, shoeItems.length);
					updateCursor(ringListCursor, ringItems.length);
					updateCursor(jadeListCursor, jadeItems.length);
					updateCursor(goodsCursor, goodsItems.length);
					updateCursor(propCursor, propItems.length);
					updateCursor(skillListCursor, skillItems.length);
					updateCursor(taskCursor, taskItems.length);
					// shopRefresh is set by setState 101, so the first menu rebuild after a shop
					// visit sends every item list cursor back to its first row once.
					if (shopRefresh) {
						initCursor(weaponListCursor, weaponItems.length, 2);
						initCursor(armorListCursor, armorItems.length, 2);
						initCursor(shoeListCursor, shoeItems.length, 2);
						initCursor(ringListCursor, ringItems.length, 2);
						initCursor(jadeListCursor, jadeItems.length, 2);
						initCursor(goodsCursor, goodsItems.length, 4);
						initCursor(propCursor, propItems.length, 4);
						shopRefresh = false;
					}
				}
				// Read on every refresh in state 100, so a save made on the memory page shows up
				// after the refresh that follows it.
				saveSlotUsed = GameScreen.savedSlots();
				saveSlotInfo = new String[2][];
				// Declared outside the slot loop, so if reading a slot throws, its summary keeps
				// the values the earlier slot or these defaults left.
				int playTime = 0;
				byte mapIndex = 0;
				int level = 0;
				for (int slot = 0; slot < 2; slot++) {
					if (saveSlotUsed[slot]) {
						// A save record starts with an int play time and a byte map index, then 10
						// skipped bytes, then an int level.
						ByteArrayInputStream stream = new ByteArrayInputStream(GameScreen.saveData[slot]);
						DataInputStream input = new DataInputStream(stream);
						try {
							playTime = input.readInt();
							mapIndex = input.readByte();
							input.skip(10L);
							level = input.readInt();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// play time is stored in ticks of 66 ms
						int seconds;
						// Example: 54546 ticks × 66 = 3600036 ms, which is 3600 s, so hours 1,
						// minutes 0 and seconds 0.
						int hours = (seconds = playTime * 66 / 1000) / 3600;
						int minutes = seconds % 3600 / 60;
						int secs = seconds % 60;
						// Three lines per used slot, map name, level text and time text, which
						// drawMenu prints in that order.
						saveSlotInfo[slot] = new String[]{GameData.mapNames[mapIndex],
								new StringBuffer().append("等级：").append(String.valueOf(level)).toString(),
								new StringBuffer().append("时间：").append(GameData.formatNumber(hours, 10, 2, '0'))
										.append(":").append(GameData.formatNumber(minutes, 10, 2, '0')).append(":")
										.append(GameData.formatNumber(secs, 10, 2, '0')).toString()};
					}
				}
				return;
			}
			case 101:
				// Stock changes after buying, selling or placing a stone, so the bag lists and all
				// three shop cursors are refreshed; the buy table itself is only rebuilt by
				// setState.
				buildBagLists();
				updateCursor(shopBuyCursor, shopItems.length);
				updateCursor(shopSellCursor, bagItems.length);
				updateCursor(stoneCursor, stoneItems.length);
				return;
			case 102:
				buildTrainLists();
				updateCursor(trainListCursor, trainListItems.length);
				updateCursor(trainSubCursor, trainSubItems.length);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the two training lists: known skills with their cost, then owned items of the
	 * training id range with count and price. Each row starts with the id as three hex digits so
	 * parseId can recover it after drawList cuts those digits off.
	 */
	private void buildTrainLists() {
		Vector rows = new Vector();
		int skillCount = GameData.skillCount(0);
		// Skill ids 2 up to count minus 2 are listed; ids 0 and 1 and the last id are never
		// offered.
		for (int i = 2; i < skillCount - 1; i++) {
			if (GameData.hasSkill(0, i)) {
				Vector row;
				(row = new Vector())
						.addElement(new StringBuffer().append(GameData.formatNumber(i, 16, 3, '0')).append(GameData.skillName(0, i)).toString());
				row.addElement(GameData.skillDescription(0, i));
				row.addElement(new StringBuffer().append(" ").append(GameData.skillCost(0, i)).toString());
				rows.addElement(row);
			}
		}
		// toTable empties rows, which is why the same vector can collect the item rows next.
		trainListItems = toTable(rows);
		// itemRanges[5] and [6] bound a block of base numbers; each is multiplied by 5 to give the
		// item id, so only every fifth id is checked.
		for (int i = GameData.itemRanges[5]; i < GameData.itemRanges[6]; i++) {
			int itemId;
			if (GameData.itemCount(itemId = i * 5) > 0) {
				Vector row;
				(row = new Vector())
						.addElement(new StringBuffer().append(GameData.formatNumber(itemId, 16, 3, '0')).append(GameData.itemName(itemId)).toString());
				row.addElement(GameData.itemDescription(itemId));
				row.addElement(new StringBuffer().append(" ").append(GameData.itemCount(itemId)).toString());
				row.addElement(new StringBuffer().append(" ").append(GameData.price(itemId)).toString());
				rows.addElement(row);
			}
		}
		trainSubItems = toTable(rows);
	}

	/**
	 * Builds the sell list (every owned item with a required level other than -1) and the stone
	 * list (owned type-6 items with such a level), then the bare money text the shop shows.
	 */
	private void buildBagLists() {
		Vector sellRows = new Vector();
		Vector stoneRows = new Vector();
		for (int i = 0; i < GameData.itemCounts.length; i++) {
			if (GameData.itemCount(i) > 0) {
				if (GameData.requiredLevel(i) != -1) {
					Vector row;
					(row = new Vector())
							.addElement(new StringBuffer().append(GameData.formatNumber(i, 16, 3, '0')).append(GameData.itemName(i)).append(GameData.itemSuffix(i))
							.toString());
					row.addElement(GameData.itemDescription(i));
					// The ids in stats 18 to 22 are worn; one copy of a worn item is kept out of
					// the sell count.
					if (i != view.stats[18] && i != view.stats[19] && i != view.stats[20] && i != view.stats[21] && i != view.stats[22]) {
						row.addElement(new StringBuffer().append(" ").append(GameData.itemCount(i)).toString());
					} else {
						// the worn piece is not for sale
						if (GameData.itemCount(i) == 1) {
							// An item owned only as the worn copy is dropped, and this continue
							// also skips its stone check.
							continue;
						}
						row.addElement(new StringBuffer().append(" ").append(GameData.itemCount(i) - 1).toString());
					}
					sellRows.addElement(row);
				}
				if (GameData.isType((byte) 6, i) && GameData.requiredLevel(i) != -1) {
					Vector row;
					(row = new Vector())
							.addElement(new StringBuffer().append(GameData.formatNumber(i, 16, 3, '0')).append(GameData.itemName(i)).append(GameData.itemSuffix(i))
							.toString());
					row.addElement("");
					row.addElement(new StringBuffer().append(" ").append(GameData.itemCount(i)).toString());
					stoneRows.addElement(row);
				}
			}
		}
		bagItems = toTable(sellRows);
		stoneItems = toTable(stoneRows);
		// In the shop the money text is the bare amount; buildMenuLists writes a labelled one.
		goldText = new StringBuffer().append("").append(view.stats[12]).toString();
	}

	/**
	 * Builds one row per stock entry of the current shopType: id and name with an optional element
	 * tag, description and price.
	 */
	private void buildShopList() {
		Vector rows = new Vector();
		for (int i = 0; i < GameData.shopStock[shopType].length; i++) {
			// Stock entries are base numbers; times 5 gives the item id whose name, description
			// and price the row shows.
			int itemId = GameData.shopStock[shopType][i] * 5;
			// Picks an element 0 to 4 per row. On purchase qualityOffset compares the row's last
			// three characters with GameData.elementTags and adds the matching index to the id, so
			// if the tag matches elementTags[3], stock 7 is listed as id 35 and bought as id 38.
			int element = shopType == 2 ? 0 : Math.abs(Combatant.random.nextInt()) % 5;
			Vector row;
			(row = new Vector())
					.addElement(new StringBuffer().append(GameData.formatNumber(itemId, 16, 3, '0')).append(GameData.itemName(itemId))
					.append(shopType == 2 ? "" : GameData.elementSuffix(element)).toString());
			row.addElement(GameData.itemDescription(itemId));
			row.addElement(new StringBuffer().append(" ").append(GameData.price(itemId)).toString());
			rows.addElement(row);
		}
		shopItems = toTable(rows);
	}

	/**
	 * Rebuilds every table the main menu pages draw: the overview stat lines, the money and
	 * worn-item texts, the five equipment lists, goods, props, skills and tasks, plus the
	 * comparison and status lines when needRebuild is set.
	 */
	private void buildMenuLists() {
		Vector rows = new Vector();
		Vector armorRows = new Vector();
		Vector shoeRows = new Vector();
		Vector itemRows = new Vector();
		Vector propRows = new Vector();
		Vector ringRows = new Vector();
		Vector jadeRows = new Vector();
		// statLines feeds the overview header; the six rows collected next become statValues,
		// which drawMenu prints by index 0 to 5.
		statLines = new String[3];
		statLines[0] = statLabels[0];
		statLines[1] = new StringBuffer().append(statLabels[1]).append(view.stats[2]).toString();
		statLines[2] = new StringBuffer().append(statLabels[2]).append(view.stats[11]).append("/").append(view.stats[17]).toString();
		rows.addElement(new StringBuffer().append(statLabels[3]).append(view.stats[5]).append("/").append(view.stats[7]).toString());
		rows.addElement(new StringBuffer().append(statLabels[4]).append(view.stats[6]).append("/").append(view.stats[8]).toString());
		rows.addElement(new StringBuffer().append(statLabels[5]).append(view.stats[9]).toString());
		rows.addElement(new StringBuffer().append(statLabels[6]).append(view.stats[10]).toString());
		rows.addElement(new StringBuffer().append(statLabels[7]).append(view.stats[4]).toString());
		rows.addElement(new StringBuffer().append(statLabels[8]).append(view.stats[25]).toString());
		statValues = toArray(rows);
		rows.removeAllElements();
		// The money text splits the label literal after its third character and puts a space and
		// the amount in between.
		goldText = new StringBuffer().append("金钱:(文)".substring(0, 3)).append(" ").append(view.stats[12])
				.append("金钱:(文)".substring(3)).toString();
		weaponSlotText = new StringBuffer().append(equipNames[0]).append(":").append(GameData.itemName(view.stats[18])).append(GameData.itemSuffix(view.stats[18])).toString();
		armorSlotText = new StringBuffer().append(equipNames[1]).append(":").append(GameData.itemName(view.stats[19])).append(GameData.itemSuffix(view.stats[19])).toString();
		shoeSlotText = new StringBuffer().append(equipNames[2]).append(":").append(GameData.itemName(view.stats[20])).append(GameData.itemSuffix(view.stats[20])).toString();
		ringSlotText = new StringBuffer().append(equipNames[3]).append(":").append(GameData.itemName(view.stats[21])).append(GameData.itemSuffix(view.stats[21])).toString();
		jadeSlotText = new StringBuffer().append(equipNames[4]).append(":").append(GameData.itemName(view.stats[22])).append(GameData.itemSuffix(view.stats[22])).toString();
		// Item rows hold id and name, description, count, then price.
		for (int i = 0; i < GameData.itemCounts.length; i++) {
			if (GameData.itemCount(i) > 0) {
				Vector row;
				(row = new Vector())
						.addElement(new StringBuffer().append(GameData.formatNumber(i, 16, 3, '0')).append(GameData.itemName(i)).append(GameData.itemSuffix(i))
						.toString());
				row.addElement(GameData.itemDescription(i));
				// One copy of each worn item is kept off the count, and an item owned only as the
				// worn copy is left out.
				if (i != view.stats[18] && i != view.stats[19] && i != view.stats[20] && i != view.stats[21] && i != view.stats[22]) {
					row.addElement(new StringBuffer().append(" ").append(GameData.itemCount(i)).toString());
				} else {
					if (GameData.itemCount(i) == 1) {
						continue;
					}
					row.addElement(new StringBuffer().append(" ").append(GameData.itemCount(i) - 1).toString());
				}
				row.addElement(new StringBuffer().append(" ").append(GameData.price(i)).toString());
				// Types 0 to 4 go to the list of the matching equipment slot, in slot order.
				if (GameData.isType((byte) 0, i)) {
					rows.addElement(row);
				} else if (GameData.isType((byte) 1, i)) {
					armorRows.addElement(row);
				} else if (GameData.isType((byte) 2, i)) {
					shoeRows.addElement(row);
				} else if (GameData.isType((byte) 3, i)) {
					ringRows.addElement(row);
				} else if (GameData.isType((byte) 4, i)) {
					jadeRows.addElement(row);
				} else if (!GameData.isType((byte) 5, i) && (!GameData.isType((byte) 6, i) || GameData.requiredLevel(i) == -1)) {
					if (GameData.isType((byte) 6, i)) {
						propRows.addElement(row);
					}
				} else {
					itemRows.addElement(row);
				}
			}
		}
		weaponItems = toTable(rows);
		armorItems = toTable(armorRows);
		shoeItems = toTable(shoeRows);
		goodsItems = toTable(itemRows);
		propItems = toTable(propRows);
		ringItems = toTable(ringRows);
		jadeItems = toTable(jadeRows);
		// rows was emptied by toTable above and is reused for the skills; each skill row holds id
		// and name, description, level, then experience over its maximum.
		int skillCount = GameData.skillCount(0);
		for (int i = 2; i < skillCount - 1; i++) {
			if (GameData.hasSkill(0, i)) {
				Vector row;
				(row = new Vector())
						.addElement(new StringBuffer().append(GameData.formatNumber(i, 16, 3, '0')).append(GameData.skillName(0, i)).toString());
				row.addElement(GameData.skillDescription(0, i));
				row.addElement(new StringBuffer().append(" ").append(GameData.skillLevel(0, i)).toString());
				row.addElement(new StringBuffer().append(" ").append(GameData.skillExp(0, i)).append("/").append(GameData.skillMaxExp(0, i))
						.toString());
				rows.addElement(row);
			}
		}
		skillItems = toTable(rows);
		Vector taskRows = new Vector();
		// Task ids come from view.history as decimal strings and are rewritten as three hex digits
		// like every other row.
		for (int i = 0; i < view.history.size(); i++) {
			int taskId = Integer.parseInt((String) view.history.elementAt(i));
			Vector row;
			(row = new Vector())
					.addElement(new StringBuffer().append(GameData.formatNumber(taskId, 16, 3, '0')).append(GameData.taskName(taskId))
					.append(mainQuestSuffix(taskId)).toString());
			row.addElement(GameData.taskDescription(taskId));
			taskRows.addElement(row);
		}
		taskItems = toTable(taskRows);
		// Comparison lines are only rebuilt on request, so between ordinary refreshes they keep
		// the last updateCompare result.
		if (needRebuild) {
			buildCompareLines();
			needRebuild = false;
		}
	}

	/**
	 * Only the listed task ids get the suffix; drawList colours a task whose result is not empty.
	 */
	private static String mainQuestSuffix(int taskId) {
		if (taskId != 8 && taskId != 9 && taskId != 10 && taskId != 11 && taskId != 12 && taskId != 13 && taskId != 16 && taskId != 18) {
			return "";
		}
		return "-主线";
	}

	/**
	 * Fills both sides of each "current/after" pair with the current value, so before any item is
	 * looked at the comparison shows no change. compareLines gets stats 9, 10 and 4, the power and
	 * the element; statusLines gets the three bar values.
	 */
	private void buildCompareLines() {
		Vector rows;
		(rows = new Vector())
				.addElement(new StringBuffer().append(statLabels[5]).append(" ").append(view.stats[9]).append("/").append(view.stats[9])
				.toString());
		rows.addElement(new StringBuffer().append(statLabels[6]).append(" ").append(view.stats[10]).append("/").append(view.stats[10])
				.toString());
		rows.addElement(new StringBuffer().append(statLabels[7]).append(" ").append(view.stats[4]).append("/").append(view.stats[4])
				.toString());
		rows.addElement(new StringBuffer().append(battleLabels[3]).append(" ").append(view.getPower()).append("/").append(view.getPower())
				.toString());
		String element;
		// The element suffix's second character is kept as the element's name; an empty suffix
		// shows "(/)".
		if ((element = GameData.elementSuffix(view.getColorIndex())) != "") {
			String name = element.substring(1, 2);
			rows.addElement(new StringBuffer().append("(").append(name).append("/").append(name).append(")").toString());
		} else {
			rows.addElement("(/)");
		}
		compareLines = toArray(rows);
		rows.removeAllElements();
		rows.addElement(new StringBuffer().append(battleLabels[0]).append(" ").append(view.stats[5]).append("/").append(view.stats[7])
				.toString());
		rows.addElement(new StringBuffer().append(battleLabels[1]).append(" ").append(view.stats[6]).append("/").append(view.stats[8])
				.toString());
		// The third value's maximum is fixed at 30, the same divisor drawBars uses.
		rows.addElement(new StringBuffer().append(battleLabels[2]).append(" ").append(view.stats[16]).append("/").append(30).toString());
		statusLines = toArray(rows);
		rows.removeAllElements();
	}

	/**
	 * Applies the picked tab: the menu page in state 100, the training list in state 102; the shop
	 * has no tab set this way.
	 */
	private void setSubTab(byte sub) {
		switch (screenState) {
			case 100:
				tabIndex = sub;
				return;
			case 101:
				return;
			case 102:
				trainTab = sub;
				break;
			default:
				break;
		}
	}

	/** Key codes: 1/2 up/down, 3/4 left/right, 5/6/53 confirm, 7 back, 35 '#', -128 none. */
	public final int handleKey(int key) {
		// Returns 0 for any other screen state.
		int result = 0;
		switch (screenState) {
			case 100:
				result = handleMenuKey(key);
				break;
			case 101:
				result = handleShopKey(key);
				break;
			case 102:
				result = handleTrainKey(key);
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * In the tab list (subState 10) the tab cursor moves and confirm opens a page; on a page, any
	 * open prompt takes the key first, then the page's cursors move. Returns 1 when back leaves
	 * the tab list, 2 when the memory or system page asks to leave, 3 after a load, otherwise 0.
	 */
	private int handleMenuKey(int key) {
		if (subState == 10) {
			int result;
			// Confirm opens the page picked in tabCursor. For the equipment page and the first
			// item tab, the comparison is refreshed at once for the row under the cursor.
			if ((result = moveCursor(tabCursor, key)) == -1) {
				subState = -1;
				setSubTab(tabCursor[0]);
				int itemId = -1;
				if (tabIndex == 0) {
					switch (slotCursor[0]) {
						case 0:
							if (weaponItems.length != 0) {
								itemId = parseId(weaponItems[cursorIndex(weaponListCursor)][0]);
							}
							break;
						case 1:
							if (armorItems.length != 0) {
								itemId = parseId(armorItems[cursorIndex(armorListCursor)][0]);
							}
							break;
						case 2:
							if (shoeItems.length != 0) {
								itemId = parseId(shoeItems[cursorIndex(shoeListCursor)][0]);
							}
							break;
						case 3:
							if (ringItems.length != 0) {
								itemId = parseId(ringItems[cursorIndex(ringListCursor)][0]);
							}
							break;
						case 4:
							if (jadeItems.length != 0) {
								itemId = parseId(jadeItems[cursorIndex(jadeListCursor)][0]);
							}
							break;
						default:
							break;
					}
				} else if (tabIndex == 1 && itemTabCursor[0] == 0 && goodsItems.length != 0) {
					itemId = parseId(goodsItems[cursorIndex(goodsCursor)][0]);
				}
				if (itemId != -1) {
					updateCompare(itemId);
				}
			} else if (result == -2) {
				// Back from the tab list ends the menu.
				return 1;
			}
		} else {
			switch (tabIndex) {
				case 0: {
					// On the equipment page the prompts are checked in this order and each
					// consumes the key, so only one prompt reacts per key.
					if (unequipPrompt) {
						if (key != 6 && key != 53 && key != 5) {
							if (key == 7) {
								unequipPrompt = false;
							}
							break;
						}
						int itemId = 0;
						switch (slotCursor[0]) {
							case 0:
								// false takes the worn piece off; the lists are rebuilt before a
								// row is read, so the cursor indexes rows that now include that
								// piece.
								view.equipItem(view.stats[18], false, 0);
								refreshMenu();
								itemId = parseId(weaponItems[cursorIndex(weaponListCursor)][0]);
								break;
							case 1:
								view.equipItem(view.stats[19], false, 0);
								refreshMenu();
								itemId = parseId(armorItems[cursorIndex(armorListCursor)][0]);
								break;
							case 2:
								view.equipItem(view.stats[20], false, 0);
								refreshMenu();
								itemId = parseId(shoeItems[cursorIndex(shoeListCursor)][0]);
								break;
							case 3:
								view.equipItem(view.stats[21], false, 0);
								refreshMenu();
								itemId = parseId(ringItems[cursorIndex(ringListCursor)][0]);
								break;
							case 4:
								view.equipItem(view.stats[22], false, 0);
								refreshMenu();
								itemId = parseId(jadeItems[cursorIndex(jadeListCursor)][0]);
								break;
							default:
								break;
						}
						// Refreshes the comparison for the row under the cursor after the change.
						updateCompare(itemId);
						unequipPrompt = false;
						break;
					}
					// Any real key (not -128) closes the message.
					if (levelTooLow) {
						if (key != -128) {
							levelTooLow = false;
						}
						break;
					}
					if (confirmUse) {
						if (key != 6 && key != 53 && key != 5) {
							if (key == 7) {
								confirmUse = false;
							}
							break;
						}
						int itemId = 0;
						switch (slotCursor[0]) {
							case 0:
								itemId = parseId(weaponItems[cursorIndex(weaponListCursor)][0]);
								break;
							case 1:
								itemId = parseId(armorItems[cursorIndex(armorListCursor)][0]);
								break;
							case 2:
								itemId = parseId(shoeItems[cursorIndex(shoeListCursor)][0]);
								break;
							case 3:
								itemId = parseId(ringItems[cursorIndex(ringListCursor)][0]);
								break;
							case 4:
								itemId = parseId(jadeItems[cursorIndex(jadeListCursor)][0]);
								break;
							default:
								break;
						}
						// Compares against stats 2; a level too low swaps the confirm prompt for
						// the level message without equipping.
						if (view.stats[2] < GameData.requiredLevel(itemId)) {
							levelTooLow = true;
							confirmUse = false;
							break;
						}
						// equipItem rebuilds the lists with needRebuild set, so the comparison's
						// base lines show the new gear before updateCompare runs.
						equipItem(view, itemId);
						updateCompare(itemId);
						confirmUse = false;
						break;
					}
					// The slot tab moves on left/right first and the list code below reads the
					// slot just chosen, so one left/right key both switches slot and refreshes the
					// comparison for that slot's list.
					moveCursor(slotCursor, key);
					// The '#' key asks to take off the worn piece of the current slot, if one is
					// worn. The slot tab has already moved for this key.
					if (key == 35) {
						// stats 18 to 22 follow slot order, so the slot index picks the worn id.
						unequipPrompt = view.stats[18 + slotCursor[0]] != -1;
						break;
					}
					int itemId = -1;
					switch (slotCursor[0]) {
						case 0: {
							int result;
							// Confirm asks to equip only when the list has at least one page; back
							// returns to the tab list; any other key refreshes the comparison for
							// the row under the cursor, or for -1 when the list is empty.
							if ((result = moveListCursor(weaponListCursor, key)) == -1 && weaponListCursor[2] > 0) {
								confirmUse = true;
								break;
							}
							if (result == -2) {
								subState = 10;
								break;
							}
							if (weaponItems.length != 0) {
								itemId = parseId(weaponItems[cursorIndex(weaponListCursor)][0]);
							}
							updateCompare(itemId);
							break;
						}
						case 1: {
							int result;
							if ((result = moveListCursor(armorListCursor, key)) == -1 && armorListCursor[2] > 0) {
								confirmUse = true;
								break;
							}
							if (result == -2) {
								subState = 10;
								break;
							}
							if (armorItems.length != 0) {
								itemId = parseId(armorItems[cursorIndex(armorListCursor)][0]);
							}
							updateCompare(itemId);
							break;
						}
						case 2: {
							int result;
							if ((result = moveListCursor(shoeListCursor, key)) == -1 && shoeListCursor[2] > 0) {
								confirmUse = true;
								break;
							}
							if (result == -2) {
								subState = 10;
								break;
							}
							if (shoeItems.length != 0) {
								itemId = parseId(shoeItems[cursorIndex(shoeListCursor)][0]);
							}
							updateCompare(itemId);
							break;
						}
						case 3:
						case 4: {
							int result;
							if (slotCursor[0] == 3) {
								result = moveListCursor(ringListCursor, key);
							} else {
								result = moveListCursor(jadeListCursor, key);
							}
							// Ring and jade share one branch, so the slot is tested again to pick
							// the right cursor and table.
							if (result == -1 && (ringListCursor[2] > 0 && slotCursor[0] == 3 || jadeListCursor[2] > 0 && slotCursor[0] == 4)) {
								confirmUse = true;
								break;
							}
							if (result == -2) {
								subState = 10;
								break;
							}
							if (ringItems.length != 0 && slotCursor[0] == 3) {
								itemId = parseId(ringItems[cursorIndex(ringListCursor)][0]);
							} else if (jadeItems.length != 0 && slotCursor[0] == 4) {
								itemId = parseId(jadeItems[cursorIndex(jadeListCursor)][0]);
							}
							updateCompare(itemId);
							break;
						}
						default:
							break;
					}
					break;
				}
				case 1: {
					if (confirmUse) {
						if (key != 6 && key != 53 && key != 5) {
							if (key == 7) {
								confirmUse = false;
							}
							break;
						}
						if (goodsItems.length != 0) {
							int itemId = parseId(goodsItems[cursorIndex(goodsCursor)][0]);
							useItem(view, itemId);
							confirmUse = false;
						}
						break;
					}
					// The item tab moves first, as the slot tab does on the equipment page.
					moveCursor(itemTabCursor, key);
					switch (itemTabCursor[0]) {
						case 0: {
							int result;
							if ((result = moveListCursor(goodsCursor, key)) == -1 && goodsCursor[2] > 0) {
								// Only type-5 items ask for confirmation; confirm on other goods
								// does nothing.
								if (GameData.isType((byte) 5, parseId(goodsItems[cursorIndex(goodsCursor)][0]))) {
									confirmUse = true;
								}
								break;
							}
							if (result == -2) {
								subState = 10;
								break;
							}
							break;
						}
						case 1: {
							int result;
							// The props list only scrolls: confirm does nothing, and only back
							// returns to the tab list.
							if ((result = moveListCursor(propCursor, key)) == -1 && propCursor[2] > 0 || result != -2) {
								break;
							}
							subState = 10;
							break;
						}
						default:
							break;
					}
					break;
				}
				case 2: {
					moveCursor(skillCursor, key);
					int result;
					// The skill list works the same way: only back leaves it.
					if ((result = moveListCursor(skillListCursor, key)) == -1 || result != -2) {
						break;
					}
					subState = 10;
					break;
				}
				case 3: {
					int result;
					// Left/right move over pickableMaps; back returns to the tab list.
					if ((result = moveCursor(mapPageCursor, key)) == -2) {
						subState = 10;
					}
					break;
				}
				case 4: {
					if (taskDescOpen) {
						if (key != -128) {
							taskDescOpen = false;
						}
						break;
					}
					int result;
					if ((result = moveListCursor(taskCursor, key)) == -1 && taskCursor[2] > 0) {
						taskDescOpen = true;
						break;
					}
					if (result == -2) {
						subState = 10;
					}
					break;
				}
				case 5: {
					// The save prompts (overwriteConfirm, loadConfirm) are handled at the end of
					// this case; everything else here.
					if (!overwriteConfirm && !loadConfirm) {
						if (readConfirm) {
							if (key != 6 && key != 53 && key != 5) {
								if (key == 7) {
									readConfirm = false;
								}
								break;
							}
							readConfirm = false;
							loadInProgress = true;
							// The store is given the slot index plus one, for both loading and
							// saving.
							Midlet.store.load(systemCursor[0] + 1);
							loadInProgress = false;
							// 3 tells handleKey's caller that a saved game was just loaded.
							return 3;
						}
						// The next call clears the message, whatever the key, including -128.
						if (noRecordFlag) {
							noRecordFlag = false;
							break;
						}
						int result;
						if ((result = moveCursor(systemCursor, key)) == -1) {
							// With isNewGame set confirming saves: a used slot asks to overwrite,
							// an empty one asks to save. Without it confirming loads: an empty
							// slot shows the no-record message instead.
							if (isNewGame) {
								if (saveSlotUsed[systemCursor[0]]) {
									overwriteConfirm = true;
									break;
								}
								loadConfirm = true;
								break;
							}
							if (!saveSlotUsed[systemCursor[0]]) {
								noRecordFlag = true;
								break;
							}
							readConfirm = true;
							break;
						}
						if (result == -2) {
							if (isNewGame) {
								subState = 10;
								break;
							}
							// Back on the load-only page leaves the menu with 2.
							return 2;
						}
						break;
					}
					// One of the save prompts is open: confirm saves into the chosen slot, back
					// closes the prompt, other keys are ignored.
					if (key != 6 && key != 53 && key != 5) {
						if (key == 7) {
							overwriteConfirm = false;
							loadConfirm = false;
						}
						break;
					}
					overwriteConfirm = false;
					loadConfirm = false;
					saveInProgress = true;
					Midlet.store.save(systemCursor[0] + 1);
					// Re-reads the slot summaries so the page shows the record just written.
					refreshMenu();
					saveInProgress = false;
					break;
				}
				case 6:
					// Confirm on the quit prompt leaves with 2; back closes it.
					if (quitConfirm) {
						if (key != 6 && key != 53 && key != 5) {
							if (key == 7) {
								quitConfirm = false;
							}
							break;
						}
						quitConfirm = false;
						return 2;
					}
					// Remembers whether this key was up/down; for options 0 and 1 the check below
					// then ends the handler, so a key that moves between options never also moves
					// an on/off cursor.
					if (key != 1 && key != 2) {
						arrowPressed = false;
					} else {
						arrowPressed = true;
					}
					if (key != 3 || key != 4) {
						int result;
						// The option cursor is vertical, so up/down move between the three
						// options; confirm on the third raises the quit prompt.
						if ((result = moveCursor(systemSubCursor, key)) == -1) {
							if (systemSubCursor[0] == 2) {
								quitConfirm = true;
							}
						} else if (result == -2) {
							// A page opened locked (setState mode 2) is left with 2 on back,
							// unlocking it, instead of returning to the tab list.
							if (menuLocked) {
								menuLocked = false;
								return 2;
							}
							subState = 10;
						}
					}
					if (systemSubCursor[0] != 2 && (key != 1 || key != 2)) {
						int result = 0;
						if (arrowPressed) {
							arrowPressed = false;
							break;
						}
						switch (systemSubCursor[0]) {
							case 0:
								// The on/off cursors are horizontal; confirm applies the choice
								// and stores the settings through GameScreen.
								if ((result = moveCursor(soundCursor, key)) == -1) {
									// Switching sound on from off starts music: the fixed track
									// when locked, otherwise unmuting and calling
									// GameScreen.startMusic.
									if (!soundOn && soundCursor[0] == 0) {
										soundOn = true;
										if (menuLocked) {
											GameScreen.playMusic("6.mid", -1);
										} else {
											GameScreen.musicMuted = false;
											GameScreen.startMusic();
										}
									}
									soundOn = soundCursor[0] == 0;
									if (!soundOn) {
										GameScreen.stopMusic();
									}
									GameScreen.saveSettings();
								}
								break;
							case 1:
								if ((result = moveCursor(vibrateCursor, key)) == -1) {
									// Position 0 means on for both switches.
									vibrateOn = vibrateCursor[0] == 0;
									GameScreen.saveSettings();
								}
								break;
							default:
								break;
						}
						if (result == -2) {
							if (menuLocked) {
								menuLocked = false;
								return 2;
							}
							subState = 10;
						}
					}
					break;
				default:
					break;
			}
		}
		return 0;
	}

	/** Fills the stat comparison between the given item and the piece worn in its slot. */
	private void updateCompare(int itemId) {
		// Gets the stat changes of the given item and of the piece worn in its slot, both as
		// arrays as long as view.stats, and turns their difference into "current/after" text for
		// stats 9, 10 and 4 and an arrow direction in statChanges. Example: the item adds 12 to
		// stat 9 and the worn piece 8, so the change is 1 and the line shows stat 9, then stat 9
		// plus 4.
		int[] stats = GameData.itemStatDelta(view.stats.length, itemId);
		int equipped = -1;
		if (GameData.isType((byte) 0, itemId)) {
			equipped = view.stats[18];
		} else if (GameData.isType((byte) 1, itemId)) {
			equipped = view.stats[19];
		} else if (GameData.isType((byte) 2, itemId)) {
			equipped = view.stats[20];
		} else if (GameData.isType((byte) 3, itemId)) {
			equipped = view.stats[21];
		} else if (GameData.isType((byte) 4, itemId)) {
			equipped = view.stats[22];
		}
		int[] equippedStats = GameData.itemStatDelta(view.stats.length, equipped);
		for (int i = 0; i < stats.length; i++) {
			int change = 0;
			if (stats[i] > equippedStats[i]) {
				change = 1;
			} else if (stats[i] < equippedStats[i]) {
				change = -1;
			}
			stats[i] -= equippedStats[i];
			int line = -1;
			switch (i) {
				case 4:
					line = 2;
					compareLines[2] = new StringBuffer().append(statLabels[7]).append(" ").append(view.stats[4]).append("/")
							.append(view.stats[4] + stats[i]).toString();
					break;
				case 9:
					line = 0;
					compareLines[0] = new StringBuffer().append(statLabels[5]).append(" ").append(view.stats[9]).append("/")
							.append(view.stats[9] + stats[i]).toString();
					break;
				case 10:
					line = 1;
					compareLines[1] = new StringBuffer().append(statLabels[6]).append(" ").append(view.stats[10]).append("/")
							.append(view.stats[10] + stats[i]).toString();
					break;
				default:
					break;
			}
			if (line != -1) {
				statChanges[line] = (byte) change;
			}
		}
		// Power and element are not part of the stat arrays and are previewed through
		// view.colourAndPower.
		updateElementCompare(itemId);
	}

	private void updateElementCompare(int itemId) {
		// colourAndPower gives the element index at 0 and the power at 1 for the item; both lines
		// show the current value before the slash and the preview after it.
		int[] preview = view.colourAndPower(itemId);
		compareLines[3] = new StringBuffer().append(battleLabels[3]).append(" ").append(view.getPower()).append("/").append(preview[1]).toString();
		String current = GameData.elementSuffix(view.getColorIndex());
		String next = GameData.elementSuffix(preview[0]);
		// Only the suffix's second character is shown, as in buildCompareLines; an empty suffix
		// stays empty.
		if (current != "") {
			current = current.substring(1, 2);
		}
		if (next != "") {
			next = next.substring(1, 2);
		}
		compareLines[4] = new StringBuffer().append("(").append(current).append("/").append(next).append(")").toString();
	}

	/**
	 * The tabs in shopCursor order buy, sell and run the forge; left/right switch tabs only while
	 * no prompt is open and the list has focus. Returns 1 when back leaves the shop from a list,
	 * otherwise 0.
	 */
	private int handleShopKey(int key) {
		if (shopMode == 10) {
			// The forge result message blocks all shop input until a real key arrives.
			if (temperSuccess || temperFail) {
				if (key != -128) {
					temperSuccess = false;
					temperFail = false;
				}
				return 0;
			}
			// Left/right go to the tab below whenever a prompt is open or the forge slots have
			// focus, since the slot cursor also moves on them.
			if (key != 3 && key != 4 || noMoney || buyConfirm || sellConfirm || !listActive) {
				switch (shopCursor[0]) {
					case 0: {
						if (noMoney) {
							// The no-money message closes only on key 6 or key 7.
							if (key != 6 && key != 7) {
								break;
							}
							noMoney = false;
							break;
						}
						if (buyConfirm) {
							if (key != 6 && key != 5 && key != 53) {
								if (key == 7) {
									buyConfirm = false;
								}
								break;
							}
							if (shopItems.length > 0) {
								// The bought id is the row's id plus the element index read back
								// from its tag; type-2 shops add 0.
								buyItem(parseId(shopItems[cursorIndex(shopBuyCursor)][0]) + qualityOffset(shopItems[cursorIndex(shopBuyCursor)][0], shopType == 2));
							}
							buyConfirm = false;
							break;
						}
						int result;
						if ((result = moveListCursor(shopBuyCursor, key)) == -1 && shopItems.length > 0) {
							int itemId = parseId(shopItems[cursorIndex(shopBuyCursor)][0]);
							// Affordability is checked with the price of the row's base id;
							// buyItem then charges the price of the id it adds.
							if (view.stats[12] >= GameData.price(itemId)) {
								buyConfirm = true;
								break;
							}
							noMoney = true;
							break;
						}
						if (result == -2) {
							return 1;
						}
						break;
					}
					case 1: {
						if (cannotSell) {
							if (key != -128) {
								cannotSell = false;
							}
							break;
						}
						if (sellConfirm) {
							if (key != 6 && key != 5 && key != 53 || bagItems.length == 0) {
								if (key == 7) {
									sellConfirm = false;
								}
								break;
							}
							sellItem(parseId(bagItems[cursorIndex(shopSellCursor)][0]));
							sellConfirm = false;
							break;
						}
						int result;
						if ((result = moveListCursor(shopSellCursor, key)) == -1 && bagItems.length > 0) {
							int itemId = parseId(bagItems[cursorIndex(shopSellCursor)][0]);
							// Ids 0 to 4 are the weapon ids the forge rewrites; selling them is
							// refused with a message that the next real key closes.
							if (0 <= itemId && itemId <= 4) {
								cannotSell = true;
								break;
							}
							sellConfirm = true;
							break;
						}
						if (result == -2) {
							return 1;
						}
						break;
					}
					case 2:
						// While forgeTimer counts down, forge-tab keys are ignored.
						if (forgeTimer > 0) {
							break;
						}
						if (!temperSuccess && !temperFail && !noStoneFlag && !noWeaponFlag) {
							// With the slots in focus the slot cursor moves on left/right over
							// slots 0 to 4 and position 5.
							if (!listActive) {
								int result = moveCursor(forgeCursor, key);
								// up/down jumps between the two rows of forge slots
								if (key == 2 || key == 1) {
									// moveCursor ignores up/down on this horizontal cursor, so
									// only this mapping moves it: 0 and 3 swap, 2 and 4 swap, 1
									// and 5 stay.
									if (forgeCursor[0] == 0) {
										forgeCursor[0] = 3;
									} else if (forgeCursor[0] == 2) {
										forgeCursor[0] = 4;
									} else if (forgeCursor[0] == 3) {
										forgeCursor[0] = 0;
									} else if (forgeCursor[0] == 4) {
										forgeCursor[0] = 2;
									}
								}
								if (result == -1) {
									// Confirm on position 5 starts forging only if all five slots
									// hold a stone; otherwise the missing-stone message shows and
									// focus goes back to the stone list.
									if (forgeCursor[0] == forgeCursor[1] - 1) {
										for (int i = 0; i < forgeSlots.length; i++) {
											if (forgeSlots[i] < 0) {
												noStoneFlag = true;
												listActive = true;
												return 0;
											}
										}
										// Counted down by each shop paint; drawShop calls forge()
										// when it reaches 1.
										forgeTimer = 20;
										forgeCursor[0] = 0;
										break;
									}
									// A chosen stone goes into the slot under the cursor: a stone
									// already there goes back to the bag first, the new one leaves
									// the bag, and the cursor steps one position right, from slot
									// 4 onto position 5.
									if (stonePicked) {
										stonePicked = false;
										if (forgeSlots[forgeCursor[0]] != -1) {
											GameData.itemCounts[forgeSlots[forgeCursor[0]]]++;
										}
										forgeSlots[forgeCursor[0]] = parseId(stoneItems[cursorIndex(stoneCursor)][0]);
										GameData.itemCounts[forgeSlots[forgeCursor[0]]]--;
										if (forgeCursor[0] < forgeCursor[1] - 1) {
											forgeCursor[0]++;
										}
										// The stone list loses the placed stone, so it and its
										// cursor are rebuilt.
										refreshMenu();
										break;
									}
									// Confirm on a slot with no chosen stone sends focus back to
									// the stone list.
									listActive = true;
									break;
								}
								if (result == -2) {
									listActive = true;
								}
								break;
							}
							int result;
							if ((result = moveListCursor(stoneCursor, key)) == -1 && stoneItems.length > 0) {
								// Stones can be chosen only while stats 18 holds a weapon id 0 to
								// 4; otherwise the no-weapon message shows.
								if (-1 < view.stats[18] && view.stats[18] < 5) {
									stonePicked = true;
									listActive = false;
									break;
								}
								noWeaponFlag = true;
								break;
							}
							if (result == -2) {
								// give back the stones placed in the slots
								for (int i = 0; i < forgeSlots.length; i++) {
									if (forgeSlots[i] != -1) {
										GameData.itemCounts[forgeSlots[i]]++;
										forgeSlots[i] = -1;
									}
								}
								return 1;
							}
							break;
						}
						// Any real key closes the forge messages and does nothing else.
						if (key != -128) {
							temperSuccess = false;
							temperFail = false;
							noStoneFlag = false;
							noWeaponFlag = false;
						}
						break;
					default:
						break;
				}
			} else {
				moveCursor(shopCursor, key);
			}
		}
		return 0;
	}

	/** Melts the stones in the forge slots into the weapon; the strongest element wins. */
	private void forge() {
		// Runs only after handleShopKey found all five slots filled, and succeeds when
		// GameData.chance(70) is true. The stones' powers are summed per element (itemColour 0 to
		// 4) and the highest total wins, ties going to the lower index. Example: totals {0, 40,
		// 40, 10, 0} pick element 1 with power 40, which adds 40 / 20 × 5 = 10.
		if (GameData.chance(70)) {
			int[] values = new int[5];
			int[] powers = new int[5];
			for (int i = 0; i < powers.length; i++) {
				powers[i] = 0;
				values[i] = 0;
			}
			for (int i = 0; i < forgeSlots.length; i++) {
				powers[GameData.itemColour(forgeSlots[i])] += GameData.itemPower(forgeSlots[i]);
				values[GameData.itemColour(forgeSlots[i])] += GameData.price(forgeSlots[i]);
			}
			int best = 0;
			int bestPower = powers[0];
			for (int i = 1; i < powers.length; i++) {
				if (powers[i] > bestPower) {
					bestPower = powers[i];
					best = i;
				}
			}
			// The weapon ids 0 to 4 are cleared and only the winner's id is owned, so the winner
			// becomes the weapon that view then equips with the bonus.
			for (int i = 0; i < 5; i++) {
				GameData.itemCounts[i] = 0;
			}
			GameData.itemCounts[best] = 1;
			GameData.bonusStats[1] += (short) (bestPower / 20) * 5;
			temperSuccess = true;
			view.equipItem(best, true, bestPower / 20 * 5);
		} else {
			temperFail = true;
		}
		// Slots are emptied on both outcomes without returning stones, so a failed forge uses them
		// up; each stone's count was already lowered when it was placed.
		listActive = true;
		for (int i = 0; i < forgeSlots.length; i++) {
			forgeSlots[i] = -1;
		}
	}

	/** Returns 1000, 2000 or 4000 for the plain commands, 3000 + skill or 5000 + item for a choice. */
	private int handleTrainKey(int key) {
		// In the top menu (trainMode 10) options 0, 1 and 3 return a command at once, while 2 and
		// 4 open the skill or the item list; in a list, confirm returns the choice and back goes
		// to the top menu.
		int code = 0;
		if (trainMode == 10) {
			int result;
			if ((result = moveCursor(trainCursor, key)) == -1) {
				switch (trainCursor[0]) {
					case 0:
					case 1:
					case 3:
						trainTab = -1;
						trainMode = -1;
						// Option 0 gives 1000, 1 gives 2000 and 3 gives 4000.
						return 1000 + 1000 * trainCursor[0];
					case 2:
						setSubTab((byte) 0);
						trainMode = -1;
						break;
					case 4:
						setSubTab((byte) 1);
						trainMode = -1;
						break;
					default:
						break;
				}
			}
		} else {
			if (noInnerPower) {
				if (key != -128) {
					noInnerPower = false;
					return 0;
				}
				return 0;
			}
			switch (trainTab) {
				case 0: {
					int result;
					if ((result = moveListCursor(trainListCursor, key)) == -1 && trainListItems.length != 0) {
						int skillId = parseId(trainListItems[cursorIndex(trainListCursor)][0]);
						// A skill view.canUseSkill refuses shows the inner-power message, which
						// the next real key closes.
						if (!view.canUseSkill(skillId)) {
							noInnerPower = true;
							break;
						}
						trainTab = -1;
						return 3000 + skillId;
					}
					if (result == -2) {
						trainMode = 10;
					}
					break;
				}
				case 1: {
					int result;
					if ((result = moveListCursor(trainSubCursor, key)) == -1 && trainSubItems.length != 0) {
						trainTab = -1;
						int itemId = parseId(trainSubItems[cursorIndex(trainSubCursor)][0]);
						// The count is lowered only around the rebuild, so the item list already
						// shows one fewer while GameData.itemCounts is back to its old value when
						// 5000 plus the id is returned.
						GameData.itemCounts[itemId]--;
						refreshMenu();
						GameData.itemCounts[itemId]++;
						return 5000 + itemId;
					}
					if (result == -2) {
						trainMode = 10;
					}
					break;
				}
				default:
					break;
			}
		}
		return 0;
	}

	/**
	 * Equips through the state, then marks the comparison lines for rebuild and refreshes the
	 * lists that the item leaves or enters.
	 */
	private void equipItem(GameState target, int itemId) {
		target.equipItem(itemId, true, 0);
		needRebuild = true;
		refreshMenu();
	}

	/**
	 * Same pattern for an item that is used up.
	 */
	private void useItem(GameState target, int itemId) {
		target.useItem(itemId);
		needRebuild = true;
		refreshMenu();
	}

	private void buyItem(int itemId) {
		// Adds one of the item and charges its price through view.spendMoney.
		GameData.itemCounts[itemId]++;
		view.spendMoney(GameData.price(itemId));
		refreshMenu();
	}

	private void sellItem(int itemId) {
		GameData.itemCounts[itemId]--;
		// Selling pays half the price rounded down, e.g. 25 gives 12.
		view.stats[12] += GameData.price(itemId) >> 1;
		refreshMenu();
	}

	/** Index of the element tag at the end of a shop row, 5 when there is none. */
	private static int qualityOffset(String row, boolean plain) {
		// Only rows ending in ')' are checked; their last three characters are compared with each
		// GameData.elementTags entry in order. Type-2 shops give 0 without looking at the row.
		if (plain) {
			return 0;
		}
		if (!row.endsWith(")")) {
			return 5;
		}
		for (int i = 0; i < GameData.elementTags.length; i++) {
			if (GameData.elementTags[i].equals(row.substring(row.length() - 3))) {
				return i;
			}
		}
		return 5;
	}

	public final void paint(Graphics graphics) {
		// Every screen except training first clears the whole 176×208 area and draws the
		// background frame; the training screen is drawn over whatever is already there.
		graphics.setFont(UiFonts.smallFont);
		if (screenState != 102) {
			graphics.setColor(606788);
			graphics.fillRect(0, 0, 176, 208);
			drawBackground(graphics);
		}
		switch (screenState) {
			case 100:
				drawMenu(graphics);
				return;
			case 101:
				drawShop(graphics);
				return;
			case 102:
				drawTraining(graphics);
				break;
			default:
				break;
		}
	}

	private void drawHint(Graphics graphics, int[] rect) {
		// Asks GameData for the width of a fixed sprite frame and draws sprite 0 centred on the
		// rectangle, 8 px above its lower edge; drawSprite's return value is kept in scrollX and
		// passed back next time.
		scrollWidth = GameData.spriteFrame(0, 1, 3, 0);
		scrollX = GameData.drawSprite(graphics, 0, scrollWidth, rect[1] + (rect[3] >> 1), rect[2] + rect[4] - 8, scrollX);
	}

	private static void drawBackground(Graphics graphics) {
		drawLayout(graphics, 0, 0, 0);
	}

	private void drawShop(Graphics graphics) {
		// Shop rectangles: parts[2] tabs, [3] money, right-aligned on its bottom-right corner
		// (anchor 40), [4] the list and [5] the description ticker.
		int[][] parts = getSpriteParts(2, 0, 0);
		drawLayout(graphics, 2, 0, 0);
		drawTabs(graphics, shopCursor, parts[2], forgeButtons, 1);
		graphics.setColor(404268);
		graphics.setColor(16776960);
		graphics.drawString(goldText, parts[3][1] + parts[3][3], parts[3][2] + parts[3][4], 40);
		detailText = "";
		switch (shopCursor[0]) {
			case 0:
				drawList(graphics, shopBuyCursor, parts[4], shopItems, 0);
				if (shopItems.length != 0) {
					detailText = shopItems[cursorIndex(shopBuyCursor)][1];
				}
				break;
			case 1:
				drawList(graphics, shopSellCursor, parts[4], bagItems, 3);
				if (bagItems.length != 0) {
					detailText = bagItems[cursorIndex(shopSellCursor)][1];
				}
				break;
			case 2:
				// The forge tab uses frame 1: parts[0] a panel, [1] the stone list, [2] to [6] the
				// five slots and [7] the weapon box.
				parts = getSpriteParts(2, 0, 1);
				drawPanel(graphics, parts[0]);
				drawList(graphics, stoneCursor, parts[1], stoneItems, 0);
				// The loop runs one past the last slot so that the pass with i = 5 handles the
				// weapon box, parts[7].
				for (int i = 0; i <= forgeSlots.length; i++) {
					graphics.setColor(606788);
					graphics.fillRect(parts[i + 2][1], parts[i + 2][2], parts[i + 2][3], parts[i + 2][4]);
					if (i != forgeSlots.length && forgeSlots[i] != -1) {
						// Frames 1 to 5 of layout group 0 show a placed stone by its element; the
						// weapon box shows frame 6 while a weapon id 0 to 4 is worn.
						drawFrameIn(graphics, parts[i + 2], 0, 0, 1 + GameData.itemColour(forgeSlots[i]));
					} else if (i == forgeSlots.length && -1 < view.stats[18] && view.stats[18] < 5) {
						drawFrameIn(graphics, parts[7], 0, 0, 6);
					}
					// The slot cursor is an outline, drawn only while the slots have focus.
					if (i == forgeCursor[0] && !listActive) {
						graphics.setColor(16697626);
						graphics.drawRect(parts[i + 2][1], parts[i + 2][2], parts[i + 2][3], parts[i + 2][4]);
					}
				}
				if (forgeTimer > 0) {
					// While forging, the weapon box gets an outline in a random colour whose inset
					// cycles through 0 to 4 px with the timer.
					graphics.setColor(Math.abs(Combatant.random.nextInt()));
					int inset = forgeTimer % 5;
					graphics.drawRect(parts[7][1] + inset, parts[7][2] + inset, parts[7][3] - 2 * inset, parts[7][4] - 2 * inset);
				}
				break;
			default:
				break;
		}
		if (shopCursor[0] != 2) {
			drawTicker(graphics, parts[5], detailText);
		}
		if (noMoney) {
			drawMessage(graphics, "没有足够的钱！", 88, 104);
		}
		if (buyConfirm) {
			drawMessage(graphics, "确定要购买吗？", 88, 104);
		}
		if (sellConfirm) {
			drawMessage(graphics, "确定要销售吗？", 88, 104);
		}
		if (cannotSell) {
			drawMessage(graphics, "不能销售！", 88, 104);
		}
		if (temperSuccess) {
			drawMessage(graphics, "熔炼成功！", 88, 104);
		}
		if (temperFail) {
			drawMessage(graphics, "熔炼失败！", 88, 104);
		}
		if (noStoneFlag) {
			drawMessage(graphics, "没有足够的石头！", 88, 104);
		}
		if (noWeaponFlag) {
			drawMessage(graphics, "没装备涯云枪！", 88, 104);
		}
		// The countdown runs on every shop paint; forge() fires on the paint that takes it from 2
		// to 1, and the message shows on every paint that starts above zero.
		if (forgeTimer-- > 0) {
			drawMessage(graphics, "熔炼中...", 88, 104);
			if (forgeTimer == 1) {
				forge();
			}
		}
	}

	/** Draws a layout frame centred in the given rectangle. */
	private static void drawFrameIn(Graphics graphics, int[] rect, int group, int sub, int frame) {
		// Draws only the first placement of the layout frame, centred in rect, by clipping to the
		// cut-out's size and drawing the whole source image shifted so the cut-out falls inside
		// the clip; any transform in spriteRects is not applied here. Only rect fields 1 to 4 are
		// read.
		short rectId = spriteLayouts[group][sub][frame][0];
		short image = spriteRects[rectId][0];
		short srcX = spriteRects[rectId][1];
		short srcY = spriteRects[rectId][2];
		short width = spriteRects[rectId][3];
		short height = spriteRects[rectId][4];
		int centerX = rect[1] + rect[3] / 2;
		int centerY = rect[2] + rect[4] / 2;
		graphics.setClip(centerX - width / 2, centerY - height / 2, width, height);
		graphics.drawImage(images[image], centerX - width / 2 - srcX, centerY - height / 2 - srcY, 20);
		graphics.setClip(0, 0, 176, 208);
	}

	private void drawTraining(Graphics graphics) {
		// Training rectangles: parts[0] to [2] the three bars and parts[3] the row that shows the
		// key sequence.
		int[][] parts = getSpriteParts(3, 0, 0);
		drawLayout(graphics, 3, 0, 0);
		drawBars(graphics, parts);
		// Shows the sequence while one is running: each 21-px slot gets a frame chosen by its
		// matched state, then the icon of its key.
		if (!GameState.complete && GameState.sequence != null && GameState.matched != null) {
			for (int i = 0; i < GameState.matched.length; i++) {
				int[] slot = {-1, parts[3][1] + i * 21, parts[3][2], 21, 19};
				drawFrameIn(graphics, slot, 3, 3, GameState.matched[i] ? 1 : 0);
				// key digits '1'.. map to the icons from frame 2 on
				drawFrameIn(graphics, slot, 3, 3, 2 + GameState.sequence[i] - 49);
			}
		}
		if (trainMode == 10) {
			getSpriteParts(3, 1, 0);
			drawLayout(graphics, 3, 1, trainCursor[0]);
		} else {
			if (trainTab == 0 || trainTab == 1) {
				// The training lists use sub layout 2, whose single area becomes the list
				// rectangle.
				drawLayout(graphics, 3, 2, 0);
				parts = getSpriteParts(3, 2, 0);
			}
			switch (trainTab) {
				case 0:
					drawList(graphics, trainListCursor, parts[0], trainListItems, 0);
					break;
				case 1:
					drawList(graphics, trainSubCursor, parts[0], trainSubItems, 0);
					break;
				default:
					break;
			}
		}
		if (noInnerPower) {
			drawMessage(graphics, "没有足够的内力！", 88, 104);
		}
	}

	/** Fills a rectangle with the 16x16 background tile and frames it. */
	private static void drawPanel(Graphics graphics, int[] rect) {
		// Tiles a 16×16 pattern over the rectangle, clipping tiles to its right and bottom edges,
		// then draws the border. Each tile shows images[6] from row 47 down, since the image is
		// drawn 47 px above the tile. Example: width 40 gives tiles at x, x+16 and x+32, the last
		// clipped to 8 px; the one at x+48 is skipped.
		int color = graphics.getColor();
		int rows = rect[4] / 16 + 1;
		int cols = rect[3] / 16 + 1;
		graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
		if (images[6] == null) {
			return;
		}
		int bottom = rect[2] + rows * 16;
		int right = rect[1] + cols * 16;
		for (int y = rect[2]; y <= bottom; y += 16) {
			for (int x = rect[1]; x <= right; x += 16) {
				int clipX = x;
				int clipY = y;
				int clipWidth = 16;
				int clipHeight = 16;
				if (x + 16 > rect[1] + rect[3]) {
					clipWidth = 16 - (x + 16 - rect[1] - rect[3]);
				}
				if (y + 16 > rect[2] + rect[4]) {
					clipHeight = 16 - (y + 16 - rect[2] - rect[4]);
				}
				if (clipX <= rect[1] + rect[3] && clipY <= rect[2] + rect[4]) {
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.drawImage(images[6], x, y - 47, 20);
				}
			}
		}
		graphics.setColor(5341827);
		graphics.setClip(0, 0, 176, 208);
		drawPanelBorder(graphics, rect);
		graphics.setColor(color);
	}

	/**
	 * Draws the overview with the tab list when subState is 10, otherwise the page of tabIndex;
	 * each page takes its rectangles from layout group 1, sub layout tabIndex + 1.
	 */
	private void drawMenu(Graphics graphics) throws NullPointerException {
		int color = graphics.getColor();
		if (subState == 10) {
			drawLayout(graphics, 1, 0, 0);
			int[][] parts = getSpriteParts(1, 0, 0);
			drawPanel(graphics, parts[1]);
			graphics.setColor(404268);
			graphics.drawString(statLines[0], parts[3][1] + (parts[3][1] >> 1), parts[3][2], 17);
			graphics.drawString(statLines[1], parts[3][1], parts[3][2] + 16, 20);
			graphics.drawString(statLines[2], parts[3][1] - 42 + 9, parts[3][2] + 32 + 16 - 5, 20);
			graphics.drawString(statValues[0], parts[4][1] + 1, parts[4][2], 20);
			graphics.drawString(statValues[1], parts[4][1] + 1, parts[4][2] + 16, 20);
			graphics.drawString(statValues[2], parts[4][1] + 1, parts[4][2] + 32, 20);
			graphics.drawString(statValues[3], parts[4][1] + 1 + 63, parts[4][2] + 32, 20);
			graphics.drawString(statValues[4], parts[4][1] + 1, parts[4][2] + 48, 20);
			graphics.drawString(statValues[5], parts[4][1] + 1 + 63, parts[4][2] + 48, 20);
			drawPanel(graphics, parts[5]);
			drawRow(graphics, goldText, parts[5][1] + 2, parts[5][2] + 4, parts[5][1] + parts[5][3] - 4);
			drawPanel(graphics, parts[6]);
			drawTabs(graphics, tabCursor, parts[6], tabNames, 0);
			drawHint(graphics, parts[2]);
			return;
		}
		graphics.setColor(404268);
		switch (tabIndex) {
			case 0: {
				int[][] parts = getSpriteParts(1, 1, 0);
				drawLayout(graphics, 1, 1, 0);
				drawPanel(graphics, parts[0]);
				detailText = "";
				switch (slotCursor[0]) {
					case 0:
						graphics.drawString(weaponSlotText, parts[2][1], parts[2][2], 20);
						drawList(graphics, weaponListCursor, parts[4], weaponItems, 0);
						if (weaponItems.length != 0) {
							detailText = GameData.itemDescription(parseId(weaponItems[cursorIndex(weaponListCursor)][0]));
						}
						break;
					case 1:
						graphics.drawString(armorSlotText, parts[2][1] - 8, parts[2][2], 20);
						drawList(graphics, armorListCursor, parts[4], armorItems, 0);
						if (armorItems.length != 0) {
							detailText = GameData.itemDescription(parseId(armorItems[cursorIndex(armorListCursor)][0]));
						}
						break;
					case 2:
						graphics.drawString(shoeSlotText, parts[2][1], parts[2][2], 20);
						drawList(graphics, shoeListCursor, parts[4], shoeItems, 0);
						if (shoeItems.length != 0) {
							detailText = GameData.itemDescription(parseId(shoeItems[cursorIndex(shoeListCursor)][0]));
						}
						break;
					case 3:
						graphics.drawString(ringSlotText, parts[2][1], parts[2][2], 20);
						drawList(graphics, ringListCursor, parts[4], ringItems, 0);
						if (ringItems.length != 0) {
							detailText = GameData.itemDescription(parseId(ringItems[cursorIndex(ringListCursor)][0]));
						}
						break;
					case 4:
						graphics.drawString(jadeSlotText, parts[2][1], parts[2][2], 20);
						drawList(graphics, jadeListCursor, parts[4], jadeItems, 0);
						if (jadeItems.length != 0) {
							detailText = GameData.itemDescription(parseId(jadeItems[cursorIndex(jadeListCursor)][0]));
						}
						break;
					default:
						break;
				}
				// Only the first three comparison lines go through drawRow with an arrow; power
				// and element are drawn as plain text below them.
				for (int i = 0; i < compareLines.length - 2; i++) {
					drawRow(graphics, compareLines[i], parts[2][1], parts[2][2] + 16 * (i + 1), parts[2][1] + parts[2][3]);
					// Frames 7 and 8 of layout group 0 mark a rise or a fall; an unchanged stat
					// gets no arrow.
					if (statChanges[i] != 0) {
						drawFrameIn(graphics, new int[]{0, parts[2][1] + parts[2][3], parts[2][2] + 16 * (i + 1), 7, 11}, 0, 0,
								statChanges[i] == 1 ? 7 : 8);
					}
				}
				graphics.drawString(compareLines[3], parts[2][1] - 14 - 10, parts[2][2] + 64, 20);
				// Anchor 24 right-aligns the element pair on the panel's right edge.
				graphics.drawString(compareLines[4], parts[0][1] + parts[0][3], parts[2][2] + 64, 24);
				drawTabs(graphics, slotCursor, parts[3], equipNames, 1);
				drawHint(graphics, parts[1]);
				drawTicker(graphics, parts[5], detailText);
				if (confirmUse) {
					drawMessage(graphics, "穿此装备吗？", 88, 104);
				}
				if (levelTooLow) {
					drawMessage(graphics, "等级不够！", 88, 104);
				}
				if (unequipPrompt) {
					drawMessage(graphics, unequipPrompts[slotCursor[0]], 88, 104);
				}
				break;
			}
			case 1: {
				int[][] parts = getSpriteParts(1, 2, 0);
				drawLayout(graphics, 1, 2, 0);
				drawPanel(graphics, parts[0]);
				drawLines(graphics, parts[2], statusLines);
				if (itemTabCursor[0] == 0) {
					// Marks beside the first two status lines come from bagMarks.
					for (int i = 0; i < statusLines.length - 1; i++) {
						if (bagMarks[i] != 0) {
							drawFrameIn(graphics, new int[]{0, parts[2][1] + parts[2][3], parts[2][2] + 16 * i, 7, 11}, 0, 0,
									bagMarks[i] == 1 ? 7 : 8);
						}
					}
				}
				drawTabs(graphics, itemTabCursor, parts[3], itemTabNames, 1);
				detailText = "";
				switch (itemTabCursor[0]) {
					case 0:
						drawList(graphics, goodsCursor, parts[4], goodsItems, 0);
						if (goodsItems.length != 0) {
							detailText = GameData.itemDescription(parseId(goodsItems[cursorIndex(goodsCursor)][0]));
						}
						break;
					case 1:
						drawList(graphics, propCursor, parts[4], propItems, 0);
						if (propItems.length != 0) {
							detailText = GameData.itemDescription(parseId(propItems[cursorIndex(propCursor)][0]));
						}
						break;
					default:
						break;
				}
				drawHint(graphics, parts[1]);
				drawTicker(graphics, parts[5], detailText);
				if (confirmUse) {
					drawMessage(graphics, "吃药吗？", 88, 104);
				}
				break;
			}
			case 2: {
				int[][] parts = getSpriteParts(1, 3, 0);
				drawLayout(graphics, 1, 3, 0);
				drawPanel(graphics, parts[0]);
				drawLines(graphics, parts[2], statusLines);
				drawTabs(graphics, skillCursor, parts[3], skillTabNames, 1);
				drawList(graphics, skillListCursor, parts[4], skillItems, 2);
				detailText = "";
				if (skillItems.length != 0) {
					detailText = GameData.skillDescription(0, parseId(skillItems[cursorIndex(skillListCursor)][0]));
				}
				drawTicker(graphics, parts[5], detailText);
				drawHint(graphics, parts[1]);
				break;
			}
			case 3: {
				int[][] parts = getSpriteParts(1, 4, 0);
				drawLayout(graphics, 1, 4, 0);
				drawPanel(graphics, parts[1]);
				// pulsing rings around the current map
				graphics.setColor(65280);
				// A 2-px square marks the current map and two rings pulse around it, the inner one
				// at half the outer's radius.
				graphics.drawRect(mapPositions[GameScreen.currentMap][0] - 1, mapPositions[GameScreen.currentMap][1] - 1, 2, 2);
				graphics.drawArc(mapPositions[GameScreen.currentMap][0] - pulseRadius, mapPositions[GameScreen.currentMap][1] - pulseRadius, 2 * pulseRadius, 2 * pulseRadius, 0, 360);
				graphics.drawArc(mapPositions[GameScreen.currentMap][0] - pulseRadius / 2, mapPositions[GameScreen.currentMap][1] - pulseRadius / 2, pulseRadius, pulseRadius, 0, 360);
				pulseRadius = (pulseRadius + 2) % 15;
				// mapPageCursor indexes pickableMaps, whose values index both mapPositions and
				// GameData.mapNames.
				drawCursor(graphics, mapPositions[pickableMaps[mapPageCursor[0]]][0] - 5, mapPositions[pickableMaps[mapPageCursor[0]]][1]);
				graphics.setColor(404268);
				graphics.drawString(GameData.mapNames[pickableMaps[mapPageCursor[0]]], parts[1][1], parts[1][2] + 4, 20);
				break;
			}
			case 4: {
				int[][] parts = getSpriteParts(1, 5, 0);
				drawLayout(graphics, 1, 5, 0);
				GameData.drawOutlinedString(graphics, "任务列表:", parts[3][1], parts[3][2] + 3, 20, 0, 16777215);
				drawList(graphics, taskCursor, parts[1], taskItems, 1);
				if (taskDescOpen) {
					// An overlay with a title and the task description, which goes onto a second
					// line after its eighth character when longer.
					GameData.fillAlpha(graphics, parts[2][1], parts[2][2], parts[2][3], parts[2][4], -1610005948);
					GameData.drawOutlinedString(graphics, "任务说明", 88, 73, 17, 8947848, 16777215);
					graphics.setColor(16777215);
					String description;
					if ((description = taskItems[cursorIndex(taskCursor)][1]).length() > 8) {
						graphics.drawString(description.substring(0, 8), 25, 93, 0);
						graphics.drawString(description.substring(8), 25, 113, 0);
					} else {
						graphics.drawString(description, 25, 93, 0);
					}
					graphics.setColor(16776960);
					graphics.drawRect(parts[2][1], parts[2][2], parts[2][3], parts[2][4]);
					graphics.setColor(0);
					graphics.drawRect(parts[2][1] + 1, parts[2][2] + 1, parts[2][3] - 2, parts[2][4] - 2);
				}
				break;
			}
			case 5: {
				int[][] parts = getSpriteParts(1, 6, 0);
				drawLayout(graphics, 1, 6, 0);
				for (int slot = 0; slot < 2; slot++) {
					// Each slot uses four rectangles, base for the panel, base+1 for the name
					// column and base+3 for the summary; slot 0 takes 1 to 4, slot 1 takes 5 to 8.
					int base = slot * 4 + 1;
					int shift;
					// The unselected slot is drawn 15 px further right, and only the selected one
					// gets the double outline.
					if (slot != systemCursor[0]) {
						shift = 15;
					} else {
						shift = 0;
					}
					drawPanel(graphics, new int[]{0, parts[base][1] + shift, parts[base][2], parts[base][3], parts[base][4]});
					if (slot == systemCursor[0]) {
						graphics.setColor(16697626);
						graphics.drawRect(parts[base][1] + shift + 1, parts[base][2] + 1, parts[base][3] - 2, parts[base][4] - 2);
						graphics.drawRect(parts[base][1] + shift + 2, parts[base][2] + 2, parts[base][3] - 4, parts[base][4] - 4);
					}
					// The slot name's two characters are stacked one above the other.
					GameData.drawOutlinedString(graphics, memorySlotNames[slot].substring(0, 1), parts[base + 1][1] + shift, parts[base + 1][2], 20, 0, 16777215);
					GameData.drawOutlinedString(graphics, memorySlotNames[slot].substring(1, 2), parts[base + 1][1] + shift, parts[base + 1][2] + 16, 20, 0, 16777215);
					if (saveSlotUsed[slot]) {
						graphics.setColor(404268);
						graphics.drawString(saveSlotInfo[slot][0], parts[base + 3][1] + shift + (parts[base + 3][3] >> 2) + 14,
								parts[base + 3][2], 17);
						graphics.drawString(saveSlotInfo[slot][1], parts[base + 3][1] + shift - 14, parts[base + 3][2] + 16, 20);
						graphics.drawString(saveSlotInfo[slot][2], parts[base + 3][1] + shift - 14, parts[base + 3][2] + 32, 20);
					}
				}
				if (overwriteConfirm) {
					drawMessage(graphics, overwritePrompts[0], 88, 104);
				}
				if (loadConfirm) {
					drawMessage(graphics, overwritePrompts[1], 88, 104);
				}
				if (readConfirm) {
					drawMessage(graphics, "读取记录吗？", 88, 104);
				}
				if (loadInProgress) {
					drawMessage(graphics, saveProgressTexts[1], 88, 104);
				}
				if (saveInProgress) {
					drawMessage(graphics, saveProgressTexts[0], 88, 104);
				}
				if (noRecordFlag) {
					drawMessage(graphics, "无记录！", 88, 104);
				}
				break;
			}
			case 6: {
				int[][] parts = getSpriteParts(1, 7, 0);
				drawLayout(graphics, 1, 7, 0);
				graphics.setColor(16777215);
				graphics.drawString(systemOptionNames[0], parts[1][1], parts[1][2], 20);
				// The cursor sits on an option label only while arrowPressed is set; otherwise it
				// is drawn on that option's current on/off choice.
				if (systemSubCursor[0] == 0 && arrowPressed) {
					drawCursor(graphics, parts[1][1], parts[1][2] + 8);
				}
				graphics.drawString(systemOptionNames[1], parts[2][1], parts[2][2], 20);
				if (systemSubCursor[0] == 1 && arrowPressed) {
					drawCursor(graphics, parts[2][1], parts[2][2] + 8);
				}
				// The third option and its box are hidden while the page is locked.
				if (!menuLocked) {
					graphics.setColor(5341827);
					graphics.drawRect(parts[3][1] - 3, parts[3][2], parts[3][3] + 6, parts[3][4]);
					graphics.setColor(16777215);
					graphics.drawString(systemOptionNames[2], parts[3][1] + 2, parts[3][2] + 2, 20);
					if (systemSubCursor[0] == 2) {
						drawCursor(graphics, parts[3][1] + 2, parts[3][2] + 2 + 8);
					}
				}
				// For sound and vibration, a tiled panel sits behind the choice now in force: left
				// for on, 42 px right for off.
				for (int row = 0; row < 2; row++) {
					if (row == 0 && soundOn || row == 1 && vibrateOn) {
						drawPanel(graphics, new int[]{0, parts[4 + row][1], parts[4 + row][2], 31, parts[4 + row][4] + 1});
					} else {
						drawPanel(graphics, new int[]{0, parts[4 + row][1] + 42, parts[4 + row][2], 31, parts[4 + row][4] + 1});
					}
					graphics.setColor(5341827);
					graphics.drawRect(parts[4 + row][1], parts[4 + row][2], 30, parts[4 + row][4]);
					graphics.drawRect(parts[4 + row][1] + 42, parts[4 + row][2], 30, parts[4 + row][4]);
					graphics.setColor(404268);
					graphics.drawString(toggleStates[0], parts[4 + row][1] + 1, parts[4 + row][2] + 1, 20);
					graphics.drawString(toggleStates[1], parts[4 + row][1] + 42 + 1, parts[4 + row][2] + 1, 20);
					if (systemSubCursor[0] == 0 && row == 0 && !arrowPressed) {
						if (soundCursor[0] == 0) {
							drawCursor(graphics, parts[4 + row][1] + 1, parts[4 + row][2] + 1 + 8);
						} else {
							drawCursor(graphics, parts[4 + row][1] + 42 + 1, parts[4 + row][2] + 1 + 8);
						}
					}
					if (systemSubCursor[0] == 1 && row == 1 && !arrowPressed) {
						if (vibrateCursor[0] == 0) {
							drawCursor(graphics, parts[4 + row][1] + 1, parts[4 + row][2] + 1 + 8);
						} else {
							drawCursor(graphics, parts[4 + row][1] + 42 + 1, parts[4 + row][2] + 1 + 8);
						}
					}
				}
				if (quitConfirm) {
					drawMessage(graphics, quitPrompt, 88, 104);
				}
				break;
			}
			default:
				break;
		}
		graphics.setColor(color);
	}

	/**
	 * Two nested outlines, the second 1 px inside the first, with the caller's colour restored.
	 */
	private static void drawPanelBorder(Graphics graphics, int[] rect) {
		int color = graphics.getColor();
		graphics.setColor(4089447);
		graphics.drawRect(rect[1], rect[2], rect[3], rect[4]);
		graphics.setColor(5341827);
		graphics.drawRect(rect[1] + 1, rect[2] + 1, rect[3] - 2, rect[4] - 2);
		graphics.setColor(color);
	}

	/** List rows start with the id as three hex digits. */
	private static int parseId(String row) {
		// Reads the first three characters as hex, so a row starting "01A" gives 26; a row not
		// starting with hex digits gives 0 after the error is printed.
		try {
			return Integer.parseInt(row.substring(0, 3), 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Each fill covers the part of a bar beyond the current value. Example: 30 of 120 on a 60-px
	 * bar gives hpWidth 15, so the fill covers the remaining 45 px; the third value is scaled
	 * against a fixed 30.
	 */
	private void drawBars(Graphics graphics, int[][] parts) {
		graphics.setColor(14753053);
		int hpWidth = screen.stats[5] * parts[0][3] / screen.stats[7];
		graphics.fillRect(parts[0][1] + hpWidth, parts[0][2], parts[0][3] - hpWidth, parts[0][4]);
		graphics.setColor(23295);
		int mpWidth = screen.stats[6] * parts[1][3] / screen.stats[8];
		graphics.fillRect(parts[1][1] + mpWidth, parts[1][2], parts[0][3] - mpWidth, parts[1][4]);
		graphics.setColor(0);
		int rageWidth = screen.stats[16] * parts[2][3] / 30;
		graphics.fillRect(parts[2][1] + rageWidth, parts[2][2], parts[0][3] - rageWidth, parts[2][4]);
	}

	/**
	 * Each call shifts the cursor 0 to 3 px right by the running counter, which makes it wobble
	 * from frame to frame; anchor 10 puts its right edge and vertical centre on the point.
	 */
	private void drawCursor(Graphics graphics, int x, int y) {
		graphics.drawImage(images[4], x + cursorFrame++ % 4, y, 10);
	}

	/**
	 * One row per line, 16 px apart, each through drawRow with the rectangle's right edge as the
	 * right margin.
	 */
	private void drawLines(Graphics graphics, int[] rect, String[] lines) {
		int color = graphics.getColor();
		int x = rect[1];
		int y = rect[2];
		graphics.setColor(404268);
		for (int i = 0; i < lines.length; i++) {
			drawRow(graphics, lines[i], x, y, x + rect[3]);
			y += 16;
		}
		graphics.setColor(color);
	}

	/**
	 * Null or empty text becomes width spaces; shorter text is padded on the left and longer text
	 * is returned unchanged. Example: "5" with width 4 gives "   5".
	 */
	private static String padLeft(String text, int width) {
		if (text == null || text.length() == 0) {
			text = "";
			for (int i = 0; i < width; i++) {
				text = new StringBuffer().append(text).append(" ").toString();
			}
		}
		int length;
		if ((length = text.length()) < width) {
			for (int i = 0; i < width - length; i++) {
				text = new StringBuffer().append(" ").append(text).toString();
			}
			return text;
		}
		return text;
	}

	private static String[] toArray(Vector vector) {
		String[] strings = new String[vector.size()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = (String) vector.elementAt(i);
		}
		return strings;
	}

	/**
	 * Converts each inner Vector of strings into a row, then empties the source vector; the
	 * builders rely on this when they reuse one vector for several tables.
	 */
	private String[][] toTable(Vector vector) {
		String[][] table = new String[vector.size()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = toArray((Vector) vector.elementAt(i));
		}
		vector.removeAllElements();
		return table;
	}

	/** Draws the text part on the left and the trailing numbers right aligned at {@code right}. */
	private void drawRow(Graphics graphics, String text, int x, int y, int right) {
		// Splits text at its last character that is not a digit, space or slash: the part up to it
		// is drawn at x, the rest is cut at spaces into columns, plain numbers are padded to four
		// characters, and the joined columns are drawn right-aligned at right. Example: "abc 5
		// 120" draws "abc" and "   5 120". Text made only of digits, spaces and slashes draws
		// nothing.
		Vector columns = new Vector();
		for (int i = text.length() - 1; i >= 0; i--) {
			char ch;
			if (!Character.isDigit(ch = text.charAt(i)) && ch != ' ' && ch != '/') {
				String label;
				if ((label = text.substring(0, i + 1)).length() != 0) {
					graphics.drawString(label, x, y, 20);
				}
				String numbers;
				if ((numbers = text.substring(i + 1)).length() == 0) {
					return;
				}
				int end = numbers.length();
				// Columns are collected from the end, so the array is walked backwards to restore
				// left-to-right order; the part before the first space is never added.
				for (int j = numbers.length() - 1; j >= 0; j--) {
					char next;
					if ((next = numbers.charAt(j)) == ' ') {
						columns.addElement(numbers.substring(j + 1, end));
						end = j;
					}
				}
				String joined = "";
				String[] values;
				for (int j = (values = toArray(columns)).length - 1; j >= 0; j--) {
					int slash;
					// 47 is the character code of '/'; a fraction column is kept as written,
					// without padding.
					if ((slash = values[j].indexOf(47)) == -1) {
						values[j] = padLeft(values[j], 4);
					} else {
						String left = values[j].substring(0, slash);
						String rightPart = values[j].substring(slash + 1);
						values[j] = new StringBuffer().append(left).append("/").append(rightPart).toString();
					}
					joined = new StringBuffer().append(joined).append(values[j]).toString();
				}
				graphics.drawString(joined, right, y, 24);
				return;
			}
		}
	}

	/** Scrolls the text through the rectangle, restarting whenever the text changes. */
	private static void drawTicker(Graphics graphics, int[] rect, String text) {
		int color = graphics.getColor();
		int x = rect[1];
		int y = rect[2];
		int width = rect[3];
		int height = rect[4];
		// The scroll restarts whenever the text differs from the last ticker drawn; scrollPos and
		// scrollText are static, so every ticker shares one position.
		if (!scrollText.equals(text)) {
			scrollPos = -width;
		}
		scrollText = text;
		drawPanel(graphics, rect);
		graphics.setColor(404268);
		if (text != "" && text != null) {
			graphics.setClip(x, y, width, height);
			// Starting at minus the width puts the text at the right edge; each paint moves it 6
			// px left until its whole width has passed, then it starts again.
			graphics.drawString(text, x - scrollPos, y + 1, 20);
			scrollPos += 6;
			if (scrollPos > UiFonts.smallFont.stringWidth(text)) {
				scrollPos = -width;
			}
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(color);
			return;
		}
		// Empty or null text shows a placeholder at the top-left instead.
		graphics.drawString("空", x, y, 20);
	}

	/** At the screen centre (88, 104) the message gets a panel behind it. */
	private static void drawMessage(Graphics graphics, String text, int x, int y) {
		int color = graphics.getColor();
		// Centred at (88, 104) the panel is the text width plus 24 wide and 25 high: 60 px of text
		// gives a panel from x 46 to 130 and y 91 to 116. Anchor 65 centres the text horizontally
		// on its baseline, 5 px below y.
		int stringWidth = UiFonts.smallFont.stringWidth(text);
		int left = x - (stringWidth >> 1) - 12;
		int top = y - 8 - 5;
		if (x == 88 && y == 104) {
			drawPanel(graphics, new int[]{0, left, top, stringWidth + 24, 25});
			graphics.setColor(606788);
		} else {
			graphics.setColor(404268);
		}
		graphics.drawString(text, x, y + 5, 65);
		graphics.setColor(color);
	}

	/**
	 * Clears the screen, lays a tiled panel at (15, 22) sized 146×165 and draws layout group 4
	 * over it.
	 */
	public static void paintFrame(Graphics graphics) {
		graphics.setColor(606788);
		graphics.fillRect(0, 0, 176, 208);
		drawPanel(graphics, new int[]{0, 15, 22, 146, 165});
		drawLayout(graphics, 4, 0, 0);
	}

	/**
	 * Draws the given frame of sub layout 0 in the given group.
	 */
	public static void drawScene(Graphics graphics, int group, int frame) {
		drawLayout(graphics, group, 0, frame);
	}

	/**
	 * Draws a translucent box whose place depends on style 0 to 4, then that style's frame of
	 * layout group 5; style 1 also draws the portrait with a matching id, cut from
	 * GameScreen.portraits, with id 2 using the entry for 1.
	 */
	public static void drawDialog(Graphics graphics, int style, int portraitId) {
		if (style == 0) {
			GameData.fillAlpha(graphics, 3, 163, 128, 43, -1610005948);
		} else if (style == 1) {
			GameData.fillAlpha(graphics, 42, 165, 133, 41, -1610005948);
		} else if (style == 2) {
			GameData.fillAlpha(graphics, 18, 88, 140, 30, -1610005948);
		} else if (style == 3) {
			GameData.fillAlpha(graphics, 0, 145, 173, 60, -1610005948);
		} else if (style == 4) {
			GameData.fillAlpha(graphics, 30, 31, 116, 158, -1610005948);
		}
		drawLayout(graphics, 5, 0, style);
		if (style == 1) {
			if (portraitId == 2) {
				portraitId = 1;
			}
			int found = -1;
			// Searches from the end, so with duplicate ids the later entry wins; an id not in the
			// table draws no portrait.
			for (int i = portraitRects.length - 1; i >= 0; i--) {
				if (portraitId == portraitRects[i][0]) {
					found = i;
					break;
				}
			}
			if (found != -1) {
				// The portrait's bottom-right corner sits at (176, 162). Example: id 3 is 32×40,
				// so it lands at (144, 122), with the image drawn 50 px further left so the
				// cut-out at (50, 0) falls into the clip.
				int x = 176 - portraitRects[found][3];
				int y = 162 - portraitRects[found][4];
				graphics.setClip(x, y, portraitRects[found][3], portraitRects[found][4]);
				graphics.drawImage(GameScreen.portraits, x - portraitRects[found][1], y - portraitRects[found][2], 20);
				graphics.setClip(0, 0, 176, 208);
			}
			return;
		}
	}

	/**
	 * Draws every image placement of a layout frame, each centred on (88, 104) plus its offset;
	 * layout areas are skipped, as they only carry rectangles. Example: group 0 frame 0 places
	 * rect 0 (155×29) at offset (-1, 88), drawn from (10, 178).
	 */
	private static void drawLayout(Graphics graphics, int group, int sub, int frame) {
		int count;
		if ((count = spriteLayouts[group][sub][frame].length / 3) == 0) {
			count = 1;
		}
		for (int i = 0; i < count; i++) {
			short rectId = spriteLayouts[group][sub][frame][i * 3];
			if (spriteRects[rectId][0] >= 0) {
				short transform;
				// A sixth field is the transform passed to GameData.drawFrame; without one 0 is
				// passed.
				if (spriteRects[rectId].length > 5) {
					transform = spriteRects[rectId][5];
				} else {
					transform = 0;
				}
				short offsetX = spriteLayouts[group][sub][frame][i * 3 + 1];
				short offsetY = spriteLayouts[group][sub][frame][i * 3 + 2];
				GameData.drawFrame(graphics, images[spriteRects[rectId][0]], spriteRects[rectId][1], spriteRects[rectId][2], spriteRects[rectId][3], spriteRects[rectId][4], 88 + offsetX - (spriteRects[rectId][3] >> 1),
						104 + offsetY - (spriteRects[rectId][4] >> 1), 20, transform);
			}
		}
	}

	/**
	 * Draws a bar of the given width on the rectangle's right side; the thumb's height is the
	 * inner height over the entry count, and its steps spread the remaining space over the other
	 * entries. Example: height 100 and 10 entries give thumb 9 and step 89 / 9 = 9, so entry 9
	 * sits 81 px down.
	 */
	private void drawScrollBar(Graphics graphics, int[] rect, byte[] cursor, int width) {
		int x = rect[1] + rect[3] - width;
		int y = rect[2];
		int height = rect[4];
		int total;
		// An empty list counts as one entry, so the thumb fills the bar and no division by zero
		// happens.
		if (cursor[2] <= 0) {
			total = 1;
		} else {
			total = (cursor[2] - 1) * cursor[3] + cursor[4];
		}
		graphics.setColor(606788);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(5341827);
		graphics.drawRect(x, y, width, height);
		int thumb = (rect[4] - 2) / total;
		int step;
		if (total > 1) {
			step = (rect[4] - 2 - thumb) / (total - 1);
		} else {
			step = thumb;
		}
		x += 2;
		y++;
		int offset = cursorIndex(cursor) * step;
		int inner = width - 2;
		graphics.setColor(8829621);
		graphics.fillRect(x, y + offset, inner - 2, thumb);
		graphics.setColor(606788);
		graphics.drawRect(x, y + offset, inner - 2, thumb);
	}

	/**
	 * Sets row and page to 0 and derives the page count and rows on the last page. Example: 7
	 * entries at 3 per page give 3 pages with 1 row on the last; 6 give 2 pages with 3; 0 give 0
	 * pages and 0 rows, which the list code treats as empty.
	 */
	private static void initCursor(byte[] cursor, int count, int perPage) {
		cursor[0] = 0;
		cursor[1] = 0;
		byte pages = (byte) (count / perPage);
		if (count % perPage != 0) {
			pages++;
		}
		cursor[2] = pages;
		cursor[3] = (byte) perPage;
		byte lastRows = (byte) (count % perPage);
		if (count != 0 && count % perPage == 0) {
			lastRows = cursor[3];
		}
		cursor[4] = lastRows;
	}

	/** Adapts a list cursor to a new number of entries, keeping it inside the list. */
	private static void updateCursor(byte[] cursor, int count) {
		// Keeps row and page where possible and repairs them when the list shrank. Example: 3 per
		// page, 7 entries, cursor on the single last row (page 2, row 0); with 6 entries the row
		// steps back to 2, the page count drops to 2 so the page goes back to 1, and the cursor
		// ends on index 5, the new last entry. A count of 0 clears everything but the page size.
		byte oldPages = cursor[2];
		if (count == 0) {
			cursor[0] = 0;
			cursor[1] = 0;
			cursor[2] = 0;
			cursor[4] = 0;
			return;
		}
		// On the last page, at its last row, with fewer entries than before, the row steps back,
		// wrapping to the bottom row of a page.
		if (cursor[1] == cursor[2] - 1 && count < (cursor[2] - 1) * cursor[3] + cursor[4] && cursor[0] == cursor[4] - 1) {
			cursor[0] = --cursor[0] < 0 ? (byte) (cursor[3] - 1) : cursor[0];
		}
		byte pages = (byte) (count / cursor[3]);
		if (count % cursor[3] != 0) {
			pages++;
		}
		cursor[2] = pages;
		// A list that lost its last page moves the cursor back one page.
		if (pages < oldPages && count < (oldPages - 1) * cursor[3] + cursor[4]) {
			cursor[1] = --cursor[1] < 0 ? (byte) 0 : cursor[1];
		}
		byte lastRows = (byte) (count % cursor[3]);
		if (count % cursor[3] == 0) {
			lastRows = cursor[3];
		}
		cursor[4] = lastRows;
		// A list that lost more rows than the steps above undo leaves the cursor on its last row.
		if (cursorIndex(cursor) >= count) {
			cursor[1] = (byte) (pages - 1);
			cursor[0] = (byte) (lastRows - 1);
		}
	}

	/** Moves a list cursor; returns -1 on confirm, -2 on back, else 0. */
	private int moveListCursor(byte[] cursor, int key) {
		// Up and down move one entry and wrap across pages and around both ends; an empty list
		// does not move. Example: 7 entries at 3 per page: up from index 0 goes to page 2 row 0,
		// index 6, and down from there returns to index 0.
		switch (key) {
			case 1:
				if (cursor[2] <= 0) {
					return 0;
				}
				cursor[0]--;
				if (cursor[0] < 0) {
					cursor[1]--;
					if (cursor[1] < 0) {
						cursor[1] = (byte) (cursor[2] - 1);
						cursor[0] = (byte) (cursor[4] - 1);
						break;
					}
					cursor[0] = (byte) (cursor[3] - 1);
				}
				break;
			case 2:
				if (cursor[2] <= 0) {
					return 0;
				}
				cursor[0]++;
				if (cursor[0] > pageSize(cursor) - 1) {
					cursor[0] = 0;
					cursor[1]++;
					if (cursor[1] > cursor[2] - 1) {
						cursor[1] = 0;
					}
				}
				break;
			case 5:
			case 6:
			case 53:
				return -1;
			case 7:
				return -2;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Only the last page can be short; every other page has the full page size.
	 */
	private static byte pageSize(byte[] cursor) {
		if (cursor[1] == cursor[2] - 1) {
			return cursor[4];
		}
		return cursor[3];
	}

	/**
	 * Page × page size + row, e.g. page 1 row 2 at 3 per page is index 5.
	 */
	private static byte cursorIndex(byte[] cursor) {
		return (byte) (cursor[1] * cursor[3] + cursor[0]);
	}

	/** Style 1 marks tasks, 2 adds the skill header, 3 the count header. */
	private void drawList(Graphics graphics, byte[] cursor, int[] rect, String[][] rows, int style) {
		// Draws the current page inside rect with a scroll bar; row texts drop their
		// three-character id. Headed styles shrink the area by one text row below the header and
		// its rule.
		int color = graphics.getColor();
		int[] area = rect;
		drawPanel(graphics, area);
		if (style >= 2) {
			graphics.setColor(404268);
			String header = "";
			if (style == 2) {
				header = "  名称        熟练度  等级";
			} else if (style == 3) {
				header = "  名称                 数量";
			}
			graphics.drawString(header, area[1], area[2] + 2, 20);
			graphics.drawLine(area[1] + 10, area[2] + 16 + 4, area[1] + area[3] - 20, area[2] + 16 + 4);
			(area = new int[rect.length])[0] = rect[0];
			area[1] = rect[1];
			area[2] = rect[2] + 16 + 1;
			area[3] = rect[3] - 2;
			area[4] = rect[4] - 16 - 1;
		}
		// An empty list shows a placeholder message centred in the area.
		if (cursor[2] <= 0) {
			drawMessage(graphics, "空", area[1] + (area[3] >> 1), area[2] + (area[4] >> 1));
		} else {
			int x = area[1];
			int y = area[2];
			int first;
			// first and last are the table indices of the current page; indices outside the table
			// are skipped without moving y.
			int last = (first = cursor[1] * cursor[3]) + pageSize(cursor) - 1;
			int row = 0;
			int index = first;
			while (index <= last) {
				if (index <= rows.length - 1 && index >= 0) {
					graphics.setColor(0);
					if (style == 1) {
						int taskId;
						if (GameData.isQuestFinished(taskId = parseId(rows[index][0]))) {
							graphics.setColor(8947848);
						} else if (!mainQuestSuffix(taskId).equals("")) {
							graphics.setColor(65280);
						}
					} else if (cursor == weaponListCursor || cursor == armorListCursor || cursor == shoeListCursor || cursor == ringListCursor || cursor == jadeListCursor) {
						int itemId;
						int level;
						if ((level = GameData.requiredLevel(itemId = parseId(rows[index][0]))) < 3) {
							graphics.setColor(0);
						} else if (5 <= level && level <= 14) {
							graphics.setColor(2642440);
						} else if (18 <= level && level <= 20) {
							graphics.setColor(5245546);
						} else {
							int grade;
							if ((grade = GameData.itemGrade(itemId)) == 12 || grade == 22 || grade == 30 || grade == 40) {
								graphics.setColor(15249932);
							}
						}
					}
					// Style 2 shows the name, then the fourth field and the third; style 3 and the
					// default show the name and the third field; style 1 shows only the name.
					String line;
					if (style == 2) {
						line = new StringBuffer().append(rows[index][0].substring(3)).append(rows[index][3]).append(rows[index][2])
								.toString();
					} else if (style == 3) {
						line = new StringBuffer().append(rows[index][0].substring(3)).append(rows[index][2]).toString();
					} else if (style == 1) {
						line = rows[index][0].substring(3);
					} else {
						line = new StringBuffer().append(rows[index][0].substring(3)).append(rows[index][2]).toString();
					}
					drawRow(graphics, line, x + 2, y + 2, x + area[3] - 8 - 4);
					// The row cursor appears only while listActive; the forge tab clears it while
					// its slots have focus.
					if (cursor[0] == row && listActive) {
						drawCursor(graphics, x, y + 8);
					}
					y += 16;
				}
				index++;
				row++;
			}
		}
		drawScrollBar(graphics, area, cursor, 8);
		graphics.setColor(color);
	}

	/**
	 * Fills a 3-byte cursor with the first option, the count and the direction.
	 */
	private static void resetCursor(byte[] cursor, int count, int direction) {
		cursor[0] = 0;
		cursor[1] = (byte) count;
		cursor[2] = (byte) direction;
	}

	/** Moves a 3 byte cursor with wrap-around; returns -1 on confirm, -2 on back, else 0. */
	private static int moveCursor(byte[] cursor, int key) {
		// Left/right move a horizontal cursor and up/down a vertical one, wrapping at both ends;
		// the result only reports confirm or back. Example: 7 vertical options at 6, down wraps to
		// 0.
		int result = 0;
		if (cursor[2] == 0 && key == 3 || cursor[2] == 1 && key == 1) {
			cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
		}
		if (cursor[2] == 0 && key == 4 || cursor[2] == 1 && key == 2) {
			cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
		}
		if (key != 6 && key != 5 && key != 53) {
			if (key == 7) {
				result = -2;
			}
		} else {
			result = -1;
		}
		return result;
	}

	/** Style 0 stacks the labels vertically, style 1 draws them as tabs side by side. */
	private void drawTabs(Graphics graphics, byte[] cursor, int[] rect, String[] labels, int style) {
		// Both styles draw cursor[1] labels, so labels needs at least that many. Tabs side by side
		// sit on tiled panels their label's width plus 2 wide and 7 px apart, the selected one 2
		// px lower; stacked labels are 20 px apart with the cursor beside the selected one.
		int color = graphics.getColor();
		int x = rect[1];
		int y = rect[2];
		switch (style) {
			case 0:
				x += 2;
				y += 10;
				for (int i = 0; i < cursor[1]; i++) {
					graphics.setColor(404268);
					if (i == cursor[0]) {
						graphics.setColor(16697626);
					}
					graphics.drawString(labels[i], x, y, 20);
					if (i == cursor[0]) {
						drawCursor(graphics, x, y + 8);
					}
					y += 20;
				}
				break;
			case 1: {
				int lift = 0;
				int i = 0;
				while (i < cursor[1]) {
					graphics.setColor(404268);
					if (i == cursor[0]) {
						graphics.setColor(16697626);
						lift = 2;
					}
					drawPanel(graphics, new int[]{0, x, y + lift, UiFonts.smallFont.stringWidth(labels[i]) + 2, 18});
					graphics.drawString(labels[i], x + 2, y + lift + 2, 20);
					x += UiFonts.smallFont.stringWidth(labels[i]) + 7;
					i++;
					lift = 0;
				}
				break;
			}
			default:
				break;
		}
		graphics.setColor(color);
	}

	/**
	 * Indexed by slotCursor, in the same slot order as stats 18 to 22.
	 */
	public static final String[] unequipPrompts = new String[]{"卸载武器吗？", "脱掉战甲吗？", "脱掉靴子吗？", "取下指环吗？", "取下玉佩吗？"};
	/**
	 * Seven entries, matching tabCursor's count and tabIndex 0 to 6.
	 */
	public static final String[] tabNames = new String[]{"装备", "物品", "武功", "地图", "任务", "记忆", "系统"};

	public String[] statLines;
	public String[] statValues;

	public static final String[] equipNames = new String[]{"枪", "甲", "鞋", "环", "佩"};
	/**
	 * -1, 0 or 1 for each of compareLines 0 to 2, set by updateCompare and drawn as arrows.
	 */
	public byte[] statChanges = new byte[]{0, 0, 0};
	public String weaponSlotText;

	public String armorSlotText;
	public String shoeSlotText;
	public String ringSlotText;
	public String jadeSlotText; // 当前装备

	/**
	 * Five lines: three stat pairs, then power and element.
	 */
	public String[] compareLines;
	public String[][] weaponItems;

	public String[][] armorItems;
	public String[][] shoeItems;
	public String[][] ringItems;
	public String[][] jadeItems; //装备和其他列表
	public static final String[] itemTabNames = new String[]{"物品", "道具"};

	public byte[] bagMarks = new byte[]{0, 0, 0};

	public String[] statusLines;

	public String[][] goodsItems;
	public String[][] propItems;

	public static final String[] skillTabNames = new String[]{"武功"}; // 技能标签

	public String[][] skillItems;
	public String[][] taskItems; //技能和任务
	public boolean isNewGame;
	public boolean overwriteConfirm;
	public boolean loadConfirm;
	public boolean readConfirm;
	public boolean saveInProgress;
	public boolean loadInProgress;
	public boolean noRecordFlag;
	/**
	 * Replaced by GameScreen.savedSlots on every refresh in state 100.
	 */
	public boolean[] saveSlotUsed = new boolean[]{true, false};
	public final String[] memorySlotNames = new String[]{"天忆", "地忆"};
	public final String[] overwritePrompts = new String[]{"要覆盖记录吗？", "保存吗？"}; // 覆盖/保存提示
	public final String[] saveProgressTexts = new String[]{"保存中……", "读取中……"};

	public String[][] saveSlotInfo; //记忆
	/**
	 * Set by setState mode 2 and cleared when back leaves the system page.
	 */
	public boolean menuLocked;
	public boolean arrowPressed = false;       //控制方向键的一个标签
	/**
	 * Static, set from the system page and stored through GameScreen.saveSettings.
	 */
	public static boolean soundOn;
	public static boolean vibrateOn;

	public String[] systemOptionNames = new String[]{"声音", "振动", "退出游戏"};

	public String[] toggleStates = new String[]{"开启", "关闭"}; // 开关状态

	private String quitPrompt = "退出游戏？";
	private boolean quitConfirm;

	/**
	 * Set by setState 101 and cleared by the next menu rebuild after it resets the equipment and
	 * item list cursors.
	 */
	public boolean shopRefresh;
	public static byte shopType;

	public static final String[] forgeButtons = new String[]{"买", "卖", "炼"}; // 操作按钮

	/**
	 * Initial one-row tables; setState 101 builds the shop list and refreshMenu the bag and stone
	 * lists on every entry into the shop.
	 */
	public String[][] shopItems = new String[][]{{"商店的 装备的详细信息"}};
	public String[][] bagItems = new String[][]{{"人物口袋中装备的详细信息"}};
	public String[][] stoneItems = new String[][]{{"石头"}};
	/**
	 * -1 marks an empty slot, any other value is a stone's item id; the five slots match forge
	 * positions 0 to 4.
	 */
	public int[] forgeSlots = new int[]{-1, -1, -1, -1, -1}; // 锻造槽
	public String detailText;
	public String goldText;
	/**
	 * Shop paints left for the running forge; 0 or below means none is running.
	 */
	public int forgeTimer = 0;
	public boolean temperSuccess;
	public boolean temperFail;
	public boolean noStoneFlag;
	public boolean noWeaponFlag;
	/**
	 * Set when view.canUseSkill refuses the chosen skill.
	 */
	public boolean noInnerPower;

	public String[][] trainListItems;

	public String[][] trainSubItems;

	private static final String[] statLabels = new String[]{"赵云", "等级:", "经验:", "生命:", "内力:", "攻:", "防:", "敏:", "望:"};
	private static final String[] battleLabels = new String[]{"生命:", "内力:", "怒:", "五行:"};

	/**
	 * Starts true so the first menu rebuild fills compareLines and statusLines before drawMenu
	 * reads them.
	 */
	public boolean needRebuild = true;
	public int scrollX = 0;
	public int scrollWidth;

	/**
	 * Static, shared by every ticker; drawTicker resets it to minus the width when the text
	 * changes.
	 */
	public static int scrollPos = 0; // 滚动相关
	public static String scrollText = "";

	/** {portrait id, srcX, srcY, width, height} */
	public static final short[][] portraitRects = {
			{1, 0, 0, 46, 40},
			{3, 50, 0, 32, 40},
			{5, 88, 0, 27, 40},
			{6, 125, 0, 31, 40},
			{7, 159, 0, 39, 40},
			{8, 5, 40, 31, 40},
			{9, 39, 41, 31, 39},
			{10, 72, 41, 26, 39},
			{11, 102, 41, 23, 39},
			{12, 128, 40, 35, 40},
			{14, 162, 41, 24, 35},
			{13, 0, 83, 39, 41},
			{15, 42, 81, 33, 43},
			{16, 78, 81, 38, 43},
			{20, 123, 81, 37, 43},
			{22, 166, 83, 34, 41},
			{25, 2, 127, 31, 42},
			{26, 33, 125, 49, 36},
			{28, 82, 124, 29, 43},
			{29, 111, 125, 39, 42},
			{54, 151, 126, 40, 42}
	};

	/** maps that can be picked on the map page */
	private static final byte[] pickableMaps = {3, 6, 0, 10, 12, 15, 14, 17, 18, 19};

	/** map positions on the map page */
	private static final short[][] mapPositions = {
			{64, 64},
			{40, 64},
			{40, 44},
			{40, 44},
			{40, 64},
			{40, 44},
			{25, 64},
			{25, 64},
			{91, 43},
			{124, 53},
			{107, 61},
			{135, 59},
			{144, 43},
			{132, 98},
			{145, 117},
			{103, 96},
			{101, 110},
			{97, 124},
			{71, 99},
			{44, 118},
			{44, 118}
	};

}
