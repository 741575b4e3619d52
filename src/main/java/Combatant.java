/*
 * Runs combat and movement for the player and monsters. Each instance keeps its figures in two int
 * arrays, dynState and stats, and a subclass advances them from update() each tick. attack() adds
 * up bonuses, rolls variance and criticals, and passes the result to takeDamage(). takeDamage()
 * queues a floating popup and moves the target to state 8 when its hit points run out. A timed
 * effect starts with startAction(), advances in tickAction() and is undone by endAction(), which
 * restores stats saved in actionLog. Movement writes stats[0] into GameMap tiles, clearing the old
 * tile before writing the new one.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for all combatants (player and monsters).
 * This abstract class provides common fields and interface.
 */
public abstract class Combatant implements UiFonts {
    /**
     * Per-tick return value of update(); Monster clears it at the start of each update and its
     * state handlers set it.
     */
    public int result = 0;
    public static Random random = new Random();
    /**
     * Counts ticks within the current state; setState and setDirection reset it to 0, and Monster
     * uses it to limit patrol steps and time the death burst.
     */
    public int idleTicks;
    /**
     * Indexes used here: 0 sprite id, 1 and 2 current position, 3 and 4 destination, 5 state, 6
     * direction (0 left, 1 right, 2 up, 3 down, as applySpeed moves), 7 animation counter returned
     * by GameData.drawSprite.
     */
    public int[] dynState;
    /**
     * Indexes used here: 0 value written to map tiles, 3 step size, 5 and 7 current and maximum
     * for the bar, 6 points spent by spendMp, 9 attack, 10 defence, 13 colour index, 14 power, 23
     * critical chance.
     */
    public int[] stats;
    public boolean visible = true;
    public int targetX;
    public int targetY;
    public int targetDirection;
    /**
     * Each element is a String[2] of {text, rising offset as a decimal string}, added by
     * takeDamage and advanced by drawPopups.
     */
    public Vector popups = new Vector();
    public int skill = 0;
    public boolean ready = false;
    /**
     * Indexed by action minus 1, so actions 1 to 4 have a label; action 15 reuses the label of
     * action 1.
     */
    private static final String[] statusLabels = {"\u6bd2", "\u51b0", "\u964d", "\u6655"};
    // Active status effect: -1 for none, otherwise 0-4 or 15
    public int action = -1;
    /**
     * Ticks since the current action started; the action ends once this exceeds actionLength.
     */
    public int actionTick;
    public int actionLength;
    public int[] actionValues;
    /**
     * Holds the pre-effect values of any stats an action changes, as strings, so that endAction
     * can restore them.
     */
    public Vector actionLog;
    /**
     * labelFrame is the animation counter of the status overlay sprite, and labelCount counts how
     * many times the label has been drawn.
     */
    public int labelFrame;
    public int labelCount;
    public boolean pending;
    /**
     * Colour of the small circle drawn by drawHpBar, chosen by stats[13]; the last entry (0) is
     * the fallback for an index outside the range.
     */
    private static final int[] barColors = {16765780, 565248, 165886, 16713474, 6696214, 0};

    public final void setDynamic(int[] values) {
        this.dynState = new int[values.length];
        System.arraycopy(values, 0, this.dynState, 0, this.dynState.length);
    }

    /**
     * Copies the array so that later writes to stats do not reach the caller's array; Monster
     * overrides this to also randomise colour.
     */
    public void setStats(int[] values) {
        this.stats = new int[values.length];
        System.arraycopy(values, 0, this.stats, 0, this.stats.length);
    }

    public final void setColorIndex(int index) {
        // Any index outside 0..5 becomes 5, the last entry of barColors.
        if (index < 0 || index > barColors.length - 1) {
            index = barColors.length - 1;
        }
        this.stats[13] = index;
    }

    public final void setPower(int magnitude) {
        // Negative power is stored as 0, so calcDuration and calcActionValues divide a
        // non-negative value.
        if (magnitude < 0) {
            magnitude = 0;
        }
        this.stats[14] = magnitude;
    }

    public final int getColorIndex() {
        return this.stats[13];
    }

    public final int getPower() {
        return this.stats[14];
    }

