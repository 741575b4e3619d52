/*
 * Drives a monster's behaviour: update() dispatches on dynState[5] to handlers that idle, patrol,
 * chase and strike the player (GameScreen.world), wait for hit or heal animations, or play a death
 * burst. The handlers move the monster through Combatant's movement methods and report events
 * through result. draw() picks the animation for the current state and adds the hit-point bar,
 * status labels, popups and burst particles. setStats also rolls a random colour, while applyLevel
 * rebuilds the stat block directly without doing so.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Monster class representing non-player combatants.
 */
public final class Monster extends Combatant {
    /**
     * Set when the kill reward has been handed out, so Combatant grants it at most once.
     */
    public short[] drops;
    public boolean rewarded = false;
    /**
     * Each particle is an int[5] of {x offset, y offset, x velocity, y velocity, diameter}.
     */
    public Vector particles = new Vector();

    public final void setStats(int[] values) {
        super.setStats(values);
        // randomizeColor runs after the copy, so it may overwrite stats[13] from the supplied
        // array.
        randomizeColor();
    }

    // Dispatches on the current state (dynState[5]).
    // Returns 1 when stats[1] is -31 or a hit/heal animation has finished,
    // 2 when the player is within attack range, 100 once dead.
    public final int update(int tick) {
        if (this.stats[1] == -31) {
            return 1;
        }
        this.result = 0;
        // States without a case here (2, 3, 5, 7, 10, 13) leave result at 0.
        switch (this.dynState[5]) {
        case 0: {
            this.idle();
            break;
        }
        case 1: {
            this.patrol();
            break;
        }
        case 4: {
            this.stagger();
            break;
        }
        case 6: {
            this.knockback();
            break;
        }
        case 8: {
            this.burst();
            break;
        }
        case 9: {
            this.finish();
            break;
        }
        case 11: {
            this.result = this.moveToTarget();
            break;
        }
        case 12: {
            this.approach();
            break;
        }
        case 14: {
            this.heal();
            break;
        }
        case 15: {
            this.complete();
        }
        }
        // A dead monster always reports 100, overriding whatever the handler set.
        if (this.isDead()) {
            this.result = 100;
        }
        return this.result;
    }

    public final void draw(Graphics g, int x, int y) {
        // State 13 is set by attackPlayer once the player is in reach; the monster is then not
        // drawn.
        if (this.dynState[5] == 13) {
            return;
        }
        int subFrame = 0;
        int last = 0;
        // By default the animation number equals the state number; the cases below remap it.
        int frame = this.dynState[5];
        switch (this.dynState[5]) {
        case 2: {
            frame = 0;
            this.dynState[7] = 0;
            break;
        }
        case 8: {
            frame = 6;
            this.dynState[7] = 0;
            break;
        }
        case 9: 
        case 14: {
            // States 9 and 14 share animation 9; with skill 1 the last argument passed to
            // spriteFrame is 2.
            frame = 9;
            last = 0;
            if (this.skill == 1) {
                last = 2;
            }
            break;
        }
        case 11: 
        case 12: {
            frame = 1;
            break;
        }
        default: {
            if (this.dynState[5] > 9 && this.dynState[5] != 12 && this.dynState[5] != 13) {
                last = GameData.frameCount(this.dynState[0]) - 1;
            }
        }
        }
        // On map 9, sprite 54 swaps background image 19 according to whether stats[1] is -2.
        if (GameScreen.currentMap == 9 && this.dynState[0] == 54) {
            if (this.stats[1] == -2) {
                GameScreen.images[19] = GameScreen.bgImages[1];
            } else {
                GameScreen.images[19] = GameScreen.bgImages[0];
            }
        }
        // The death animation (frame 6) is drawn for only 7 ticks of the burst, after which only
        // the particles remain.
        if (frame != 6 || this.idleTicks <= 6) {
            subFrame = GameData.spriteFrame(this.dynState[0], frame, this.dynState[6], last);
            this.dynState[7] = GameData.drawSprite(g, this.dynState[0], subFrame, x, y, this.dynState[7]);
            if ((GameScreen.mode == 1 || GameScreen.mode == 2) && (this.dynState[5] == 5 || this.dynState[5] == 6 || this.dynState[5] == 7 || this.dynState[5] == 8)) {
                this.drawHpBar(g, x, y, 0xFF0000);
            }
            this.drawStatus(g, x, y);
            this.drawPopups(g, x, y);
        }
        if (this.dynState[5] == 8) {
            g.setColor(0xFF0000);
            int i = this.particles.size() - 1;
            // Particles are offset from a point 15 pixels above the anchor.
            while (i >= 0) {
                int[] info = (int[]) this.particles.elementAt(i);
                g.fillArc(x + info[0], y - 15 + info[1], info[4], info[4], 0, 360);
                --i;
            }
        }
    }

