/*
 * Checks the game rules behind the plays, mostly by calling game methods on a new game held paused
 * in the menu instead of pressing keys. The monsters for these checks come from monster(set) at
 * level 5 with fixed rewards and no drops, and this code does not add them to the map. A few
 * methods still drive the game with keys where a rule only shows during play, such as losing,
 * sliding and handing in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

/** The rules the plays rest on; runs inside the MIDlet's class loader, with the world paused in the menu. */
public class Rules {

    static GameState player() {
        return GameScreen.world;
    }

    /** A new game, paused in the menu so the loop leaves the world alone. */
    static void pausedGame() {
        Play.newGameFromTitle();
        Play.pause();
    }

    /**
     * Builds a monster of the given set outside any map: dynamic slot 0 holds the set, and
     * applyLevel(5) fills the 19 stats. The stats[11] of 10 shows in killQuests as 10 experience a
     * kill, and with no drops of its own, any drop in the rewards comes from a quest.
     */
    static Monster monster(int set) {
        Monster monster = new Monster();
        monster.setDynamic(new int[]{set, 0, 0, 0, 0, 5, 0, 0});
        monster.setStats(new int[19]);
        monster.applyLevel(5);
        monster.stats[11] = 10;
        monster.stats[12] = 5;
        monster.stats[17] = 100;
        monster.drops = new short[0];
        return monster;
    }

    public static void losing() {
        Play.newGameFromTitle();
        Play.meetMonster();
        // With one health point left, the monster's reply to the chosen command loses the game,
        // which is back on the title within 100 ticks.
        player().stats[5] = 1;
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Play.waitScreen(GameScreen.TITLE, 100);
        assertEquals(0, GameScreen.mode);
    }

    public static void puzzleRules() {
        Play.newGameFromTitle();
        Play.pause();
        Midlet.store.enterStage(5, 0);
        Play.place(18, 14, 1);
        Emulator.hold(Emulator.RIGHT, 8);
        Play.waitPlayer(15, 20, 14, 20);
        // UP from (20, 14) has nothing to push, so after three ticks the player is still there in
        // state 15.
        Emulator.key(Emulator.UP);
        Emulator.ticks(3);
        assertEquals("no trap or block up there: no slide", 15, player().dynState[5]);
        assertEquals(20, Play.col());
        assertEquals(14, Play.row());
        // With a block written into [14][21], RIGHT brings the player to column 21, and the next
        // RIGHT slides on to column 24; column 21 goes back to tile 43 and column 24 holds the
        // block.
        GameMap.tileMap[14][21] = 53;
        Emulator.key(Emulator.RIGHT);
        Play.waitPlayer(15, 21, 14, 20);
        Emulator.key(Emulator.RIGHT);
        Play.waitPlayer(15, 24, 14, 80);
        assertEquals("the cell left behind is ice again", 43, GameMap.tileMap[14][21]);
        assertEquals(53, GameMap.tileMap[14][24]);
        // The key path saves to slot 1 through the menu, and load(1) brings back the player at
        // column 24 with the block in place.
        Play.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
                Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        Midlet.store.load(1);
        Play.waitPlayer(15, 24, 14, 5);
        assertEquals("the block stays where the slide stopped", 53, GameMap.tileMap[14][24]);
        // RIGHT starts another slide, and pausing after 20 ticks catches it in state 16; a save
        // and load of that moment lets the slide finish at column 31.
        Emulator.key(Emulator.RIGHT);
        Emulator.ticks(20);
        Play.pause();
        assertEquals("saved mid-slide", 16, player().dynState[5]);
        Midlet.store.save(1);
        Midlet.store.load(1);
        Play.waitPlayer(15, 31, 14, 150);
    }

    public static void defence() {
        pausedGame();
        GameState p = player();
        Monster m = monster(36);
        int blocked = 0;
        int broken = 0;
        // Each round restores the defending state (7), full health and battle mode 1, then lets
        // the set-36 monster strike, for up to 300 rounds until both outcomes have shown.
        for (int i = 0; i < 300 && (blocked == 0 || broken == 0); i++) {
            p.setState(7);
            p.stats[5] = p.stats[7];
            GameState.mode = 1;
            m.attack(p, true, true);
            // Mode -1 means the defence broke and the player took the blow in state 6; otherwise
            // health drops by a tenth of the monster's attack, rounded down, so an attack of 57
            // costs 5, and the state is 14.
            if (GameState.mode == -1) {
                broken++;
                assertEquals("a broken defence takes the blow", 6, p.dynState[5]);
            } else {
                blocked++;
                assertEquals("a held defence takes a tenth", p.stats[7] - m.stats[9] / 10, p.stats[5]);
                assertEquals(14, p.dynState[5]);
            }
        }
        assertTrue("the level gap gives both", blocked > 0 && broken > 0);
    }