    // Per-tick update; returns a result code for the caller
    public abstract int update(int tick);

    public abstract void draw(Graphics g, int screenX, int screenY);

    public final void drawHpBar(Graphics g, int screenX, int screenY, int color) {
        int drawX = screenX - 10;
        int drawY = screenY - 40;
        // Bar width is the ceiling of hp*20/max. For example, hp 7 of 30 gives 140/30 = 4 with
        // remainder 20, so the width is 5. Any hit point left above zero shows at least one pixel.
        int greenW = this.stats[5] * 20 / this.stats[7];
        int barWidth = this.stats[5] * 20 % this.stats[7] > 0 ? ++greenW : greenW;
        g.setColor(color);
        g.fillRect(drawX, drawY, barWidth, 2);
        g.setColor(barColors[this.stats[13]]);
        // The colour circle sits 6 pixels wide just left of the 20-pixel bar and 3 pixels above
        // it.
        int ellipseX = drawX - 1 - 6;
        int ellipseY = drawY - 3;
        int edge = 6;
        g.fillArc(ellipseX, ellipseY, edge, edge, 0, 360);
        g.setColor(0);
        g.drawRect(drawX - 1, drawY - 1, 20 + 1, 2 + 1);
        g.drawArc(ellipseX, ellipseY, edge, edge, 0, 360);
    }

    public final void startAction(Combatant target, int actionType) {
        // A second effect of type 0 on the player is ignored while one is active, so
        // GameState.effectBonus is not overwritten.
        if (actionType == 0 && target instanceof GameState && GameState.enabled) {
            return;
        }
        // Ending the previous effect first restores its saved stats, so the new snapshot in
        // actionLog records unmodified values.
        if (this.action != -1) {
            this.endAction();
        }
        this.actionLog = new Vector();
        this.action = actionType;
        // Only 0 to 4 and 15 are valid. Anything else becomes -1, which gets duration 0 and values
        // {0,0}, and tickAction ignores it.
        if (this.action < 0 || this.action > 4 && this.action != 15) {
            this.action = -1;
        }
        // Both duration and strength come from the target's power (stats[14]), not this
        // combatant's.
        this.actionLength = calcDuration(target, this.action);
        this.actionValues = this.calcActionValues(target, this.action);
        switch (this.action) {
        // Effect 0 changes no stats of its own; it sets the GameState flags that attack() adds to
        // damage against monsters.
        case 0: {
            GameState.enabled = true;
            GameState.effectBonus = this.actionValues[0];
            return;
        }
        case 2: {
            // Saves the old value before lowering it. A result below zero is set to 1, while
            // exactly zero is kept.
            this.actionLog.addElement(String.valueOf(this.stats[4]));
            this.stats[4] = this.stats[4] - this.actionValues[0];
            this.stats[4] = this.stats[4] < 0 ? 1 : this.stats[4];
            return;
        }
        case 3: {
            // Lowers attack and defence by separate amounts, saving both old values in that order
            // for endAction.
            this.actionLog.addElement(String.valueOf(this.stats[9]));
            this.actionLog.addElement(String.valueOf(this.stats[10]));
            this.stats[9] = this.stats[9] - this.actionValues[0];
            this.stats[10] = this.stats[10] - this.actionValues[1];
            this.stats[9] = this.stats[9] < 0 ? 1 : this.stats[9];
            this.stats[10] = this.stats[10] < 0 ? 1 : this.stats[10];
            return;
        }
        case 4: {
            this.actionLog.addElement(String.valueOf(this.stats[4]));
            // Drops stats[4] to 0; calcActionValues has already recorded the old value as well.
            this.stats[4] = 0;
            return;
        }
        }
    }

    /**
     * Call once per tick while an effect may be active; it does nothing when action is -1.
     */
    public final void tickAction() {
        if (this.action > -1) {
            ++this.actionTick;
            if (this.actionTick > this.actionLength) {
                this.endAction();
            } else if (this.action == 1 || this.action == 15) {
                // Effects 1 and 15 deal actionValues[0] damage on every 13th tick. With power 65,
                // that is 65/30*4 = 8 damage per pulse for 121 ticks, so 9 pulses.
                if (this.actionTick % 13 == 0) {
                    this.takeDamage(this.actionValues[0], null);
                    // Damage over time can kill a monster, so the reward is given here once,
                    // guarded by the rewarded flag.
                    if (this.isDead() && this instanceof Monster && !((Monster) this).rewarded) {
                        ((Monster) this).rewarded = true;
                        GameScreen.world.recordProgress(this, GameScreen.world.skill == 6);
                    }
                }
            }
        }
    }

