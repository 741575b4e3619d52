/*
 * A MIDP canvas that drives the whole game from a fixed-rate loop. run() takes the last key press,
 * tick() dispatches it by screen, and paint() draws the same screen. Walking moves the player,
 * turns exits into a short countdown before enterStage, and lets a monster's update start a
 * battle. A battle then steps through its phases until one side's update reports 100. The player,
 * the entities and the world-change tables are static and shared with other classes. save() and
 * load() stream the same fields in one fixed order, so a field added to one must be added to the
 * other at the same point.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game screen. Runs the loop (one tick is 66 ms), the title, the map, dialogs, the menus and
 * battles, and keeps the save slots, the settings and the changes made to the world.
 */
public final class GameScreen extends Canvas implements Runnable, UiFonts {

    /**
     * The player, replaced by resetWorld on every new game or load; other classes read it through
     * this static field.
     */
    public static GameState world;
    /**
     * Live map objects keyed by String.valueOf of their object id, which is also the value their
     * cell holds in the overlay map; interact looks them up by that value and winBattle removes
     * them by stats[0]. tickWalk casts every value to Combatant.
     */
    public static Hashtable entities = new Hashtable();
    /**
     * Twenty slots: 0-9 come from /res/<n>.png and 19 holds a background sheet; the others stay
     * null, and drawFrame draws nothing for a null image.
     */
    public static Image[] images;
    /** The two looks of stage 9's background sheet, images[19]. */
    public static Image[] bgImages;
    public static Image portraits;
    public static GameMap mapView;
    /**
     * The stage index; an exit of kind -2 leads to currentMap + 1 and one of kind -3 to currentMap
     * - 1.
     */
    public static int currentMap;
    /** 0 walking; 1 and 2 in battle (monsters show their bar in both, the player in 2). */
    public static int mode;
    /**
     * Recomputed in answerDialog as 1 + main quests handed in / 3.
     */
    public static int chapter = 1;
    /** Set by the player leaving the stage 5 puzzle; cleared when the walk back ends. */
    public static int actionCounter;
    /** True once the player stopped the music; the next track started clears it. */
    public static boolean musicMuted;
    /** Save records of slots 1 and 2, null when empty. */
    public static byte[][] saveData = new byte[2][];

    private static final MusicPlayer music = new MusicPlayer();
    /** Overlay cells changed for good, "stage,col,row" to the new value. */
    private static Hashtable overlayChanges = new Hashtable();
    /** Object flags, "stage,id" to 1 (gone for good) or 2 (opened). */
    private static Hashtable objectFlags = new Hashtable();

    /**
     * Values of screen; tick and paint both switch on it.
     */
    static final int TITLE = 0, HELP = 1, MENU = 2, WALK = 3, DIALOG = 4, SHOP = 5, BATTLE = 6;
    /** Battle phases: the player picks, the player acts, the monster acts, a blow is shown. */
    private static final int CHOOSE = 0, PLAYER_ACT = 1, FOE_ACT = 2, PLAYER_HIT = 3, FOE_HIT = 4;
    private static final String[] titleChoices = {"新游戏", "继续游戏", "设置", "帮助", "退出"};
    private static final String[] helpLines = {"方向键或2468: 行走", "5或确定: 对话 调查", "左右软键: 菜单 返回", "战斗: 选择指令",
            "怒气满时按出提示的数字", "#: 卸下装备"};

    /**
     * Shared by the title's continue and settings entries, the in-game menu, the shops and the
     * battle commands; its state is chosen by setState before each use.
     */
    public GameMenu menu;
    public int screen = TITLE;
    private int playTime;
    private int titleChoice;
    private boolean menuFromTitle;
    public boolean running = true;
    /**
     * The key of the last press, consumed once by the next tick; -128 means none.
     */
    private int pressed = -128;
    /**
     * The key still held down, so walking goes on while a direction is held; keyReleased sets it
     * back to -128.
     */
    private int held = -128;
    /**
     * One of CHOOSE to FOE_HIT; tickBattle advances it as each animation reports its progress.
     */
    private int phase;
    /**
     * True when PLAYER_ACT should end in a blow (set by act); false after an item is used, so the
     * turn passes straight to the monster.
     */
    private boolean strike;
    private Monster foe;
    /**
     * Ticks during which a surviving monster cannot start another battle; endBattle sets 45 (about
     * 3 s at 66 ms a tick).
     */
    private int cooldown;
    /**
     * Countdown before the stage change; the player cannot act meanwhile.
     */
    private int travelTicks;
    /**
     * The kind of exit taken, -2 or -3; it picks the next stage and is passed to enterStage as
     * via.
     */
    private int exitCell;
    private CursorPanel talker;
    /** A message over the map, such as a battle's rewards, and the ticks it stays. */
    private String notice;
    private int noticeTicks;
    /**
     * Quest the open dialog is about, -1 for small talk.
     */
    private int dialogQuest;