    public static void killQuests() {
        pausedGame();
        GameState p = player();
        // Twenty set-34 kills with no quest taken leave questKills at 0, while experience adds up
        // to 20 * 10 = 200 in rewards element 0.
        for (int i = 0; i < 20; i++) {
            p.recordProgress(monster(34), false);
        }
        assertEquals("no quest taken, nothing counts", 0, GameData.questKills);
        assertEquals("experience adds up", "200", p.rewards.elementAt(0));
        GameData.questStates[3] = 1;
        GameData.questStates[8] = 1;
        GameData.questStates[9] = 1;
        // With quests 3, 8 and 9 taken, set-35 kills go on, up to 300 of them, until questKills
        // reaches 3.
        for (int i = 0; i < 300 && GameData.questKills < 3; i++) {
            p.recordProgress(monster(35), false);
        }
        assertTrue(GameData.isQuestCompletable(3));
        // Rewards element 2 maps item ids to counts, both as strings, and three of item 280 came
        // with those kills.
        Hashtable drops = (Hashtable) p.rewards.elementAt(2);
        assertEquals("three quest drops", "3", drops.get("280"));
        // Nine set-36 kills leave quest 8 short, and one set-37 kill makes ten.
        for (int i = 0; i < 9; i++) {
            p.recordProgress(monster(36), false);
        }
        assertFalse(GameData.isQuestCompletable(8));
        p.recordProgress(monster(37), false);
        assertTrue("ten of sets 36 and 37", GameData.isQuestCompletable(8));
        // One set-38 kill completes quest 9 and brings one each of items 325 and 330.
        p.recordProgress(monster(38), false);
        assertTrue(GameData.isQuestCompletable(9));
        assertEquals("1", drops.get("325"));
        assertEquals("1", drops.get("330"));
    }

    public static void questRules() {
        Play.newGameFromTitle();
        // Quests 0, 1, 10 and 11 are marked finished (3), quest 8 is taken (1) and the player is
        // level 3, so quest 8 is the one the giver deals with.
        GameData.questStates[0] = 3;
        GameData.questStates[1] = 3;
        GameData.questStates[10] = 3;
        GameData.questStates[11] = 3;
        GameData.questStates[8] = 1;
        player().stats[2] = 3;
        player().history.addElement("8");
        Play.faceGiver();
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertFalse("a kill quest is not handed in before its kills", GameData.isQuestFinished(8));
        // finishQuest meets quest 8's goal directly, and the same two FIREs then hand it in,
        // moving the chapter to 2 and paying item 245 and 20 reputation.
        GameData.finishQuest(8);
        Play.press(Emulator.FIRE, Emulator.FIRE);
        assertTrue(GameData.isQuestFinished(8));
        assertEquals("the third main quest moves the chapter on", 2, GameScreen.chapter);
        assertEquals("its reward item", 1, GameData.itemCounts[245]);
        assertEquals("its reputation", 20, player().stats[25]);
    }

    public static void statusEffects() {
        pausedGame();
        GameState p = player();
        // The player's stats[14] of 90 is what the metal effect lends as effectBonus below.
        p.stats[14] = 90;
        Monster m = monster(35);
        int agility = m.stats[4];
        int hp = m.stats[5];
        // Effect 1 is poison: 13 ticks take 12 health.
        m.startAction(p, 1);
        for (int i = 0; i < 13; i++) {
            m.tickAction();
        }
        assertEquals("poison bites on the 13th tick", hp - 12, m.stats[5]);
        // Ice (2) takes 12 agility but keeps it at 1 or more; stun (4), replacing it, first gives
        // the agility back and then sets it to 0.
        m.startAction(p, 2);
        assertEquals("ice lowers agility, never below 1", agility - 12 < 0 ? 1 : agility - 12, m.stats[4]);
        m.startAction(p, 4);
        assertEquals("a new effect first restores the old", 0, m.stats[4]);
        // actionLength + 1 ticks run the stun out, restoring agility and leaving no action (-1).
        for (int i = 0; i <= m.actionLength; i++) {
            m.tickAction();
        }
        assertEquals("stun ends", agility, m.stats[4]);
        assertEquals(-1, m.action);
        int attack = m.stats[9];
        int defence = m.stats[10];
        // Lowering (3) takes 1 from attack and 1 from defence, and endAction gives both back.
        m.startAction(p, 3);
        assertEquals("lowering", attack - 1, m.stats[9]);
        assertEquals(defence - 1, m.stats[10]);
        m.endAction();
        assertEquals(attack, m.stats[9]);
        assertEquals(defence, m.stats[10]);
        // Metal (0) turns on the player's bonus; a second monster cannot start it while one is
        // active, and resetAction turns it off.
        m.startAction(p, 0);
        assertTrue("metal lends the player an attack bonus", GameState.enabled);
        assertEquals(90, GameState.effectBonus);
        Monster second = monster(35);
        second.startAction(p, 0);
        assertEquals("not twice", -1, second.action);
        m.resetAction();
        assertFalse(GameState.enabled);
        // Effect 15 on a monster with 5 health kills it within 26 ticks, and the kill's rewards
        // are paid into the player's rewards once.
        m.stats[5] = 5;
        m.startAction(p, 15);
        for (int i = 0; i < 26; i++) {
            m.tickAction();
        }
        assertTrue(m.isDead());
        assertTrue("poison pays once", m.rewarded);
        assertNotNull(p.rewards);
        // In chapter 3, an attack on a set-39 monster at 3/5 of its maximum health, for example 60
        // of 100, brings it to 0; in chapter 1 the same attack leaves it alive.
        GameScreen.chapter = 3;
        Monster chief = monster(39);
        chief.stats[5] = chief.stats[7] * 3 / 5;
        p.skill = 0;
        p.attack(chief, false, true);
        assertEquals("chapter 3 ends set 39 below 3/5", 0, chief.stats[5]);
        GameScreen.chapter = 1;
        Monster other = monster(39);
        other.stats[5] = other.stats[7] * 3 / 5;
        p.attack(other, false, true);
        assertTrue(other.stats[5] > 0);
    }