    public final void endAction() {
        switch (this.action) {
        case 0: {
            GameState.enabled = false;
            GameState.effectBonus = 0;
            break;
        }
        case 2: {
            // Restores each saved stat from actionLog in the same order that startAction stored
            // them.
            this.stats[4] = Integer.parseInt((String) this.actionLog.elementAt(0));
            break;
        }
        case 3: {
            this.stats[9] = Integer.parseInt((String) this.actionLog.elementAt(0));
            this.stats[10] = Integer.parseInt((String) this.actionLog.elementAt(1));
            break;
        }
        case 4: {
            this.stats[4] = Integer.parseInt((String) this.actionLog.elementAt(0));
        }
        }
        // Clears every per-effect field so that a later startAction begins with tick 0 and fresh
        // label counters.
        this.action = -1;
        this.actionLog = null;
        this.labelCount = 0;
        this.labelFrame = 0;
        this.actionTick = 0;
        this.actionLength = 0;
        this.actionValues = null;
    }

    /**
     * Unlike endAction, this restores no saved stats and always clears the GameState flags,
     * whatever action was active.
     */
    public final void resetAction() {
        GameState.enabled = false;
        GameState.effectBonus = 0;
        this.action = -1;
        this.actionTick = 0;
        this.actionLength = 0;
        this.actionValues = null;
        this.actionLog = null;
        this.labelFrame = 0;
        this.labelCount = 0;
    }

    /**
     * Converts a duration in steps of 1000/66 ticks into a tick count. For example, action 0 at
     * power 65 gives 65/10 = 6, times 5 = 30, and 30*1000/66 = 454 ticks. A quotient of 0 or less
     * counts as 1, so every valid action lasts at least one step.
     */
    private static int calcDuration(Combatant target, int action) {
        int mult = 0;
        switch (action) {
        case 0: {
            mult = target.stats[14] / 10;
            mult = mult <= 0 ? 1 : mult;
            mult *= 5;
            break;
        }
        case 1: 
        case 15: {
            mult = target.stats[14] / 30;
            mult = mult <= 0 ? 1 : mult;
            mult *= 4;
            break;
        }
        case 2: {
            mult = target.stats[14] / 30;
            mult = mult <= 0 ? 1 : mult;
            mult *= 8;
            break;
        }
        case 3: {
            mult = target.stats[14] / 20;
            mult = mult <= 0 ? 1 : mult;
            mult *= 2;
            break;
        }
        case 4: {
            mult = target.stats[14] / 50;
            mult = mult <= 0 ? 1 : mult;
        }
        }
        return mult * 1000 / 66;
    }

    /**
     * Returns {strength, second strength}. Each strength has a floor (10 for action 0, otherwise
     * 1), so a weak target still applies some effect. Action 4 instead records this combatant's
     * own stats[4].
     */
    private int[] calcActionValues(Combatant target, int action) {
        int[] values = new int[]{0, 0};
        switch (action) {
        case 0: {
            values[0] = target.stats[14] / 10;
            // Rounds the bonus down to a multiple of 10; for example, power 65 gives 60.
            values[0] = values[0] * 10;
            values[0] = values[0] <= 0 ? 10 : values[0];
            break;
        }
        case 1: 
        case 15: {
            values[0] = target.stats[14] / 30;
            values[0] = values[0] * 4;
            values[0] = values[0] <= 0 ? 1 : values[0];
            break;
        }
        case 2: {
            values[0] = target.stats[14] / 30;
            values[0] = values[0] * 4;
            values[0] = values[0] <= 0 ? 1 : values[0];
            break;
        }
        case 3: {
            // Integer division by 100 means any power below 100 falls back to the floor of 1.
            int basePower = target.stats[14] / 100;
            values[0] = basePower * 3;
            values[1] = basePower * 3;
            values[0] = values[0] <= 0 ? 1 : values[0];
            values[1] = values[1] <= 0 ? 1 : values[1];
            break;
        }
        case 4: {
            values[0] = this.stats[4];
        }
        }
        return values;
    }

