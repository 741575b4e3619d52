import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the game played from the MIDlet in MicroEmulator, then the rules the jobs rest on.
 * The bodies are in Jobs and Rules, which run inside the MIDlet's class loader.
 */
public class GameTest {

    @Before
    public void start() {
        Emulator.start();
    }

    @After
    public void stop() {
        Emulator.stop();
    }

    @Test
    public void startShowsTitle() throws Throwable {
        Emulator.run("Jobs.start");
    }

    @Test
    public void settingsAreKeptToTheNextStart() throws Throwable {
        Emulator.run("Jobs.settings");
        Emulator.stop();
        Emulator.restart();
        Emulator.run("Jobs.settingsKept");
    }

    @Test
    public void helpAndExit() throws Throwable {
        Emulator.run("Jobs.helpAndExit");
    }

    @Test
    public void newGame() throws Throwable {
        Emulator.run("Jobs.newGame");
    }

    @Test
    public void walk() throws Throwable {
        Emulator.run("Jobs.walk");
    }

    @Test
    public void travel() throws Throwable {
        Emulator.run("Jobs.travel");
    }

    @Test
    public void townsfolkAndQuests() throws Throwable {
        Emulator.run("Jobs.quests");
    }

    @Test
    public void shop() throws Throwable {
        Emulator.run("Jobs.shop");
    }

    @Test
    public void battle() throws Throwable {
        Emulator.run("Jobs.battle");
    }

    @Test
    public void rageStrike() throws Throwable {
        Emulator.run("Jobs.rage");
    }

    @Test
    public void inGameMenu() throws Throwable {
        Emulator.run("Jobs.menu");
    }

    @Test
    public void continueFromSave() throws Throwable {
        Emulator.run("Jobs.save");
        Emulator.stop();
        Emulator.restart();
        Emulator.run("Jobs.load");
    }

    @Test
    public void stageRules() throws Throwable {
        Emulator.run("Jobs.stages");
    }

    @Test
    public void slidingPuzzle() throws Throwable {
        Emulator.run("Jobs.puzzle");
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