    public static void elementsAndEquipment() {
        pausedGame();
        // colourRelation(a, b) is one-way: metal (0) against wood (1) gives 0 and the reverse
        // gives 1, metal against water (2) gives 3 and the reverse 2, and element 5 gives 2.
        assertEquals("metal overcomes wood", 0, GameData.colourRelation(0, 1));
        assertEquals(1, GameData.colourRelation(1, 0));
        assertEquals("metal feeds water", 3, GameData.colourRelation(0, 2));
        assertEquals(2, GameData.colourRelation(2, 0));
        assertEquals(2, GameData.colourRelation(0, 5));
        GameState p = player();
        assertEquals("the spear gives its element", 0, p.getColorIndex());
        // With the spear's metal, power is 10; water armour 52 raises it to 14 and adds 4 defence,
        // fire armour 53 takes its place and lowers power to 6, and colourAndPower(51) still
        // reports 10.
        assertEquals(10, p.getPower());
        int defence = p.stats[10];
        p.equipItem(52, true, 0);
        assertEquals("water armour feeds the metal spear", 14, p.getPower());
        assertEquals(defence + 4, p.stats[10]);
        p.equipItem(53, true, 0);
        assertEquals("fire armour weakens it", 6, p.getPower());
        assertEquals(10, p.colourAndPower(51)[1]);
        p.equipItem(53, false, 0);
        assertEquals(defence, p.stats[10]);
        int attack = p.stats[9];
        // Wearing item 0 with a bonus of 10 adds 10 attack, and taking it off leaves no weapon
        // (-1), element 5 and power 0.
        p.equipItem(0, true, 10);
        assertEquals("the forged spear's bonus", attack + 10, p.stats[9]);
        p.equipItem(0, false, 0);
        assertEquals(-1, p.stats[18]);
        assertEquals(5, p.getColorIndex());
        assertEquals(0, p.getPower());
        // An item without an element, and the empty id -1, both give element 5.
        assertEquals(5, GameData.itemColour(230));
        assertEquals(5, GameData.itemColour(-1));
        assertEquals("(水)", GameData.itemSuffix(262));
    }

    public static void itemsAndLevels() {
        pausedGame();
        GameState p = player();
        // The id -1 is not of type 0.
        assertTrue(GameData.isType((byte) 5, 230));
        assertTrue(GameData.isType((byte) 6, 280));
        assertFalse(GameData.isType((byte) 0, 50));
        assertFalse(GameData.isType((byte) 0, -1));
        // Adding two of id 232 raises the count stored at 230, and the removeItem call brings it
        // back to 0.
        GameState.addItemCount(232, 2);
        assertEquals("medicine shares the base count", 2, GameData.itemCounts[230]);
        GameState.removeItem(46, 0, 5);
        assertEquals(0, GameData.itemCounts[230]);
        GameData.itemCounts[235] = 1;
        // From 100 health, item 235 heals up to the maximum of 119 and no further.
        p.stats[5] = 100;
        p.useItem(235);
        assertEquals("healing stops at the maximum", 119, p.stats[5]);
        GameData.itemCounts[250] = 1;
        // Item 250 starts a countdown whose bonus is three times the attack.
        p.useItem(250);
        assertTrue(GameState.countdownActive);
        assertEquals(p.stats[9] * 3, GameState.bonusValue);
        // Level 2 needs 48 experience: 47 returns -1, while 48 returns the new level and leaves 0.
        p.stats[11] = 47;
        assertEquals(-1, p.levelUp());
        p.stats[11] = 48;
        assertEquals("an exact amount is enough", 2, p.levelUp());
        assertEquals(0, p.stats[11]);
        assertEquals(2, p.stats[2]);
        GameState.initSequence();
        byte[] keys = GameState.sequence;
        // The wrong key is chosen to differ from the first key, 2 when that is 1, so matched[0]
        // stays false; the five right keys then complete the sequence.
        GameState.matchSequence(keys[0] == '1' ? '2' : '1');
        assertFalse("a wrong key matches nothing", GameState.matched[0]);
        for (int i = 0; i < 5; i++) {
            GameState.matchSequence(keys[i]);
        }
        assertTrue(GameState.complete);
        // reset empties a full bar and clears the completed sequence.
        p.stats[16] = 30;
        p.reset();
        assertEquals(0, p.stats[16]);
        assertFalse(GameState.complete);
    }
}