    public final void drawStatus(Graphics g, int x, int y) {
        // Labels are drawn only in states 5 to 8.
        if (this.action > -1 && (this.dynState[5] == 5 || this.dynState[5] == 6 || this.dynState[5] == 7 || this.dynState[5] == 8)) {
            this.drawStatusLabel(g, x, y, this.action);
        }
    }

    private void drawStatusLabel(Graphics g, int x, int y, int action) {
        if (action == 0) {
            return;
        }
        // The overlay sprite plays during the first 5 draws, and after that only while its
        // animation counter is still non-zero, so it finishes its current cycle and stops.
        ++this.labelCount;
        int atype = action;
        int drawY = y - 50;
        if (atype == 15) {
            atype = 1;
        }
        g.setColor(0xFFFF);
        // The pre-decrement turns the action number 1 to 4 into label index 0 to 3.
        g.drawString(statusLabels[--atype], x, drawY, 0);
        if (action != 15 && (this.labelCount <= 5 || this.labelFrame != 0)) {
            int spr = 0;
            int last = GameData.frameCount(spr) - 1;
            int frame = GameData.spriteFrame(spr, 15, atype, last);
            this.labelFrame = GameData.drawSprite(g, spr, frame, x, y, this.labelFrame);
        }
    }

    public final void drawBody(Graphics g, int x, int y) {
        int subFrame = 3;
        int fi = this.dynState[0];
        // Only sprite 0 picks its frame from the facing direction; every other sprite draws frame
        // 3.
        if (fi == 0) {
            subFrame = GameData.spriteFrame(fi, 10, this.dynState[6], GameData.frameCount(fi) - 1);
        }
        GameData.drawSprite(g, fi, subFrame, x, y, 0);
    }

    public final void drawPopups(Graphics g, int x, int y) {
        // Popups are drawn and advanced only in states 5 to 8, so they stay queued in other
        // states.
        if (this.dynState[5] == 5 || this.dynState[5] == 6 || this.dynState[5] == 7 || this.dynState[5] == 8) {
            int txColor = 0;
            int shColor = 0;
            for (int i = 0; i < this.popups.size(); ++i) {
                shColor = 0x440000;
                txColor = 0xFF0000;
                String[] str = (String[]) this.popups.elementAt(i);
                int offset = Integer.parseInt(str[1]);
                int dist = 0;
                // Text starting with "-" is damage and rises 2 pixels per frame in red. Other text
                // rises 1 pixel per frame in grey, with a pale shadow if it starts with the "s"
                // marker, which is removed from the stored string, or a yellow shadow otherwise.
                if (!str[0].startsWith("-")) {
                    if (str[0].startsWith("s")) {
                        shColor = 0xCCCCCC;
                        str[0] = str[0].substring(1);
                    } else {
                        shColor = 0xFFFF00;
                    }
                    txColor = 0x888888;
                    dist = 1;
                } else {
                    dist = 2;
                }
                GameData.drawOutlinedString(g, str[0], x, y - 20 - (offset += dist), 33, shColor, txColor);
                // Each popup is removed and reinserted at the same index with its new offset. When
                // the offset reaches 30, it is not reinserted, and i is decremented so the next
                // popup, now shifted into this slot, is not skipped. Damage popups therefore last
                // 15 frames.
                this.popups.removeElementAt(i);
                if (offset >= 30) {
                    --i;
                    continue;
                }
                str[1] = String.valueOf(offset);
                this.popups.insertElementAt(str, i);
            }
        }
    }

