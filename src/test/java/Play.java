/*
 * Drives the MIDlet through the emulator as a player would, with each public method being one
 * scenario that GameTest runs by name. Most scenarios follow one pattern: pause opens the in-game
 * menu, the code then edits positions, stats or item counts directly, and resume returns to the
 * map before keys are pressed. The wait helpers tick the emulator until a screen or player
 * position arrives or a limit runs out, then assert, so a slow game fails with a named message
 * instead of hanging. Pixel checks read the emulator's screen image, not game fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

/** One thing a player does a method, driven by keys; runs inside the MIDlet's class loader. */
public class Play {

    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE,
            SOFT_LEFT = Emulator.SOFT_LEFT, SOFT_RIGHT = Emulator.SOFT_RIGHT, POUND = Emulator.POUND;

    /** Presses the keys one after the other. */
    static void press(int... keys) {
        // Keys go in order through Emulator.key, with no explicit tick between them.
        for (int i = 0; i < keys.length; i++) {
            Emulator.key(keys[i]);
        }
    }

    /**
     * The running GameScreen, reached through the MIDlet's static field store.
     */
    static GameScreen game() {
        return Midlet.store;
    }

    static GameState player() {
        return GameScreen.world;
    }

    /** Waits up to n ticks for the screen. */
    static void waitScreen(int screen, int n) {
        // The screen is checked before each tick, so no tick is spent when it is already showing;
        // after n ticks the assert fails with the message screen.
        for (int i = 0; i < n && game().screen != screen; i++) {
            Emulator.ticks(1);
        }
        assertEquals("screen", screen, game().screen);
    }

    /** Waits up to n ticks for the player to stand in the cell in the given state. */
    static void waitPlayer(int state, int col, int row, int n) {
        // All three must match at once: dynState[5] holds the state, and dynState[1] and
        // dynState[2] hold the pixel position that col and row divide by 16.
        for (int i = 0; i < n && (player().dynState[5] != state || col() != col || row() != row); i++) {
            Emulator.ticks(1);
        }
        // Each part is asserted on its own, so a timeout names which of state, column or row was
        // off.
        assertEquals("state", state, player().dynState[5]);
        assertEquals("column", col, col());
        assertEquals("row", row, row());
    }

    static void newGameFromTitle() {
        // FIRE on the title's chosen first line starts a new game, and up to 10 ticks are allowed
        // for the map to appear.
        Emulator.key(FIRE);
        waitScreen(GameScreen.WALK, 10);
    }

    /** Opens the in-game menu, where the world stands still while a test sets it up. */
    static void pause() {
        Emulator.key(SOFT_LEFT);
        waitScreen(GameScreen.MENU, 5);
    }

    /** Back from the menu's tab list to the map. */
    static void resume() {
        Emulator.key(SOFT_RIGHT);
        waitScreen(GameScreen.WALK, 5);
    }

    /** Puts the player in the middle of a cell, facing dir (0 left, 1 right, 2 up, 3 down). */
    static void place(int col, int row, int dir) {
        GameState p = player();
        // The map marks the player's cell with tile -1: the old cell is set back to 0 before the
        // move and the new one is marked after it, so only one cell carries the mark.
        GameMap.setTile(p.dynState[1], p.dynState[2], (byte) 0);
        // Cells are 16 pixels wide and the position is the cell's centre, so column 3 gives x =
        // 3*16+8 = 56; the destination is the same point.
        p.setPosition((col << 4) + 8, (row << 4) + 8);
        p.setDestination((col << 4) + 8, (row << 4) + 8);
        p.setDirection(dir);
        // State 0 is the standing state that waitPlayer expects after ordinary walking, as in
        // travel.
        p.setState(0);
        GameMap.setTile(p.dynState[1], p.dynState[2], (byte) -1);
        GameScreen.mapView.markDirty();
    }

    static int col() {
        // Pixel x divided by 16, so x = 56 gives column 3.
        return player().dynState[1] >> 4;
    }

    static int row() {
        return player().dynState[2] >> 4;
    }

