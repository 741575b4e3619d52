/*
 * Runs every player action and rule check as its own JUnit test, each handing Emulator.run the
 * name of one static method in Play or Rules. Start and stop bracket every test, so each test gets
 * its own emulator start. Two tests split their work across a stop and a restart, so their second
 * method checks only what lasted past the first run.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each thing a player does, played from the MIDlet in MicroEmulator, then the rules it rests on.
 * The bodies are in Play and Rules, which run inside the MIDlet's class loader.
 */
public class GameTest {

    /**
     * Called before every test, so each test runs on its own emulator start.
     */
    @Before
    public void start() {
        Emulator.start();
    }

    @After
    public void stop() {
        // Also runs after the two tests that stop and restart part-way, and then stops the
        // restarted emulator.
        Emulator.stop();
    }

    @Test
    public void startShowsTitle() throws Throwable {
        Emulator.run("Play.start");
    }

    @Test
    public void settingsAreKeptToTheNextStart() throws Throwable {
        Emulator.run("Play.settings");
        // The settings run ends here, and stopping and restarting before settingsKept means its
        // checks see only what was kept across the restart.
        Emulator.stop();
        Emulator.restart();
        Emulator.run("Play.settingsKept");
    }

    @Test
    public void helpAndExit() throws Throwable {
        Emulator.run("Play.helpAndExit");
    }

    @Test
    public void newGame() throws Throwable {
        Emulator.run("Play.newGame");
    }

    @Test
    public void walk() throws Throwable {
        Emulator.run("Play.walk");
    }

    @Test
    public void travel() throws Throwable {
        Emulator.run("Play.travel");
    }

    @Test
    public void townsfolkAndQuests() throws Throwable {
        Emulator.run("Play.quests");
    }

    @Test
    public void shop() throws Throwable {
        Emulator.run("Play.shop");
    }

    @Test
    public void battle() throws Throwable {
        Emulator.run("Play.battle");
    }

    @Test
    public void rageStrike() throws Throwable {
        Emulator.run("Play.rage");
    }

    @Test
    public void inGameMenu() throws Throwable {
        Emulator.run("Play.menu");
    }

    @Test
    public void continueFromSave() throws Throwable {
        Emulator.run("Play.save");
        // Same split as the settings test: Play.save stores a game, and after the restart
        // Play.load loads it from the title screen.
        Emulator.stop();
        Emulator.restart();
        Emulator.run("Play.load");
    }

    @Test
    public void stageRules() throws Throwable {
        Emulator.run("Play.stages");
    }

    @Test
    public void slidingPuzzle() throws Throwable {
        Emulator.run("Play.puzzle");
    }

    @Test
    public void losingReturnsToTitle() throws Throwable {
        Emulator.run("Rules.losing");
    }

    @Test
    public void puzzleRules() throws Throwable {
        Emulator.run("Rules.puzzleRules");
    }

    @Test
    public void defence() throws Throwable {
        Emulator.run("Rules.defence");
    }

    @Test
    public void killQuestsCount() throws Throwable {
        Emulator.run("Rules.killQuests");
    }

    @Test
    public void questRules() throws Throwable {
        Emulator.run("Rules.questRules");
    }

    @Test
    public void statusEffects() throws Throwable {
        Emulator.run("Rules.statusEffects");
    }

    @Test
    public void elementsAndEquipment() throws Throwable {
        Emulator.run("Rules.elementsAndEquipment");
    }

    @Test
    public void itemsAndLevels() throws Throwable {
        Emulator.run("Rules.itemsAndLevels");
    }
}