    public final void castSkill() {
        // Spends the skill's cost, applies the skill, then counts down skillTable[0][skill*2][7].
        this.spendMp(GameData.skillCost(this.dynState[0], this.skill));
        GameData.applySkill(0, this.skill, 1);
        GameData.skillTable[0][this.skill << 1][7]--;
        // When the counter reaches 0, column 1 is cleared, column 6 goes up by one, and columns 7
        // and 8 are reset to ten times the new column 6. For example, 2 becomes 3 and the counter
        // restarts at 30.
        if (GameData.skillTable[0][this.skill << 1][7] <= 0) {
            GameData.skillTable[0][this.skill << 1][1] = 0;
            GameData.skillTable[0][this.skill << 1][6]++;
            GameData.skillTable[0][this.skill << 1][7] = (short) (GameData.skillTable[0][this.skill << 1][6] * 10);
            GameData.skillTable[0][this.skill << 1][8] = GameData.skillTable[0][this.skill << 1][7];
        }
    }

    public final void attack(Combatant target, boolean isMonsterTurn, boolean isStrike) {
        if (target.isDead()) {
            return;
        }
        // On a monster's turn against the player in state 7, the roll is the absolute level gap
        // times 10. A positive gap counts as 10 and no gap counts as 20. For example, stats[2] = 3
        // against stats[3] = 5 gives -20, so the roll is 20. Success switches the player to state
        // 5; failure costs the player a tenth of the attacker's attack.
        if (isMonsterTurn && target instanceof GameState && target.dynState[5] == 7) {
            int ratio = 0;
            ratio = (target.stats[2] - this.stats[3]) * 10;
            ratio = ratio < 0 ? -ratio : (ratio > 0 ? 10 : 20);
            if (GameData.chance(ratio)) {
                GameState.mode = -1;
                target.setState(5);
            } else {
                target.takeDamage(this.stats[9] / 10, null);
            }
        }
        // A strike does nothing to a target in state 7 or 14.
        if (isStrike && target.dynState[5] != 7 && target.dynState[5] != 14) {
            int i;
            int bonusAtk = 0;
            int basePower = 0;
            int attackPower = 0;
            int baseAtk = this.stats[9];
            // Colour relation 0 adds this combatant's power; every other relation adds nothing.
            int relation = GameData.colourRelation(this.getColorIndex(), target.getColorIndex());
            switch (relation) {
            case 0: {
                bonusAtk = this.getPower();
                break;
            }
            default: {
                bonusAtk = 0;
            }
            }
            basePower = GameData.skillPower(this.dynState[0], this.skill);
            if (target instanceof Monster) {
                switch (this.skill) {
                case 2: 
                case 3: 
                case 4: 
                case 5: {
                    basePower += GameData.skillBonus(this.dynState[0], this.skill) * 10;
                }
                }
            }
            // The GameState bonuses from effect 0 and the countdown apply only when hitting
            // monsters.
            if (GameState.enabled && target instanceof Monster) {
                attackPower += GameState.effectBonus;
            }
            if (GameState.countdownActive && target instanceof Monster) {
                attackPower += GameState.bonusValue;
            }
            attackPower += baseAtk + bonusAtk + basePower;
            int percent = 0;
            if (target instanceof Monster) {
                i = this.stats[23];
                // Critical chance is stats[23] capped at 20. Skill 3 adds its own bonus capped at
                // 50, for at most 70. Skills 2, 4, 5 and 6 pass -1 instead, and skill 6 always
                // doubles instead.
                percent = i > 20 ? 20 : i;
                switch (this.skill) {
                case 2: 
                case 4: 
                case 5: {
                    percent = -1;
                    break;
                }
                case 3: {
                    i = GameData.critBonus(this.dynState[0], this.skill);
                    percent = (i = i > 50 ? 50 : i) + percent;
                    break;
                }
                case 6: {
                    percent = -1;
                    attackPower *= 2;
                }
                }
                if (GameData.chance(percent)) {
                    attackPower *= 2;
                    // A critical doubles the damage again and adds a text popup with zero damage.
                    target.takeDamage(0, "\u4f1a\u5fc3\u4e00\u51fb");
                }
            }
            // Scales damage by a random 90 to 109 percent.
            i = 90 + Math.abs(random.nextInt()) % 20;
            attackPower = attackPower * i / 100;
            // Defence reduces only 75% of the damage and cannot take that part below 0, so the
            // remaining 25% always lands. For example, power 100 against defence 30 gives 45 + 25
            // = 70.
            int out1 = attackPower * 75 / 100 - target.stats[10];
            int out2 = attackPower * 25 / 100;
            out1 = out1 < 0 ? 0 : out1;
            out2 = out2 < 0 ? 0 : out2;
            target.takeDamage(out1 + out2, null);
            // In chapter 3, sprite 39 is put straight into state 8 with 0 hit points once it falls
            // below three fifths of its maximum.
            if (GameScreen.chapter == 3 && target.dynState[0] == 39 && target.stats[5] < target.stats[7] * 3 / 5) {
                target.stats[5] = 0;
                target.setState(8);
            }
            if (target.isDead() && target instanceof Monster && !((Monster) target).rewarded) {
                ((Monster) target).rewarded = true;
                ((GameState) this).recordProgress(target, this.skill == 6);
            }
            if (target instanceof Monster) {
                switch (this.skill) {
                case 2: {
                    i = GameData.skillBonus(this.dynState[0], this.skill);
                    // Skill 2 heals the attacker by twice its skill bonus as a percentage of the
                    // damage dealt, capped at 50%. For example, bonus 15 gives 30%, so 70 damage
                    // heals 21.
                    percent = (i *= 2) > 50 ? 50 : i;
                    ((GameState) this).heal((out1 + out2) * percent / 100);
                    break;
                }
                case 3: 
                case 4: 
                case 5: 
                }
            }
            if (target instanceof GameState) {
                // Each hit on the player raises stats[16] by 2.
                target.stats[16]++;
                target.stats[16]++;
            }
        }
        // After a hit, a target not in state 7, 8 or 14 enters state 6, so a dead target stays in
        // state 8. A player in state 7 or 14 moves to state 14 instead.
        if (target.dynState[5] != 7 && target.dynState[5] != 14) {
            if (target.dynState[5] != 8) {
                target.setState(6);
                if (GameMenu.vibrateOn && target instanceof GameState) {
                    Display.getDisplay(Midlet.app).vibrate(500);
                }
            }
        } else if (target instanceof GameState) {
            target.setState(14);
        }
    }