    /** True when the colour shows anywhere in the rectangle of the screen. */
    static boolean shows(int rgb, int x0, int y0, int x1, int y1) {
        // Bounds are half-open: x0 and y0 are read, x1 and y1 are not. Alpha is masked off because
        // getRGB returns ARGB, and the first match returns at once.
        BufferedImage screen = Emulator.screen();
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The mark drawn above a townsperson: 'y' yellow, 'g' grey, ' ' none. */
    static char mark(CursorPanel panel) {
        BufferedImage screen = Emulator.screen();
        // Works in screen pixels: the townsperson's map position minus the scroll.
        int x = panel.dynState[1] - GameMap.scrollX;
        int y = panel.dynState[2] - GameMap.scrollY;
        char found = ' ';
        // The box runs from 44 to 25 pixels above that point and 6 pixels either side, clamped at
        // the screen's top and left edges.
        for (int row = Math.max(y - 44, 0); row < y - 24; row++) {
            for (int col = Math.max(x - 6, 0); col < x + 6; col++) {
                int rgb = screen.getRGB(col, row);
                int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                // Yellow returns at once, so yellow anywhere in the box wins over grey seen
                // earlier; colour alone cannot tell an open quest's ! from a hand-in ?.
                if (r > 150 && g > 150 && b < 100) {
                    return 'y';
                }
                // Grey means bright enough, with all three channels within 12 of each other; it is
                // only remembered, in case yellow turns up later in the scan.
                if (r > 110 && Math.abs(r - g) < 12 && Math.abs(g - b) < 12) {
                    found = 'g';
                }
            }
        }
        return found;
    }

    /** Opens menu tab n from the map. */
    static void openTab(int n) {
        pause();
        // The tab list is expected to open on tab 0, so n presses of DOWN reach tab n, and the
        // assert catches any other start.
        for (int i = 0; i < n; i++) {
            Emulator.key(DOWN);
        }
        Emulator.key(FIRE);
        assertEquals(n, game().menu.tabIndex);
    }

    public static void start() {
        // Two ticks are given for the title before the display and screen are read.
        Emulator.ticks(2);
        assertTrue(Emulator.current() instanceof GameScreen);
        assertEquals(GameScreen.TITLE, game().screen);
        assertNotNull("the title track plays", MusicPlayer.player);
        assertTrue("title scene", shows(0x1e3c5a, 0, 0, 176, 100));
        assertTrue("the chosen line", shows(16697626, 40, 100, 136, 125));
        assertTrue("the other four lines", shows(0xffffff, 40, 125, 136, 200));
    }

    public static void settings() {
        // From the title, two DOWN presses reach the settings line, which opens the menu straight
        // on tab 6.
        press(DOWN, DOWN, FIRE);
        assertEquals(GameScreen.MENU, game().screen);
        assertEquals(6, game().menu.tabIndex);
        // RIGHT moves the sound choice to its second option and FIRE applies it, which also stops
        // the playing track.
        press(RIGHT, FIRE);
        assertFalse(GameMenu.soundOn);
        assertNull("music stopped", MusicPlayer.player);
        // DOWN goes to the vibration row, where the same RIGHT, FIRE turns it off.
        press(DOWN, RIGHT, FIRE);
        assertFalse(GameMenu.vibrateOn);
        // SOFT_RIGHT leaves the settings straight back to the title, not into a game.
        Emulator.key(SOFT_RIGHT);
        assertEquals(GameScreen.TITLE, game().screen);
    }

    public static void settingsKept() {
        // Runs after a stop and restart: both choices are still off, with their cursors still on
        // option 1, the second one.
        assertFalse(GameMenu.soundOn);
        assertFalse(GameMenu.vibrateOn);
        assertEquals(1, game().menu.soundCursor[0]);
        assertEquals(1, game().menu.vibrateCursor[0]);
        // With sound kept off, no title track starts on the new start.
        assertNull("no title track with sound off", MusicPlayer.player);
    }

    public static void helpAndExit() {
        // UP, UP from the title's first line reaches help.
        press(UP, UP, FIRE);
        assertEquals(GameScreen.HELP, game().screen);
        assertTrue("help frame", shows(606788, 0, 0, 10, 10));
        assertTrue("key lines", shows(0xffffff, 24, 30, 160, 140));
        Emulator.key(SOFT_RIGHT);
        assertEquals(GameScreen.TITLE, game().screen);
        // Back on the title, DOWN then FIRE picks exit; three ticks pass before the running flag
        // and the current display are checked.
        press(DOWN, FIRE);
        Emulator.ticks(3);
        assertFalse(game().running);
        assertFalse(Emulator.current() instanceof GameScreen);
    }

    public static void newGame() {
        newGameFromTitle();
        GameState p = player();
        // A new game is level 1 (stats[2]) with 119 of 119 health (stats[5] of stats[7]);
        // stats[18] holds the worn weapon's item id, 0 here.
        assertEquals(1, p.stats[2]);
        assertEquals(119, p.stats[7]);
        assertEquals(119, p.stats[5]);
        assertEquals("the forged spear is worn", 0, p.stats[18]);
        // Play starts on stage 0 at cell (3, 10).
        assertEquals(0, GameScreen.currentMap);
        assertEquals(3, col());
        assertEquals(10, row());
        // Entities are keyed by negative numbers written as strings: -4 is the quest giver used
        // throughout, and -9 is a monster with 19 stats.
        assertTrue(GameScreen.entities.get("-4") instanceof CursorPanel);
        assertTrue(GameScreen.entities.get("-9") instanceof Monster);
        assertEquals(19, ((Monster) GameScreen.entities.get("-9")).stats.length);
        assertTrue("the player is shown", shows(0xdc2828, 48, 85, 64, 110));
    }

    public static void walk() {
        newGameFromTitle();
        GameState p = player();
        // Only the direction of movement is checked, not how far a hold carries the player.
        int x = p.dynState[1];
        Emulator.hold(RIGHT, 5);
        assertTrue("arrows walk", p.dynState[1] > x);
        int y = p.dynState[2];
        // Besides the arrows, the digit 8 walks down.
        Emulator.hold(Emulator.digit(8), 4);
        assertTrue("8 walks down", p.dynState[2] > y);
        // Each placement happens between pause and resume, so the world cannot move the player
        // while it is set.
        pause();
        place(2, 2, 0);
        resume();
        // From (2, 2) facing left, 12 ticks of LEFT end at column 1, so column 0 blocks on that
        // row.
        Emulator.hold(LEFT, 12);
        assertEquals("the wall stops the player", 1, col());
        pause();
        place(2, 8, 1);
        resume();
        // From (2, 8) the walk right stops at column 3, because the shopkeeper stands in the next
        // cell, where shop later talks to it.
        Emulator.hold(RIGHT, 12);
        assertEquals("the shopkeeper stops the player", 3, col());
        pause();
        place(12, 10, 1);
        resume();
        // Near (12, 10) the view must follow the player, so scrollX grows.
        int scroll = GameMap.scrollX;
        Emulator.hold(RIGHT, 6);
        assertTrue("the view scrolls", GameMap.scrollX > scroll);
    }

    public static void travel() {
        newGameFromTitle();
        pause();
        // Cell (22, 10) lies by the stage's right exit; walking on lands the player on stage 1 at
        // (1, 10), standing in state 0, within 40 ticks.
        place(22, 10, 1);
        resume();
        Emulator.hold(RIGHT, 3);
        waitPlayer(0, 1, 10, 40);
        // Two more ticks are given before the new stage's entities and music are checked.
        Emulator.ticks(2);
        assertEquals(1, GameScreen.currentMap);
        assertTrue(GameScreen.entities.get("-5") instanceof Monster);
        assertNotNull("the stage's track", MusicPlayer.player);
        // Walking left from (1, 10) goes back to stage 0 at (22, 10).
        Emulator.hold(LEFT, 3);
        waitPlayer(0, 22, 10, 40);
        assertEquals(0, GameScreen.currentMap);
        openTab(3);
        // Tab 3 is the map page, with stage 0 marked inside the checked square.
        assertTrue("the map page marks stage 0", shows(65280, 60, 60, 68, 68));
    }

    /** Stops quest giver -4 of stage 0 and puts the player below it, facing it. */
    static CursorPanel faceGiver() {
        CursorPanel giver = (CursorPanel) GameScreen.entities.get("-4");
        pause();
        // Zeroing stats[1] and setting state 0 halt the giver's wandering, so it stays put while
        // the player is placed and talks.
        giver.stats[1] = 0;
        giver.setState(0);
        // One row below the giver and facing up (2), so FIRE reaches it.
        place(giver.dynState[1] >> 4, (giver.dynState[2] >> 4) + 1, 2);
        resume();
        return giver;
    }

    public static void quests() {
        newGameFromTitle();
        CursorPanel giver = (CursorPanel) GameScreen.entities.get("-4");
        int x = giver.dynState[1];
        // Allows up to 100 ticks for the giver to leave its start x on its own.
        for (int i = 0; i < 100 && giver.dynState[1] == x; i++) {
            Emulator.ticks(1);
        }
        assertTrue("townsfolk wander", giver.dynState[1] != x);
        faceGiver();
        assertEquals("the ! of an open quest", 'y', mark(giver));
        Emulator.key(FIRE);
        assertEquals(GameScreen.DIALOG, game().screen);
        // The portrait is awaited for up to 60 ticks in the lower right of the dialog.
        for (int i = 0; i < 60 && !shows(0xd2b496, 100, 100, 176, 163); i++) {
            Emulator.ticks(1);
        }
        assertTrue("the portrait", shows(0xd2b496, 100, 100, 176, 163));
        // A second FIRE accepts the quest: the game returns to the map, and quest 0's id goes into
        // the player's history as the string 0.
        Emulator.key(FIRE);
        assertEquals(GameScreen.WALK, game().screen);
        assertTrue(GameData.isQuestAccepted(0));
        assertEquals("0", player().history.elementAt(0));
        assertFalse(GameData.isQuestCompletable(0));
        assertEquals("the grey ! of a taken quest", 'g', mark(giver));
        pause();
        // Taking the east exit to stage 1 is itself quest 0's goal, and coming back the same way
        // leads to the giver again.
        place(22, 10, 1);
        resume();
        Emulator.hold(RIGHT, 3);
        waitPlayer(0, 1, 10, 40);
        assertTrue("reaching stage 1 meets quest 0's goal", GameData.isQuestCompletable(0));
        Emulator.hold(LEFT, 3);
        waitPlayer(0, 22, 10, 40);
        giver = faceGiver();
        assertEquals("the ? of a quest to hand in", 'y', mark(giver));
        // Handing in pays 50 money into stats[12], 5 reputation into stats[25] and one of item
        // 230.
        int money = player().stats[12];
        // FIRE opens the dialog and the second FIRE hands the quest in.
        press(FIRE, FIRE);
        assertTrue(GameData.isQuestFinished(0));
        assertEquals(money + 50, player().stats[12]);
        assertEquals("reputation", 5, player().stats[25]);
        assertEquals("the reward item", 1, GameData.itemCounts[230]);
        openTab(4);
        // Tab 4 lists quests; the handed-in quest is its only row and is drawn grey.
        assertEquals(1, game().menu.taskItems.length);
        assertTrue("a handed-in quest is grey", shows(8947848, 0, 0, 176, 208));
    }

    public static void shop() {
        newGameFromTitle();
        pause();
        // Five of item 260 are given for the forge, whose run below uses all of them.
        GameData.itemCounts[260] = 5;
        GameData.itemCounts[1] = 1;
        // At (3, 8) facing right, the shopkeeper is in front of the player, and FIRE opens the
        // shop with menu screen state 101.
        place(3, 8, 1);
        resume();
        Emulator.key(FIRE);
        assertEquals(GameScreen.SHOP, game().screen);
        assertEquals(101, GameMenu.screenState);
        // The purchase costs 80 and leaves 20, so the purse held 100.
        press(FIRE, FIRE);
        assertEquals("bought for 80", 20, player().stats[12]);
        int spears = 0;
        // The bought spear may be any id from 5 to 9, so their counts are summed.
        for (int i = 5; i < 10; i++) {
            spears += GameData.itemCounts[i];
        }
        assertEquals(1, spears);
        // A second purchase needs 80 again, and with 20 left it is refused.
        Emulator.key(FIRE);
        assertTrue("refused without money", game().menu.noMoney);
        press(SOFT_RIGHT, RIGHT);
        assertEquals("sell tab", 1, game().menu.shopCursor[0]);
        // The first row of the sell tab is the worn forged spear, which the shop refuses.
        Emulator.key(FIRE);
        assertTrue("the forged spear is never sold", game().menu.cannotSell);
        // After the refusal, DOWN picks the next row and two FIREs sell it: the purse goes from 20
        // to 60, half of an 80 price.
        press(FIRE, DOWN, FIRE, FIRE);
        assertEquals("sold for half", 60, player().stats[12]);
        Emulator.key(RIGHT);
        assertEquals("forge tab", 2, game().menu.shopCursor[0]);
        // Fifteen FIREs drive the forge, and its result is then awaited for up to 60 ticks.
        for (int i = 0; i < 15; i++) {
            Emulator.key(FIRE);
        }
        GameMenu menu = game().menu;
        for (int i = 0; i < 60 && !menu.temperSuccess && !menu.temperFail; i++) {
            Emulator.ticks(1);
        }
        // The stones are used up whether the forge works or not; either outcome is accepted, and
        // the forged spear with its bonus of 10 is checked only on success.
        assertEquals("the stones are melted", 0, GameData.itemCounts[260]);
        assertTrue(menu.temperSuccess || menu.temperFail);
        if (menu.temperSuccess) {
            assertEquals(1, GameData.itemCounts[0]);
            assertEquals(10, GameData.bonusStats[1]);
        }
        press(FIRE, SOFT_RIGHT);
        assertEquals(GameScreen.WALK, game().screen);
    }

    /** Puts the player beside monster -9 of stage 0 and waits for the battle. */
    static Monster meetMonster() {
        pause();
        Monster monster = (Monster) GameScreen.entities.get("-9");
        // One cell left of the monster and facing right; SOFT_RIGHT closes the menu, and the
        // meeting is expected to open the battle within 40 ticks.
        place((monster.dynState[1] >> 4) - 1, monster.dynState[2] >> 4, 1);
        Emulator.key(SOFT_RIGHT);
        waitScreen(GameScreen.BATTLE, 40);
        return monster;
    }

    static void waitTurn() {
        // In battle, menu.trainMode 10 marks the player's turn, so this waits out the monster's
        // reply to a command.
        for (int i = 0; i < 60 && game().menu.trainMode != 10; i++) {
            Emulator.ticks(1);
        }
        assertEquals("the player's turn", 10, game().menu.trainMode);
    }

    public static void battle() {
        newGameFromTitle();
        Monster monster = meetMonster();
        // Battle screen state is 102, and GameScreen.mode is 1 while the battle runs and 0 once it
        // ends.
        assertEquals(102, GameMenu.screenState);
        assertEquals("the player chooses", 1, GameScreen.mode);
        assertEquals(10, game().menu.trainMode);
        int hp = monster.stats[5];
        int playerHp = player().stats[5];
        // FIRE uses the first command, an attack.
        Emulator.key(FIRE);
        waitTurn();
        assertTrue("the blow lands", monster.stats[5] < hp);
        // The monster's blow either costs health or leaves stats[16], the bar that rage spends,
        // above 0.
        assertTrue("the monster strikes back", player().stats[5] < playerHp || player().stats[16] > 0);
        // With inner power (stats[6]) at 0, the skill picked by RIGHT, RIGHT, FIRE, FIRE is
        // refused.
        player().stats[6] = 0;
        press(RIGHT, RIGHT, FIRE, FIRE);
        assertTrue("not enough inner power", game().menu.noInnerPower);
        // The keys after the refusal bring the cursor back to the attack used below.
        press(FIRE, SOFT_RIGHT, LEFT, LEFT);
        int experience = player().stats[11];
        int money = player().stats[12];
        player().endAction(); // the monster's turn may have lowered the player already
        // Attack is read after endAction has cleared any lowering; then lowering (effect 3) is put
        // on the player, and the battle's end must give this value back.
        int attack = player().stats[9];
        player().startAction(monster, 3);
        // With one health point left, the next attack wins.
        monster.stats[5] = 1;
        Emulator.key(FIRE);
        waitScreen(GameScreen.WALK, 60);
        assertEquals("the lowering ends with the battle", attack, player().stats[9]);
        // A level-up can bring stats[11] down, since an exact level-up leaves 0 as in Rules, so a
        // higher level also counts; money may stay the same.
        assertTrue("experience paid", player().stats[11] > experience || player().stats[2] > 1);
        assertTrue("money paid", player().stats[12] >= money);
        assertNull(GameScreen.entities.get("-9"));
        assertEquals(0, GameScreen.mode);
    }

    public static void rage() {
        newGameFromTitle();
        // A full bar of 30 makes the battle show a five-key sequence in GameState.sequence.
        player().stats[16] = 30;
        Monster monster = meetMonster();
        assertNotNull("the five keys show", GameState.sequence);
        byte[] keys = GameState.sequence;
        // With 900 health the monster outlives the strike, so the battle goes on to the next turn.
        monster.stats[7] = 900;
        monster.stats[5] = 900;
        int hp = monster.stats[5];
        // Typing the shown keys in order fires skill 6.
        for (int i = 0; i < 5; i++) {
            Emulator.key(keys[i]);
        }
        for (int i = 0; i < 60 && monster.stats[5] == hp; i++) {
            Emulator.ticks(1);
        }
        assertTrue("skill 6 lands", monster.stats[5] < hp);
        waitTurn();
        // The bar is not checked for exactly 0, because the monster's reply can put a little back
        // into it, as battle shows.
        assertTrue("the bar is emptied", player().stats[16] <= 2);
        assertFalse(GameState.complete);
    }

    public static void menu() {
        newGameFromTitle();
        pause();
        // Items for the equipment and goods tabs, 10 health for the medicine and 12 rage for the
        // status line are set while paused; the menu is then closed and opened again before it is
        // checked.
        GameData.itemCounts[5] = 1;
        GameData.itemCounts[45] = 1;
        GameData.itemCounts[230] = 1;
        player().stats[5] = 10;
        player().stats[16] = 12;
        resume();
        pause();
        assertEquals(100, GameMenu.screenState);
        assertEquals("status page", "等级:1", game().menu.statLines[1]);
        assertEquals("怒: 12/30", game().menu.statusLines[2]);
        // FIRE, DOWN, FIRE, FIRE tries to wear a spear that needs level 20, and at level 1 it is
        // refused.
        press(FIRE, DOWN, FIRE, FIRE);
        assertTrue("level 20 spear refused", game().menu.levelTooLow);
        press(FIRE, UP);
        // One row up is item 5, whose compare line sets the current attack of 19 against 21 with
        // it worn.
        assertEquals("compared with the worn spear", "攻: 19/21", game().menu.compareLines[0]);
        press(FIRE, FIRE);
        assertEquals("worn", 5, player().stats[18]);
        assertEquals(21, player().stats[9]);
        // # then FIRE takes the worn item off, and attack falls from 21 to 13, so item 5 gives 8.
        press(POUND, FIRE);
        assertEquals("taken off", -1, player().stats[18]);
        assertEquals(13, player().stats[9]);
        // After RIGHT, # finds nothing worn and shows no prompt.
        press(RIGHT, POUND);
        assertFalse("nothing worn to take off", game().menu.unequipPrompt);
        // Using item 230 from the goods tab heals 60, from 10 to 70.
        press(SOFT_RIGHT, DOWN, FIRE, FIRE, FIRE);
        assertEquals("medicine used", 70, player().stats[5]);
        assertEquals(0, GameData.itemCounts[230]);
        // Two kinds used up between two openings, as a battle's item command does, leave the
        // goods cursor on the one left.
        GameData.itemCounts[230] = 1;
        GameData.itemCounts[235] = 1;
        GameData.itemCounts[240] = 1;
        press(SOFT_RIGHT);
        resume();
        pause();
        press(FIRE, DOWN, DOWN, SOFT_RIGHT);
        resume();
        // Items 230 and 235 are used up outside the menu while its cursor rests on the third row,
        // so the three FIREs after reopening must use 240, the only row left.
        player().useItem(230);
        player().useItem(235);
        pause();
        press(FIRE, FIRE, FIRE);
        assertEquals("the row left is used", 0, GameData.itemCounts[240]);
        press(SOFT_RIGHT, DOWN, FIRE);
        assertTrue("skills listed", game().menu.skillItems.length > 0);
        // Saving to slot 1 through the menu fills saveData[0]: slots count from 1 on screen and
        // from 0 in the array.
        press(SOFT_RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE);
        assertNotNull("saved in slot 1", GameScreen.saveData[0]);
        // The last keys quit to the title.
        press(SOFT_RIGHT, DOWN, FIRE, DOWN, DOWN, FIRE, FIRE);
        assertEquals("quit to the title", GameScreen.TITLE, game().screen);
    }

    public static void save() {
        newGameFromTitle();
        pause();
        // Set while paused: money 777, quest 4 taken and in the history, and a skill table entry,
        // all read back after the restart.
        place(8, 15, 3);
        player().stats[12] = 777;
        GameData.questStates[4] = 1;
        player().history.addElement("4");
        GameData.skillTable[0][4][6] = 3;
        // Facing up at (12, 4) puts the player before chest -8, and opening it adds 50 money, so
        // the saved purse is 827.
        place(12, 4, 2);
        resume();
        Emulator.key(FIRE);
        assertEquals("the chest opens", 1, ((CursorPanel) GameScreen.entities.get("-8")).dynState[6]);
        pause();
        // Facing down at (8, 15), FIRE picks up the item in the cell below, overlayMap[16][8],
        // which is indexed row first.
        place(8, 15, 3);
        resume();
        Emulator.key(FIRE);
        assertEquals("picked up", 0, GameMap.overlayMap[16][8]);
        assertEquals(1, GameData.itemCounts[230]);
        // Forge slot 1 holds 260 when the key path saves through menu tab 5 to slot 1, and load
        // checks it still does afterwards.
        game().menu.forgeSlots[1] = 260;
        press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE);
        assertNotNull(GameScreen.saveData[0]);
    }