    public GameScreen() {
        setFullScreenMode(true);
        images = new Image[20];
        for (int i = 0; i < 10; i++) {
            images[i] = loadImage("/res/" + i + ".png");
        }
        bgImages = new Image[]{loadImage("/res/bg0.png"), loadImage("/res/bg1.png")};
        images[19] = bgImages[0];
        portraits = loadImage("/res/portraits.png");
        world = newPlayer();
        mapView = new GameMap();
        menu = new GameMenu(world);
        // Slots may be empty (null); savedSlots reports which ones can be loaded.
        saveData[0] = readRecord("save1");
        saveData[1] = readRecord("save2");
        byte[] settings = readRecord("settings");
        // With no settings record yet, sound and vibration both start on.
        GameMenu.soundOn = settings == null || settings[0] == 1;
        GameMenu.vibrateOn = settings == null || settings[1] == 1;
        // Cursor 0 is "on" and 1 "off" in both settings choices.
        menu.soundCursor[0] = (byte) (GameMenu.soundOn ? 0 : 1);
        menu.vibrateCursor[0] = (byte) (GameMenu.vibrateOn ? 0 : 1);
        playMusic("6.mid", -1);
    }

    /**
     * Returns null on any failure instead of throwing, so a missing image only leaves its slot
     * empty.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** A level 1 player with the forged spear's first id in the bag. */
    private static GameState newPlayer() {
        GameState player = new GameState();
        player.setDynamic(new int[]{0, 0, 0, 0, 0, 0, 3, 0});
        player.loadBaseStats(new int[]{-1, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 100, 5, 0, 0, 0, 0, -1, -1, -1, -1, -1, 5, 0, 0});
        player.generateStats(1);
        return player;
    }

    /**
     * Each pass handles one tick and then sleeps for what is left of 66 ms: a tick that took 20 ms
     * sleeps 46 ms, and one over budget still sleeps 1 ms so other threads get to run.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Clearing pressed here makes a single press act on one tick only; continuous movement
            // comes from held instead.
            int key = pressed;
            pressed = -128;
            tick(key);
            repaint();
            serviceRepaints();
            long rest = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Key codes of GameMenu: 1-4 arrows, 5 fire, 6 and 7 the soft keys; digits and '#' as they are. */
    private int toKey(int keyCode) {
        // The soft keys -6 and -7 become 6 and 7.
        if (keyCode == -6 || keyCode == -7) {
            return -keyCode;
        }
        // '#' (35) and the digits 48-57 stay as character codes, so digit 5 arrives as 53 and the
        // battle sequence keys as 49-56.
        if (keyCode == 35 || keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        default:
            return -128;
        }
    }

    /**
     * Both fields are set: pressed survives a release before the next tick, so even a very short
     * tap is seen once.
     */
    protected void keyPressed(int keyCode) {
        pressed = toKey(keyCode);
        held = pressed;
    }

    protected void keyReleased(int keyCode) {
        held = -128;
    }

    /**
     * Fire, the left soft key and digit 5 all confirm.
     */
    private static boolean isConfirm(int key) {
        return key == 5 || key == 6 || key == 53;
    }

    private void tick(int key) {
        switch (screen) {
        case TITLE:
            if (key == 1 || key == 2) {
                // Adding 4 modulo 5 steps up with wrap-around: from choice 0, up gives 4 and down
                // gives 1.
                titleChoice = (titleChoice + (key == 1 ? 4 : 1)) % 5;
            } else if (isConfirm(key)) {
                chooseTitle();
            }
            break;
        case HELP:
            if (key == 7 || isConfirm(key)) {
                screen = TITLE;
            }
            break;
        case MENU: {
            // With no key the menu is not called at all; result 1 or 3 closes it to the map and 2
            // leaves it.
            int result = key == -128 ? 0 : menu.handleKey(key);
            if (result == 1 || result == 3) {
                screen = WALK;
            } else if (result == 2) {
                // Opened from the title, leaving only goes back there; opened in game, toTitle
                // also resets the battle modes and the music.
                if (menuFromTitle) {
                    screen = TITLE;
                } else {
                    toTitle();
                }
            }
            break;
        }
        case SHOP:
            if (key != -128 && menu.handleKey(key) == 1) {
                screen = WALK;
            }
            break;
        case DIALOG:
            // Both keys close the dialog, but only a confirm key answers it; the right soft key
            // (7) just leaves.
            if (key == 7 || isConfirm(key)) {
                if (isConfirm(key)) {
                    answerDialog();
                }
                screen = WALK;
            }
            break;
        case WALK:
            tickWalk(key);
            break;
        case BATTLE:
            tickBattle(key);
            break;
        }
    }