    public final boolean canUseSkill(int n) {
        if (GameData.hasSkill(this.dynState[0], n) && this.stats[6] >= GameData.skillCost(this.dynState[0], n)) {
            return true;
        }
        return false;
    }

    /**
     * The popup is queued before clamping, so it shows the full amount even when less hit points
     * remain. A null label shows -n.
     */
    public final void takeDamage(int n, String string) {
        if (string == null) {
            string = String.valueOf(-n);
        }
        String[] str = new String[]{string, "0"};
        this.popups.addElement(str);
        // Damage is capped at the current hit points, so stats[5] ends at 0 or above, and reaching
        // 0 moves to state 8.
        if (n > this.stats[5]) {
            n = this.stats[5];
        }
        this.stats[5] = this.stats[5] - n;
        this.stats[5] = this.stats[5] < 0 ? 0 : this.stats[5];
        if (this.isDead()) {
            this.setState(8);
        }
    }

    private void spendMp(int n) {
        this.stats[6] = this.stats[6] - n;
        this.stats[6] = this.stats[6] < 0 ? 0 : this.stats[6];
    }

    public final boolean isDead() {
        // A combatant counts as dead with hit points at or below 0, or in state 8 whatever its hit
        // points.
        if (this.stats[5] > 0 && this.dynState[5] != 8) {
            return false;
        }
        return true;
    }

    public final void setPosition(int tileX, int tileY) {
        this.dynState[1] = tileX;
        this.dynState[2] = tileY;
    }

    public final void setDestination(int pixelX, int pixelY) {
        this.dynState[3] = pixelX;
        this.dynState[4] = pixelY;
    }

    public final void setDirection(int direction) {
        this.idleTicks = 0;
        this.dynState[6] = direction;
    }

    /**
     * Also resets dynState[7], so the new state's animation starts from its first frame and
     * handlers that wait for dynState[7] to reach 0 restart their wait.
     */
    public final void setState(int state) {
        this.idleTicks = 0;
        this.dynState[5] = state;
        this.dynState[7] = 0;
    }