    public static void load() {
        // Runs on the title after the restart; forge slot 0 is filled only now, after the save,
        // and loading is expected to empty it.
        game().menu.forgeSlots[0] = 260;
        // DOWN and FIRE from the title open menu tab 5, the save list, whose slot 1 shows the
        // stage name and the level.
        press(DOWN, FIRE);
        assertEquals(5, game().menu.tabIndex);
        assertEquals(GameData.mapNames[0], game().menu.saveSlotInfo[0][0]);
        assertEquals("等级：1", game().menu.saveSlotInfo[0][1]);
        // Slot 2 was never saved and reports no record.
        press(DOWN, FIRE);
        assertTrue("slot 2 is empty", game().menu.noRecordFlag);
        // FIRE, UP, FIRE, FIRE goes back to slot 1 and loads it.
        press(FIRE, UP, FIRE, FIRE);
        waitScreen(GameScreen.WALK, 10);
        assertEquals(0, GameScreen.currentMap);
        // The player is back at (8, 15), wearing the forged spear, with each change made before
        // the save in place.
        assertEquals(8, col());
        assertEquals(15, row());
        assertEquals("money, with the chest's 50", 827, player().stats[12]);
        assertEquals(0, player().stats[18]);
        assertEquals(1, GameData.itemCounts[230]);
        assertTrue(GameData.isQuestAccepted(4));
        assertEquals("4", player().history.elementAt(0));
        assertEquals("the item stays picked up", 0, GameMap.overlayMap[16][8]);
        assertEquals("the chest stays open", 1, ((CursorPanel) GameScreen.entities.get("-8")).dynState[6]);
        // The entry written at skillTable[0][4][6] reads back through skillLevel(0, 2).
        assertEquals(3, GameData.skillLevel(0, 2));
        assertEquals("the forge is emptied", -1, game().menu.forgeSlots[0]);
        assertEquals("the stone stays in its slot", 260, game().menu.forgeSlots[1]);
    }