    private void chooseTitle() {
        switch (titleChoice) {
        case 0:
            newGame();
            break;
        case 1:
        case 2:
            menuFromTitle = true;
            // Choices 1 and 2 open the menu's state 100 on the matching page; menuFromTitle makes
            // its back action return to the title.
            menu.setState(100, titleChoice);
            screen = MENU;
            break;
        case 3:
            screen = HELP;
            break;
        default:
            Midlet.app.exit();
        }
    }

    private void toTitle() {
        mode = 0;
        GameState.mode = 0;
        screen = TITLE;
        playMusic("6.mid", -1);
    }

    /**
     * The quest, item, flag and skill tables are static and would otherwise carry over from the
     * previous game, so each is replaced or reset here before a new game or a load.
     */
    private void resetWorld() {
        chapter = 1;
        GameData.itemCounts = new int[GameData.itemTable.length * 5];
        GameData.questStates = new byte[GameData.questStates.length];
        GameData.questKills = 0;
        GameData.bossKills = 0;
        GameData.flags = new boolean[GameData.flags.length];
        GameData.slotTable[0][1] = 0;
        GameData.bonusStats[1] = 0;
        menu.forgeSlots = new int[]{-1, -1, -1, -1, -1};
        short[][] skills = GameData.skillTable[0];
        // Only the even rows hold a skill's changing state (in use, level, uses left, uses per
        // level); the odd rows are fixed per-level gains and stay as they are.
        for (int i = 0; i < skills.length; i += 2) {
            skills[i][1] = 0;
            skills[i][6] = 1;
            skills[i][7] = 10;
            skills[i][8] = 10;
        }
        overlayChanges = new Hashtable();
        objectFlags = new Hashtable();
        // The new player must exist before menu.setView, or the menu would still show the old one.
        world = newPlayer();
        world.reset();
        menu.setView(world);
    }

    private void newGame() {
        resetWorld();
        playTime = 0;
        // The bag gets one of item 0 before equipItem, which equips from the bag.
        GameData.itemCounts[0] = 1;
        world.equipItem(0, true, 0);
        // Via 0 places the player on the stage's start cell, since the new player's x is 0.
        enterStage(0, 0);
    }

    /**
     * Loads a stage and places the player: at the stage's start cell, beside the exit it arrives
     * through (via -2 or -3, the kind of exit taken), or where it already stands.
     */
    void enterStage(int stage, int via) {
        currentMap = stage;
        // Arriving on a quest's goal stage completes every quest already taken (state 1 becomes
        // 2); kill quests have goal -1 and never match here.
        for (int id = 0; id < GameData.questGoals.length; id++) {
            if (GameData.questGoals[id] == stage && GameData.questStates[id] == 1) {
                GameData.finishQuest(id);
            }
        }
        // Stage 12 sets its three effect flags and gets a fresh GameMap before loading, so the map
        // is built with them set.
        if (stage == 12) {
            GameData.flags[3] = GameData.flags[4] = GameData.flags[5] = true;
            mapView = new GameMap();
        }
        mapView.loadStage(stage, false);
        int x = world.dynState[1];
        int y = world.dynState[2];
        // The scan runs in row order, so when several cells match, the last one found wins.
        for (int row = 0; row < GameMap.tilesHigh; row++) {
            for (int col = 0; col < GameMap.tilesWide; col++) {
                byte cell = GameMap.overlayMap[row][col];
                // A -1 cell marks the start; it is always cleared, but it only places the player
                // when arriving with via 0 and no position yet (x == 0), so a loaded position is
                // kept.
                if (cell == -1) {
                    GameMap.overlayMap[row][col] = 0;
                    if (via == 0 && x == 0) {
                        x = (col << 4) + 8;
                        y = (row << 4) + 8;
                    }
                } else if (via != 0 && cell == -5 - via) {
                    // An edge cell is moved one cell inward and the point centred in its 16-pixel
                    // cell: col 0, row 5 gives x = 24, y = 88.
                    x = ((col == 0 ? 1 : col == GameMap.tilesWide - 1 ? col - 1 : col) << 4) + 8;
                    y = ((row == 0 ? 1 : row == GameMap.tilesHigh - 1 ? row - 1 : row) << 4) + 8;
                }
            }
        }
        world.setPosition(x, y);
        world.setDestination(x, y);
        world.setState(0);
        // Marks the player's cell as occupied in the map for collision.
        GameMap.setTile(x, y, (byte) -1);
        if (stage == 5) {
            // The stage 5 puzzle starts over with no trap triggered.
            GameState.trapTriggered = new byte[GameState.trapPositions.length];
            GameState.findTraps();
        }
        mapView.markDirty();
        mode = 0;
        screen = WALK;
        startMusic();
    }