    /**
     * Closes the x gap before the y gap, one step per call. Returns Integer.MAX_VALUE on arrival,
     * after turning to targetDirection.
     */
    public final int moveToTarget() {
        // Returns 0 while still moving. Monster.update passes the return value on as its result.
        if (this.dynState[1] < this.targetX) {
            this.dynState[6] = 1;
            this.moveStep(this.dynState[6]);
        } else if (this.dynState[1] > this.targetX) {
            this.dynState[6] = 0;
            this.moveStep(this.dynState[6]);
        } else if (this.dynState[2] < this.targetY) {
            this.dynState[6] = 3;
            this.moveStep(this.dynState[6]);
        } else if (this.dynState[2] > this.targetY) {
            this.dynState[6] = 2;
            this.moveStep(this.dynState[6]);
        }
        if (this.dynState[1] == this.targetX && this.dynState[2] == this.targetY) {
            this.setState(0);
            this.setDirection(this.targetDirection);
            return Integer.MAX_VALUE;
        }
        return 0;
    }

    public final void setTarget(int tileX, int tileY, int direction) {
        this.targetX = tileX;
        this.targetY = tileY;
        this.targetDirection = direction;
        this.setState(11);
    }

    /**
     * Clears this combatant's tile, steps without passing the target, then writes stats[0] to the
     * tile it ends on. When isBlocked returns true, the step is undone.
     */
    private void moveStep(int direction) {
        // The old tile is cleared first, so the occupancy check in isBlocked does not see this
        // combatant.
        GameMap.setTile(this.dynState[1], this.dynState[2], (byte) 0);
        this.applySpeed(direction);
        switch (direction) {
        case 0: {
            // Clamps the destination so a step of stats[3] stops on targetX or targetY instead of
            // overshooting. For example, moving left from 10 with step 4 toward 8 stops at 8.
            if (this.dynState[3] >= this.targetX) break;
            this.dynState[3] = this.targetX;
            break;
        }
        case 1: {
            if (this.dynState[3] <= this.targetX) break;
            this.dynState[3] = this.targetX;
            break;
        }
        case 2: {
            if (this.dynState[4] >= this.targetY) break;
            this.dynState[4] = this.targetY;
            break;
        }
        case 3: {
            if (this.dynState[4] <= this.targetY) break;
            this.dynState[4] = this.targetY;
            break;
        }
        }
        if (GameData.isBlocked(this.dynState[3], this.dynState[4], false)) {
            this.setDestination(this.dynState[1], this.dynState[2]);
        } else {
            this.setPosition(this.dynState[3], this.dynState[4]);
        }
        GameMap.setTile(this.dynState[1], this.dynState[2], (byte) this.stats[0]);
    }

    /**
     * Free movement with no target. The player passes true to isBlocked, and a blocked combatant
     * drops back to state 0.
     */
    public final void moveDirection(int direction) {
        GameMap.setTile(this.dynState[1], this.dynState[2], (byte) 0);
        this.applySpeed(direction);
        if (GameData.isBlocked(this.dynState[3], this.dynState[4], this instanceof GameState)) {
            this.setDestination(this.dynState[1], this.dynState[2]);
            this.setState(0);
        } else {
            this.setPosition(this.dynState[3], this.dynState[4]);
        }
        GameMap.setTile(this.dynState[1], this.dynState[2], (byte) this.stats[0]);
    }

    /**
     * Moves the destination by stats[3] only if it stays inside the map. For example, with step 4,
     * x = 3 does not move left and x = pixelWidth - 4 does not move right.
     */
    public final void applySpeed(int direction) {
        switch (direction) {
        case 0: {
            if (this.dynState[3] <= this.stats[3]) break;
            this.dynState[3] = this.dynState[3] - this.stats[3];
            break;
        }
        case 1: {
            if (this.dynState[3] >= GameMap.pixelWidth - this.stats[3]) break;
            this.dynState[3] = this.dynState[3] + this.stats[3];
            break;
        }
        case 2: {
            if (this.dynState[4] <= this.stats[3]) break;
            this.dynState[4] = this.dynState[4] - this.stats[3];
            break;
        }
        case 3: {
            if (this.dynState[4] >= GameMap.pixelHeight - this.stats[3]) break;
            this.dynState[4] = this.dynState[4] + this.stats[3];
        }
        }
    }
}