    public static void stages() {
        newGameFromTitle();
        pause();
        // enterStage switches the stage while the menu is still open, and place then puts the
        // player in the new map.
        game().enterStage(3, 0);
        place(5, 10, 1);
        Emulator.ticks(2);
        assertTrue("stage 3's blue ground", shows(0x0000ff, 0, 0, 176, 208));
        pause();
        game().enterStage(9, 0);
        place(12, 12, 1);
        Emulator.ticks(2);
        // On stage 9, image 19 is bgImages[1] while keeper -5, of set 54, is on the map; engaging
        // it and then beating it each leave bgImages[0].
        assertSame("set 54 switches the background", GameScreen.bgImages[1], GameScreen.images[19]);
        assertTrue(shows(0x6e2828, 0, 0, 176, 208));
        Monster keeper = (Monster) GameScreen.entities.get("-5");
        pause();
        place((keeper.dynState[1] >> 4) - 1, keeper.dynState[2] >> 4, 1);
        Emulator.key(SOFT_RIGHT);
        waitScreen(GameScreen.BATTLE, 40);
        Emulator.ticks(2);
        assertSame("engaged, it lets the background go", GameScreen.bgImages[0], GameScreen.images[19]);
        assertTrue(shows(0x286e6e, 0, 0, 176, 208));
        keeper.stats[5] = 1;
        Emulator.key(FIRE);
        waitScreen(GameScreen.WALK, 60);
        assertSame("beaten, it is gone and so is its background", GameScreen.bgImages[0], GameScreen.images[19]);
        pause();
        game().enterStage(12, 0);
        place(6, 6, 3);
        Emulator.ticks(2);
        // Stage 12 turns on flags 3, 4 and 5 and shows white on screen.
        assertTrue("stage 12's effects", GameData.flags[3] && GameData.flags[4] && GameData.flags[5]);
        assertTrue(shows(0xffffff, 0, 0, 176, 208));
        // A dialog holds the world still while the map is drawn.
        faceGiver();
        // FIRE opens the giver's dialog, and flag 5 must run out within 200 ticks.
        Emulator.key(FIRE);
        for (int i = 0; i < 200 && GameData.flags[5]; i++) {
            Emulator.ticks(1);
        }
        assertFalse("an effect runs out", GameData.flags[5]);
        // SOFT_RIGHT closes the dialog; going to stage 13 and back to 12 turns flag 5 on again.
        Emulator.key(SOFT_RIGHT);
        pause();
        game().enterStage(13, 0);
        game().enterStage(12, 0);
        place(6, 6, 3);
        Emulator.ticks(2);
        assertTrue("and shows again on the next entry", GameData.flags[5]);
        pause();
        game().enterStage(15, 0);
        // Stage 15 first has -4; after the two hand-ins set flags 7 and 8, entering again drops
        // -4, keeps -9 and gives -11 a stats[1] of -4.
        assertNotNull(GameScreen.entities.get("-4"));
        handIn(10, 13);
        assertTrue("quest 13 sets flag 7", GameData.flags[7]);
        handIn(9, 16);
        assertTrue("quest 16 sets flag 8", GameData.flags[8]);
        pause();
        game().enterStage(15, 0);
        Emulator.ticks(2);
        assertNull("stage 15 panels cleared", GameScreen.entities.get("-4"));
        assertNotNull("listed panels stay", GameScreen.entities.get("-9"));
        assertEquals("monsters changed", -4, ((Combatant) GameScreen.entities.get("-11")).stats[1]);
    }