    private void idle() {
        // Monsters with stats[1] = -1 never notice the player. The others switch to approach
        // (state 12) when the player enters the box checked by nearPlayer.
        if (this.stats[1] != -1 && this.nearPlayer()) {
            this.setState(12);
            return;
        }
        if (GameData.chance(10)) {
            this.setState(1);
        }
        if (GameData.chance(1)) {
            // Picks a new facing of 0 to 3 at random.
            this.setDirection(Math.abs(Combatant.random.nextInt()) % 4);
        }
    }

    private void patrol() {
        ++this.idleTicks;
        if (this.stats[1] != -1 && this.nearPlayer()) {
            this.setState(12);
            return;
        }
        if (GameData.chance(20)) {
            this.setState(0);
            return;
        }
        // setState(1) resets idleTicks, so a patrol makes at most 4 steps before stopping with a
        // new random facing.
        if (this.idleTicks > 4) {
            this.setDirection(Math.abs(Combatant.random.nextInt()) % 4);
            this.setState(0);
            return;
        }
        this.moveDirection(this.dynState[6]);
    }

    /**
     * Runs each tick in state 12; the monster gives up and returns to idle as soon as the player
     * leaves the detection box.
     */
    private void approach() {
        ++this.idleTicks;
        if (this.nearPlayer()) {
            this.attackPlayer();
        } else {
            this.setState(0);
        }
    }

    /**
     * Stagger, knockback and the three handlers below all wait for the animation counter to return
     * to 0 before going back to state 5.
     */
    private void stagger() {
        if (this.dynState[7] == 0) {
            this.setState(5);
        }
    }

    private void knockback() {
        if (this.dynState[7] == 0) {
            this.setState(5);
        }
    }

    private void burst() {
        if (!this.visible) {
            return;
        }
        // setState(8) reset idleTicks, so particles are created on the first burst tick only.
        if (this.idleTicks < 1) {
            // Loops from 16 to 25 down to 0, so 17 to 26 particles are created.
            int i = Math.abs(Combatant.random.nextInt()) % 10 + 16;
            while (i >= 0) {
                int[] info = new int[5];
                info[0] = Math.abs(Combatant.random.nextInt()) % 10;
                info[1] = Math.abs(Combatant.random.nextInt()) % 10;
                // The value of i picks a direction group. Below 4 both offsets are positive, 5 to
                // 7 x is negative, 9 to 11 both are negative, and 13 to 15 y is negative; the
                // lower half of each group sets one axis to 0. The values 4, 8, 12 and 16 or more
                // get offsets of plus or minus 1.
                if (i < 4) {
                    if (i < 2) {
                        info[1] = 0;
                    }
                } else if (4 < i && i < 8) {
                    info[0] = -info[0];
                    if (i < 6) {
                        info[0] = 0;
                    }
                } else if (8 < i && i < 12) {
                    info[0] = -info[0];
                    info[1] = -info[1];
                    if (i < 10) {
                        info[1] = 0;
                    }
                } else if (12 < i && i < 16) {
                    info[1] = -info[1];
                    if (i < 14) {
                        info[0] = 0;
                    }
                } else {
                    info[0] = GameData.chance(50) ? -1 : 1;
                    info[1] = GameData.chance(50) ? -1 : 1;
                }
                // Speed is half the offset plus 5 away from the centre, for example offset -8
                // gives -4 - 5 = -9. A zero offset moves at +5.
                info[2] = info[0] / 2 + (info[0] < 0 ? -5 : 5);
                info[3] = info[1] / 2 + (info[1] < 0 ? -5 : 5);
                info[4] = Math.abs(Combatant.random.nextInt()) % 2 + 4;
                this.particles.addElement(info);
                --i;
            }
        }
        int i = this.particles.size() - 1;
        while (i >= 0) {
            int[] info = (int[]) this.particles.elementAt(i);
            info[0] = info[0] + info[2];
            info[1] = info[1] + info[3];
            this.particles.removeElementAt(i);
            this.particles.insertElementAt(info, i);
            --i;
        }
        ++this.idleTicks;
        // The burst lasts 11 ticks, after which the monster is hidden and reports 100.
        if (this.idleTicks > 10) {
            this.visible = false;
            this.result = 100;
        }
    }

    private void finish() {
        if (this.dynState[7] == 0) {
            this.setState(5);
            this.result = 1;
        }
    }