    private void tickWalk(int key) {
        playTime++;
        if (noticeTicks > 0) {
            noticeTicks--;
        }
        if (travelTicks > 0) {
            music.fadeOut();
            if (--travelTicks == 0) {
                // After the 8 ticks the exit kind picks the neighbour stage and is passed on as
                // via.
                enterStage(currentMap + (exitCell == -2 ? 1 : -1), exitCell);
            }
            return;
        }
        if (key == 6 || key == 7) {
            menuFromTitle = false;
            menu.setView(world);
            menu.setState(100, 0);
            screen = MENU;
            return;
        }
        // Talking and picking up need a player state of 1 or less; if nothing is in front, the key
        // falls through to movement.
        if ((key == 5 || key == 53) && world.dynState[5] <= 1 && interact()) {
            return;
        }
        int move = held != -128 ? held : key;
        int result = world.update(move);
        if (result == 100) {
            toTitle();
            return;
        }
        // The player update reports Integer.MAX_VALUE when the walk back from the stage 5 puzzle
        // ends.
        if (result == Integer.MAX_VALUE) {
            actionCounter = 0;
        }
        // Exits are tested 9 pixels ahead, closer than the 12 used by interact.
        if (move != -128 && world.dynState[5] <= 1) {
            int cell = overlayAt(cellAhead(9));
            if (cell == -2 || cell == -3) {
                exitCell = cell;
                travelTicks = 8;
                return;
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
        for (Enumeration e = entities.elements(); e.hasMoreElements();) {
            Combatant c = (Combatant) e.nextElement();
            // An update result of 2 means the monster engages; only the first such monster starts
            // a battle this tick.
            if (c.update(playTime) == 2) {
                if (cooldown == 0) {
                    startBattle((Monster) c);
                    return;
                }
                // During the cooldown the monster is put back to state 0 and its cell marked with
                // its id again.
                c.setState(0);
                GameMap.setTile(c.dynState[1], c.dynState[2], (byte) c.stats[0]);
            }
        }
    }

    /** The cell the given distance ahead of the player as {col, row}, null outside the map. */
    private static int[] cellAhead(int distance) {
        // Direction 0 is left, 1 right, 2 up and anything else down; at (40, 40) facing right a
        // distance of 9 gives x = 49, cell {3, 2}.
        int x = world.dynState[1];
        int y = world.dynState[2];
        switch (world.dynState[6]) {
        case 0:
            x -= distance;
            break;
        case 1:
            x += distance;
            break;
        case 2:
            y -= distance;
            break;
        default:
            y += distance;
        }
        if (x < 0 || y < 0 || x >= GameMap.pixelWidth || y >= GameMap.pixelHeight) {
            return null;
        }
        return new int[]{x >> 4, y >> 4};
    }

    /**
     * Cells outside the map read as 0, the value of an empty cell.
     */
    private static int overlayAt(int[] cell) {
        return cell == null ? 0 : GameMap.overlayMap[cell[1]][cell[0]];
    }

    /** Fire facing a townsperson talks, opens a shop or a chest; facing a map item picks it up. */
    private boolean interact() {
        int[] ahead = cellAhead(12);
        int cell = overlayAt(ahead);
        // Positive overlay values 1-9 are map items; the pickup is recorded through accessVar so
        // the item stays gone when the stage is loaded again.
        if (cell > 0 && cell <= GameData.pickups.length) {
            world.addItem(GameData.pickups[cell - 1], 0, 1);
            GameMap.setOverlay(ahead[0], ahead[1], (byte) 0);
            accessVar(0, currentMap, ahead[0], ahead[1], (byte) 0);
            return true;
        }
        // Negative overlay values are object ids, which also key the entities table.
        Object object = entities.get(String.valueOf(cell));
        if (!(object instanceof CursorPanel)) {
            return false;
        }
        CursorPanel panel = (CursorPanel) object;
        if (panel.dynState[0] == 33) {
            // A closed chest (direction 0) opens, is remembered as opened through flagOp op 3 and
            // pays 50 per stage number plus one: 250 on stage 4; an opened chest still consumes
            // the key.
            if (panel.dynState[6] == 0) {
                panel.setDirection(1);
                flagOp(3, currentMap, panel.stats[0]);
                world.addMoney(50 * (currentMap + 1));
            }
            return true;
        }
        if (panel.dynState[0] == 8) {
            // A shopkeeper's preset names its shop type.
            menu.setView(world);
            menu.setState(101, panel.stats[3]);
            screen = SHOP;
            return true;
        }
        talker = panel;
        dialogQuest = -1;
        // The first quest that the player's level opens and that is not yet handed in becomes the
        // subject; with none the dialog is small talk.
        for (int i = 0; panel.questIds != null && i < panel.questIds.size(); i++) {
            int id = Integer.parseInt((String) panel.questIds.elementAt(i));
            if (GameData.isQuestOpen(id, world.stats[2]) && !GameData.isQuestFinished(id)) {
                dialogQuest = id;
                break;
            }
        }
        screen = DIALOG;
        return true;
    }

    /** Confirm in a dialog takes the quest or hands it in. */
    private void answerDialog() {
        int id = dialogQuest;
        if (id < 0) {
            return;
        }
        // State 0 becomes taken; state 2 is handed in for its rewards; state 1 (still under way)
        // changes nothing.
        if (!GameData.isQuestAccepted(id)) {
            GameData.questStates[id] = 1;
            world.history.addElement(String.valueOf(id));
        } else if (GameData.isQuestCompletable(id)) {
            GameData.questStates[id] = 3;
            world.addMoney(GameData.questRewards[id][0]);
            world.addPrestige(GameData.questRewards[id][1]);
            if (GameData.questRewards[id][2] >= 0) {
                world.addItem(GameData.questRewards[id][2], 0, 1);
            }
            if (id == 3) {
                // Quest 3 takes back three of base item 56.
                GameState.removeItem(56, 0, 3);
            }
            // The main quests (8-13, 16, 18) move the chapter on: one chapter for every three handed in.
            int mainDone = 0;
            for (int main = 8; main <= 18; main++) {
                if ((main <= 13 || main == 16 || main == 18) && GameData.isQuestFinished(main)) {
                    mainDone++;
                }
            }
            // Seven main quests handed in give chapter 1 + 7 / 3 = 3.
            chapter = 1 + mainDone / 3;
            // Once set, flags 7 and 8 stay set whichever quest is handed in later.
            GameData.flags[7] |= id == 13;
            GameData.flags[8] |= id == 16;
        }
    }

    private void startBattle(Monster monster) {
        foe = monster;
        // The row whose set matches the monster's type is used, row 0 when none does.
        short[] row = GameData.monsterStats[0];
        for (int i = 0; i < GameData.monsterStats.length; i++) {
            if (GameData.monsterStats[i][0] == monster.dynState[0]) {
                row = GameData.monsterStats[i];
            }
        }
        monster.applyLevel(row[1]);
        monster.stats[11] = row[2];
        monster.stats[12] = row[3];
        monster.stats[17] = row[4];
        monster.stats[14] = row[5];
        monster.drops = new short[]{row[6], row[7]};
        // A monster waiting with stats[1] -2 (set 54, which holds stage 9's second background) drops it
        // once engaged.
        if (monster.stats[1] == -2) {
            monster.stats[1] = 0;
        }
        // Re-marks the monster's cell with its id before both sides enter state 5.
        GameMap.setTile(monster.dynState[1], monster.dynState[2], (byte) monster.stats[0]);
        monster.setState(5);
        world.setState(5);
        menu.setView(world);
        menu.setState(102, 0);
        screen = BATTLE;
        startTurn();
    }

    private void startTurn() {
        // A player who defended last turn (state 7) comes back to state 5.
        if (world.dynState[5] == 7) {
            world.setState(5);
        }
        mode = 1;
        GameState.mode = 1;
        // When stats[16] reaches 30 and no sequence is running, a key sequence starts for the
        // player to match with digits.
        if (world.stats[16] >= 30 && !GameState.active) {
            GameState.initSequence();
        }
        menu.enterTraining(world);
        phase = CHOOSE;
    }

    /**
     * Both fighters are ticked and updated with no key every tick, so animations run whatever the
     * phase; a 100 from either ends the battle, and while either is dead the phases wait.
     */
    private void tickBattle(int key) {
        playTime++;
        world.tickAction();
        foe.tickAction();
        int playerResult = world.update(-128);
        int foeResult = foe.update(-128);
        if (foeResult == 100) {
            winBattle();
            return;
        }
        if (playerResult == 100) {
            endBattle();
            toTitle();
            return;
        }
        if (foe.isDead() || world.isDead()) {
            return;
        }
        switch (phase) {
        case CHOOSE: {
            // Digits '1'-'8' feed the key sequence; matching it all fires skill 6 in the cast
            // pose.
            if (GameState.sequence != null && key >= 49 && key <= 56) {
                GameState.matchSequence(key);
                if (GameState.complete) {
                    act(6, 9);
                }
                return;
            }
            // Menu codes: 1000 attack, 2000 defend, 3001-3999 a skill, 4000 flee (half the time;
            // otherwise the monster acts), 5000 and up the item code - 5000.
            int code = key == -128 ? 0 : menu.handleKey(key);
            if (code == 1000) {
                act(0, 4);
            } else if (code == 2000) {
                world.setState(7);
                foeTurn();
            } else if (code > 3000 && code < 4000) {
                act(code - 3000, 9);
            } else if (code == 4000) {
                if (GameData.chance(50)) {
                    endBattle();
                } else {
                    foeTurn();
                }
            } else if (code >= 5000) {
                mode = 2;
                world.chosenItem = code - 5000;
                world.endTurn();
                strike = false;
                phase = PLAYER_ACT;
            }
            break;
        }
        case PLAYER_ACT:
            // A result of 1 marks the point of the player's action where the effect lands.
            if (playerResult == 1) {
                if (strike) {
                    world.attack(foe, false, true);
                    // A skill starts its own effect; a plain blow at times the effect of its element.
                    int effect = GameData.skillTable[0][(world.skill << 1) + 1][0];
                    if (effect >= 0 || GameData.chance(25)) {
                        foe.startAction(world, effect >= 0 ? effect : world.getColorIndex());
                    }
                    // Skill 6 spends the player's state through reset.
                    if (world.skill == 6) {
                        world.reset();
                    }
                    phase = FOE_HIT;
                } else {
                    foeTurn();
                }
            }
            break;
        case FOE_HIT:
            // The monster's turn waits until its hit animation has returned it to state 5.
            if (foe.dynState[5] == 5) {
                foeTurn();
            }
            break;
        case FOE_ACT:
            if (foeResult == 1) {
                // Only a plain attack is applied here; the healing skill 1 takes effect through
                // its own animation.
                if (foe.skill == 0) {
                    foe.attack(world, true, true);
                    if (foe.getColorIndex() > 0 && GameData.chance(25)) {
                        world.startAction(foe, foe.getColorIndex());
                    }
                }
                phase = PLAYER_HIT;
            }
            break;
        default:
            // A new turn starts once the player is back in state 5 or still defending in 7.
            if (world.dynState[5] == 5 || world.dynState[5] == 7) {
                startTurn();
            }
        }
    }

    /** The player's skill n in the given pose: 4 attacks, 9 casts a skill. */
    private void act(int skill, int pose) {
        mode = 2;
        world.skill = skill;
        world.setState(pose);
        strike = true;
        phase = PLAYER_ACT;
    }

    private void foeTurn() {
        // A stunned monster loses its turn; set 51 heals itself when below half.
        if (foe.action == 4) {
            phase = PLAYER_HIT;
            return;
        }
        mode = 2;
        foe.skill = foe.dynState[0] == 51 && foe.stats[5] < foe.stats[7] / 2 ? 1 : 0;
        foe.setState(foe.skill == 1 ? 14 : 9);
        phase = FOE_ACT;
    }

    /** Pays what recordProgress gathered and shows it. */
    private void winBattle() {
        Vector rewards = world.rewards;
        int experience = 0;
        int money = 0;
        int items = 0;
        if (rewards != null) {
            // The rewards vector holds experience and money as strings, then a Hashtable of item
            // id to count, both strings.
            experience = Integer.parseInt((String) rewards.elementAt(0));
            money = Integer.parseInt((String) rewards.elementAt(1));
            world.stats[11] += experience;
            world.addMoney(money);
            Hashtable drops = (Hashtable) rewards.elementAt(2);
            for (Enumeration e = drops.keys(); e.hasMoreElements();) {
                String id = (String) e.nextElement();
                GameState.addItemCount(Integer.parseInt(id), Integer.parseInt((String) drops.get(id)));
                items += Integer.parseInt((String) drops.get(id));
            }
            world.rewards = null;
        }
        // Types 38 and up are flagged gone for good on this stage.
        if (foe.dynState[0] >= 38) {
            flagOp(2, currentMap, foe.stats[0]);
        }
        entities.remove(String.valueOf(foe.stats[0]));
        GameMap.setTile(foe.dynState[1], foe.dynState[2], (byte) 0);
        // The effects end (and restore their stats) before the level-up, which they would overwrite.
        endBattle();
        int level = world.stats[2];
        // Levels are raised one at a time until levelUp reports -1, so a large experience gain can
        // give several levels.
        while (world.levelUp() != -1) {
        }
        notice = "经验+" + experience + " 金钱+" + money + (items > 0 ? " 物品+" + items : "") + (world.stats[2] > level ? " 升级" : "");
        // 30 ticks keep the notice for about 2 s.
        noticeTicks = 30;
    }

    /** Back to the map; a monster still alive rests a while before it can start another battle. */
    private void endBattle() {
        mode = 0;
        GameState.mode = 0;
        world.endAction();
        foe.endAction();
        world.setState(0);
        if (!foe.isDead()) {
            foe.setState(0);
            cooldown = 45;
        }
        foe = null;
        screen = WALK;
    }

    protected void paint(Graphics g) {
        // The clip is reset to the whole screen before the background is cleared.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(smallFont);
        switch (screen) {
        case TITLE:
            GameMenu.drawScene(g, 6, 0);
            for (int i = 0; i < titleChoices.length; i++) {
                // The current choice is drawn in a highlight colour, the others in white.
                GameData.drawOutlinedString(g, titleChoices[i], 88, 112 + i * 18, 17, 0, i == titleChoice ? 16697626 : 16777215);
            }
            break;
        case HELP:
            GameMenu.paintFrame(g);
            g.setColor(16777215);
            for (int i = 0; i < helpLines.length; i++) {
                g.drawString(helpLines[i], 24, 32 + i * 20, 20);
            }
            break;
        case MENU:
        case SHOP:
            menu.paint(g);
            break;
        default:
            // Stage 9's background sheet can change under the drawn tiles (Monster.draw).
            if (currentMap == 9) {
                mapView.markDirty();
            }
            mapView.paint(g, world.dynState[1], world.dynState[2], false);
            if (screen == BATTLE) {
                menu.paint(g);
            } else if (screen == DIALOG) {
                paintDialog(g);
            } else if (noticeTicks > 0) {
                GameMenu.drawDialog(g, 2, 0);
                g.setColor(16777215);
                g.drawString(notice, 88, 96, 17);
            }
        }
    }

    private void paintDialog(Graphics g) {
        // The speaker's type picks the portrait.
        GameMenu.drawDialog(g, 1, talker.dynState[0]);
        String first = "你好！";
        String second = "";
        int id = dialogQuest;
        if (id >= 0) {
            first = GameData.taskName(id);
            if (!GameData.isQuestAccepted(id)) {
                second = GameData.taskDescription(id);
            } else if (GameData.isQuestCompletable(id)) {
                second = "完成！金钱+" + GameData.questRewards[id][0];
            } else {
                second = "还没有完成";
            }
        }
        g.setColor(16777215);
        g.drawString(first, 46, 168, 20);
        g.drawString(second, 46, 186, 20);
    }

    // ---- Music and settings ----

    public static void playMusic(String name, int loops) {
        // Nothing plays while sound is off; starting a track clears musicMuted.
        if (GameMenu.soundOn) {
            music.play(name);
            music.loop(loops);
            musicMuted = false;
        }
    }

    /** The current stage's track, unless the player stopped the music. */
    public static void startMusic() {
        if (!musicMuted) {
            // Stages share six tracks: stage 13 plays "1.mid"; "6.mid", the title track, is never
            // picked here.
            playMusic(currentMap % 6 + ".mid", -1);
        }
    }

    public static void stopMusic() {
        musicMuted = true;
        MusicPlayer.stop();
    }

    public static void saveSettings() {
        // Two bytes, 1 for on, read back in the constructor.
        writeRecord("settings", new byte[]{(byte) (GameMenu.soundOn ? 1 : 0), (byte) (GameMenu.vibrateOn ? 1 : 0)});
    }

    // ---- World changes ----

    /** Op 1 reads the stored overlay cell (-1 for none); any other op stores value. */
    public static byte accessVar(int op, int stage, int col, int row, byte value) {
        // A key per stage and cell keeps changes to different stages apart.
        String key = stage + "," + col + "," + row;
        if (op == 1) {
            Byte stored = (Byte) overlayChanges.get(key);
            return stored == null ? -1 : stored.byteValue();
        }
        overlayChanges.put(key, new Byte(value));
        return value;
    }

    /** Op 1 reads an object's flag (0 none); op 2 marks it gone for good (1), op 3 opened (2). */
    public static int flagOp(int op, int stage, int id) {
        // Op 2 stores 1 and op 3 stores 2: flagOp(2, 4, -6) marks object -6 of stage 4 as gone.
        String key = stage + "," + id;
        if (op == 1) {
            Integer stored = (Integer) objectFlags.get(key);
            return stored == null ? 0 : stored.intValue();
        }
        objectFlags.put(key, new Integer(op - 1));
        return op - 1;
    }

    // ---- Saves ----

    public static boolean[] savedSlots() {
        return new boolean[]{saveData[0] != null, saveData[1] != null};
    }

    /**
     * Record: int play time, byte map, short x, short y, byte direction, byte chapter, byte quest
     * kills, byte boss kills, short flags, int level, byte player state; then the stats, items,
     * quests, skills, the forged spear's bonuses, the quest history, the world changes and the forge's
     * slots; on stage 5 then the puzzle: the slide's direction, the step's target and the tile rows.
     */
    public void save(int slot) {
        // Slot is 1 or 2; on any exception nothing is written and the old record stays.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(playTime);
            out.writeByte(currentMap);
            out.writeShort(world.dynState[1]);
            out.writeShort(world.dynState[2]);
            out.writeByte(world.dynState[6]);
            out.writeByte(chapter);
            out.writeByte(GameData.questKills);
            out.writeByte(GameData.bossKills);
            int bits = 0;
            for (int i = 0; i < GameData.flags.length; i++) {
                // Flag i goes to bit i; the 9 flags fit the short.
                bits |= GameData.flags[i] ? 1 << i : 0;
            }
            out.writeShort(bits);
            // The level is written here but load skips it, taking the level from the stats
            // instead.
            out.writeInt(world.stats[2]);
            out.writeByte(world.dynState[5]);
            for (int i = 0; i < world.stats.length; i++) {
                out.writeInt(world.stats[i]);
            }
            for (int i = 0; i < GameData.itemCounts.length; i++) {
                out.writeShort(GameData.itemCounts[i]);
            }
            out.write(GameData.questStates);
            short[][] skills = GameData.skillTable[0];
            for (int i = 0; i < skills.length; i += 2) {
                out.writeShort(skills[i][6]);
                out.writeShort(skills[i][7]);
                out.writeShort(skills[i][8]);
            }
            out.writeShort(GameData.slotTable[0][1]);
            out.writeShort(GameData.bonusStats[1]);
            out.writeByte(world.history.size());
            for (int i = 0; i < world.history.size(); i++) {
                out.writeByte(Integer.parseInt((String) world.history.elementAt(i)));
            }
            writeTable(out, overlayChanges);
            writeTable(out, objectFlags);
            for (int i = 0; i < menu.forgeSlots.length; i++) {
                out.writeShort(menu.forgeSlots[i]);
            }
            // The puzzle block is written only on stage 5, and load reads it under the same test.
            if (currentMap == 5) {
                out.writeByte(world.lastDirection);
                out.writeShort(world.targetX);
                out.writeShort(world.targetY);
                out.writeByte(world.targetDirection);
                for (int row = 0; row < GameMap.tilesHigh; row++) {
                    out.write(GameMap.tileMap[row]);
                }
            }
            saveData[slot - 1] = bytes.toByteArray();
            writeRecord("save" + slot, saveData[slot - 1]);
        } catch (Exception e) {
        }
    }

    public void load(int slot) {
        try {
            // Starting from empty tables means the record only needs the changes made since a new
            // game.
            resetWorld();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData[slot - 1]));
            playTime = in.readInt();
            int stage = in.readByte();
            // The position is set before enterStage, whose via 0 path then keeps it as long as x
            // is not 0.
            world.setPosition(in.readShort(), in.readShort());
            world.setDirection(in.readByte());
            chapter = in.readByte();
            GameData.questKills = in.readByte();
            GameData.bossKills = in.readByte();
            int bits = in.readShort();
            for (int i = 0; i < GameData.flags.length; i++) {
                GameData.flags[i] = (bits >> i & 1) != 0;
            }
            // The level written by save, not needed here.
            in.readInt();
            int state = in.readByte();
            int[] stats = new int[world.stats.length];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = in.readInt();
            }
            world.loadBaseStats(stats);
            for (int i = 0; i < GameData.itemCounts.length; i++) {
                GameData.itemCounts[i] = in.readShort();
            }
            in.readFully(GameData.questStates);
            short[][] skills = GameData.skillTable[0];
            for (int i = 0; i < skills.length; i += 2) {
                skills[i][6] = in.readShort();
                skills[i][7] = in.readShort();
                skills[i][8] = in.readShort();
            }
            GameData.slotTable[0][1] = in.readShort();
            GameData.bonusStats[1] = in.readShort();
            for (int i = in.readByte(); i > 0; i--) {
                world.history.addElement(String.valueOf(in.readByte()));
            }
            readTable(in, overlayChanges, true);
            readTable(in, objectFlags, false);
            // enterStage reads nothing from the stream, so the remaining fields are still read in
            // the order save wrote them; the saved state is applied after it because enterStage
            // sets state 0.
            enterStage(stage, 0);
            world.setState(state);
            for (int i = 0; i < menu.forgeSlots.length; i++) {
                menu.forgeSlots[i] = in.readShort();
            }
            if (stage == 5) {
                world.lastDirection = in.readByte();
                world.targetX = in.readShort();
                world.targetY = in.readShort();
                world.targetDirection = in.readByte();
                // The saved tile rows replace the freshly loaded stage 5 tiles, so the traps are
                // found again afterwards.
                for (int row = 0; row < GameMap.tilesHigh; row++) {
                    in.readFully(GameMap.tileMap[row]);
                }
                GameState.findTraps();
                mapView.markDirty();
            }
        } catch (Exception e) {
        }
    }

    private static void writeTable(DataOutputStream out, Hashtable table) throws Exception {
        out.writeShort(table.size());
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object value = table.get(key);
            out.writeUTF(key);
            // Each value goes out as one byte; the object flags are 1 or 2.
            out.writeByte(value instanceof Byte ? ((Byte) value).byteValue() : ((Integer) value).intValue());
        }
    }

    private static void readTable(DataInputStream in, Hashtable table, boolean bytes) throws Exception {
        for (int i = in.readShort(); i > 0; i--) {
            String key = in.readUTF();
            byte value = in.readByte();
            // Overlay changes come back as Byte and object flags as Integer, the types that
            // accessVar and flagOp cast to.
            table.put(key, bytes ? (Object) new Byte(value) : new Integer(value));
        }
    }

    private static byte[] readRecord(String name) {
        try {
            // Opening with create true makes an empty store on first use; only record 1 is used.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1; later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