    /** Hands in a quest whose objective is done at its giver, townsperson -4 of the stage. */
    static void handIn(int stage, int quest) {
        pause();
        game().enterStage(stage, 0);
        // State 2 marks the objective as met; with level 20 as well, FIRE, FIRE at the giver
        // finishes the quest.
        player().stats[2] = 20;
        GameData.questStates[quest] = 2;
        faceGiver();
        press(FIRE, FIRE);
        assertTrue(GameData.isQuestFinished(quest));
    }

    public static void puzzle() {
        newGameFromTitle();
        pause();
        // Walking right from (18, 14) on stage 5 brings the player to (20, 14) in state 15, at the
        // puzzle.
        game().enterStage(5, 0);
        place(18, 14, 1);
        Emulator.hold(RIGHT, 8);
        waitPlayer(15, 20, 14, 20);
        // One RIGHT slides the player to column 24 within 120 ticks, leaving a block (tile 53)
        // there and marking trap 5 as triggered.
        Emulator.key(RIGHT);
        waitPlayer(15, 24, 14, 120);
        assertEquals("a block is left", 53, GameMap.tileMap[14][24]);
        assertEquals(1, GameState.trapTriggered[5]);
        // LEFT slides back to column 20, and a second LEFT steps off to (19, 14) in state 0, with
        // actionCounter back to 0.
        Emulator.key(LEFT);
        waitPlayer(15, 20, 14, 120);
        Emulator.key(LEFT);
        waitPlayer(0, 19, 14, 20);
        assertEquals("left by tile 9", 0, GameScreen.actionCounter);
    }
}