    private void heal() {
        if (this.dynState[7] == 0) {
            // Only sprite 51 regains hit points, 500 at a time, capped at the maximum stats[7].
            if (this.dynState[0] == 51) {
                this.stats[5] = this.stats[5] + 500;
                if (this.stats[5] > this.stats[7]) {
                    this.stats[5] = this.stats[7];
                }
            }
            this.setState(5);
            this.result = 1;
        }
    }

    private void complete() {
        if (this.dynState[7] == 0) {
            this.setState(5);
            this.result = 1;
        }
    }

    // Rebuilds the stat block scaled to the given level
    public final void applyLevel(int level) {
        // Example: level 1 gives lv 12 and base 144/5 + 12 + 7 = 47, so atk 23, matk 18 and armor
        // 7. That sets stats[4] = 6, stats[5] = stats[7] = 76, stats[6] = stats[8] = 28, stats[9]
        // = 23 and stats[10] = 11. Hit points start at full.
        int lv = level + 11;
        int base = lv * lv / 5 + lv + 7;
        int atk = base * 50 / 100;
        int matk = base * 40 / 100;
        int armor = base * 15 / 100;
        // Keeps indexes 0, 1, 3 and 11 to 18 from the old array. The new array has 19 entries, and
        // super.setStats skips the colour roll.
        super.setStats(new int[]{this.stats[0], this.stats[1], level, this.stats[3], matk / 3, atk * 2 + 30, armor * 4, atk * 2 + 30, armor * 4, atk, atk / 2,
                this.stats[11], this.stats[12], this.stats[13], this.stats[14], this.stats[15], this.stats[16], this.stats[17], this.stats[18]});
    }

    private void attackPlayer() {
        GameMap.setTile(this.dynState[1], this.dynState[2], (byte) 0);
        // Picks a facing from the quadrant the player is in, comparing x first and then y.
        if (this.dynState[1] >= GameScreen.world.dynState[1] && this.dynState[2] >= GameScreen.world.dynState[2]) {
            this.setDirection(0);
        } else if (this.dynState[1] < GameScreen.world.dynState[1] && this.dynState[2] < GameScreen.world.dynState[2]) {
            this.setDirection(1);
        } else if (this.dynState[1] <= GameScreen.world.dynState[1] && this.dynState[2] >= GameScreen.world.dynState[2]) {
            this.setDirection(2);
        } else {
            this.setDirection(3);
        }
        // In reach, the monster reports 2, leaves its tile cleared and hides in state 13.
        if (this.inAttackRange()) {
            this.result = 2;
            GameMap.setTile(this.dynState[1], this.dynState[2], (byte) 0);
            this.setState(13);
        } else {
            this.applySpeed(this.dynState[6]);
            // When blocked, the destination falls back to the current position, so the monster
            // stays put but its tile is still rewritten.
            if (GameData.isBlocked(this.dynState[3], this.dynState[4], false)) {
                this.setDestination(this.dynState[1], this.dynState[2]);
            }
            this.setPosition(this.dynState[3], this.dynState[4]);
            GameMap.setTile(this.dynState[1], this.dynState[2], (byte) this.stats[0]);
        }
    }

    private boolean nearPlayer() {
        // Detection box centred on the monster, stats[8] wide and stats[9] high. For example,
        // position (100, 80) with 40 and 20 gives x 80 to 120 and y 70 to 90.
        int x1 = this.dynState[1] - (this.stats[8] >> 1);
        int y1 = this.dynState[2] - (this.stats[9] >> 1);
        int x2 = x1 + this.stats[8];
        int y2 = y1 + this.stats[9];
        return GameData.inRect(GameScreen.world.dynState[1], GameScreen.world.dynState[2], x1, y1, x2, y2);
    }

    private boolean inAttackRange() {
        // Reach box extends stats[4] horizontally and stats[5] vertically on each side of the
        // monster's position.
        int x1 = this.dynState[1] - this.stats[4];
        int y1 = this.dynState[2] - this.stats[5];
        int x2 = this.dynState[1] + this.stats[4];
        int y2 = this.dynState[2] + this.stats[5];
        return GameData.inRect(GameScreen.world.dynState[1], GameScreen.world.dynState[2], x1, y1, x2, y2);
    }

    private void randomizeColor() {
        // Negative stats[1] keeps the given colour. stats[15] = 1 picks index 0 to 4 at random,
        // never the fallback index 5.
        if (this.stats[1] < 0) {
            return;
        }
        switch (this.stats[15]) {
        case -1: 
        case 0: {
            break;
        }
        case 1: {
            super.setColorIndex(Math.abs(Combatant.random.nextInt()) % 5);
            break;
        }
        }
    }
}
