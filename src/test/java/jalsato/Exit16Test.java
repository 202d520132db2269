/*
 * Plays the Exit16 MIDlet inside a headless MicroEmulator by calling its screens' key and command
 * handlers directly, and reads its private state by reflection. Each test launches the MIDlet
 * again, waits for the title screen, then starts a level and plays it. Screens change on the
 * emulator's event thread, so every screen change is followed by polling the display. Level
 * contents are checked byte for byte against Levels.dat, which is read from the classpath.
 */
package jalsato;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator, with an in-memory record store, and plays it
 * through its canvases' keys and commands. Every level of the shipped Levels.dat has pieces A at
 * (1,1), (3,1) and (2,2) and a pair B at (2,6) and (4,6) inside a wall frame, with a target of 5.
 */
public class Exit16Test {

    private Exit16 m_Midlet;

    @Before
    public void launch() {
        // Casting to Exit16 only works if the MIDlet's classes come from the same loader as this
        // test, which is what the system class loader option gives.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "jalsato.Exit16"});
        m_Midlet = (Exit16) MIDletBridge.getCurrentMIDlet();
    }

    private static Object field(Object o, String sName) {
        try {
            // getDeclaredField looks only at the runtime class itself, so every field read here
            // must be declared on the concrete screen or MIDlet class, not inherited.
            Field f = o.getClass().getDeclaredField(sName);
            f.setAccessible(true);
            return f.get(o);
        }
        catch (Exception e) {
            // A missing field or a failed access becomes a test failure, so callers need no
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    private Displayable current() {
        return Display.getDisplay(m_Midlet).getCurrent();
    }

    private void command(String sName) {
        // The named Command field must exist on the current screen, and that screen must be its
        // own CommandListener.
        Displayable d = current();
        ((CommandListener) d).commandAction((Command) field(d, sName), d);
    }

    /** MicroEmulator's event thread shows every screen that is set, so tests wait for it. */
    private void waitFor(Class screen) throws Exception {
        // Polls up to 200 times at 10 ms, about two seconds, and then asserts so that a screen
        // that never appears fails the test.
        for (int i = 0; i < 200 && !screen.isInstance(current()); i++)
            Thread.sleep(10);
        assertTrue(screen.isInstance(current()));
    }

    private void start() throws Exception {
        waitFor(Exit16Title.class);
        command("m_cmdStart");
        waitFor(Exit16Level.class);
    }

    private void keys(int... nKeys) {
        for (int i = 0; i < nKeys.length; i++)
            ((Exit16Level) current()).keyPressed(nKeys[i]);
    }

    private int gameKey(int nAction) {
        // Maps a game action to this device's key code, so arrows and fire need no fixed codes.
        return ((Canvas) current()).getKeyCode(nAction);
    }

    private int[] grid() {
        // Cells are stored row by row in 100 ints with index y*10+x, so (1,1) is 11 and (2,6) is
        // 62.
        return (int[]) field(current(), "m_nLevel");
    }

    private int points() {
        return ((Integer) field(current(), "m_nPoints")).intValue();
    }

    private void assertCursor(int x, int y) {
        assertEquals(x, field(current(), "m_nCX"));
        assertEquals(y, field(current(), "m_nCY"));
    }

    private int saved() throws Exception {
        // Byte 0 of record 1 holds the level plus one: level -1 is saved as 0 and level 99 as 100.
        return m_Midlet.m_rsPersist.getRecord(1)[0];
    }

    /** The level on screen is the shipped record: level -1 is record 101, 0 is 100, n is n. */
    private void assertLevel(int nLevel) throws Exception {
        assertEquals(nLevel, m_Midlet.m_nLevelNumber);
        // 101 records of 101 bytes each: a target byte followed by 100 cell bytes.
        byte[] btAll = new byte[101 * 101];
        new DataInputStream(getClass().getResourceAsStream("/jalsato/Levels/Levels.dat")).readFully(btAll);
        // For example, level 5 starts at 4*101=404, level 0 at 9999 and level -1 at 10100.
        int nStart = ((nLevel == -1) ? 100 : (nLevel == 0) ? 99 : nLevel - 1) * 101;
        // The byte is widened to int so that it boxes to an Integer and can equal the field's
        // boxed value.
        assertEquals((int) btAll[nStart], field(current(), "m_nPointsNeeded"));
        for (int i = 0; i < 100; i++)
            assertEquals("cell " + i, btAll[nStart + 1 + i], grid()[i]);
        assertEquals(0, points());
    }

    private void assertTitleMenu() throws Exception {
        waitFor(Exit16Title.class);
        assertEquals(Boolean.TRUE, field(current(), "m_bMenu"));
    }

    @Test
    public void launchBuildsTilesShowsMenuAndSavesLevelMinusOneOnFirstRun() throws Exception {
        assertTitleMenu();
        for (int i = 0; i < 16; i++)
            assertNotNull("tile " + i, m_Midlet.m_imgTiles[i]);
        // Pieces are raised buttons two pixels smaller than the floor cell
        assertEquals(m_Midlet.m_imgTiles[13].getWidth() - 2, m_Midlet.m_imgTiles[0].getWidth());
        assertEquals(-1, m_Midlet.m_nLevelNumber);
        assertEquals(0, saved());
    }

    @Test
    public void titleExitDestroysTheMidlet() throws Exception {
        waitFor(Exit16Title.class);
        command("m_cmdExit");
        assertNotSame(m_Midlet, MIDletBridge.getCurrentMIDlet());
        try {
            // Exit closes the store, so any access throws; the empty catch is the passing path.
            m_Midlet.m_rsPersist.getNumRecords();
            fail("record store still open");
        }
        catch (RecordStoreNotOpenException e) {
        }
    }

    @Test
    public void titleStartOpensTheLastPlayedLevel() throws Exception {
        start();
        assertLevel(-1);
    }

    @Test
    public void cursorStopsAtEdgesAndHeldPieceMovesOnlyIntoEmptyCells() throws Exception {
        start();
        // The cursor starts at (0,0), so left and up leave it clamped there.
        keys(Canvas.KEY_NUM4, gameKey(Canvas.UP));
        assertCursor(0, 0);
        keys(Canvas.KEY_NUM6, Canvas.KEY_NUM5);
        assertEquals(Boolean.FALSE, field(current(), "m_bHold"));   // a wall is not held
        keys(gameKey(Canvas.DOWN), Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM2);
        assertEquals(Boolean.TRUE, field(current(), "m_bHold"));
        assertCursor(1, 1);                                         // walls block the held piece
        int nA = grid()[11];
        // Fire drops the hold like 5 does, so the right press moves only the cursor; 13 is an
        // empty floor cell.
        keys(gameKey(Canvas.FIRE), Canvas.KEY_NUM6);
        assertCursor(2, 1);
        assertEquals(13, grid()[12]);                               // unheld, only the cursor moved
        assertEquals(nA, grid()[11]);

        // Five downs from (2,1) reach the first B at (2,6).
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        int nB = grid()[62];
        // B is carried down to (2,7) and right to (3,7), which is index 73.
        keys(gameKey(Canvas.FIRE), gameKey(Canvas.DOWN), gameKey(Canvas.RIGHT));
        assertCursor(3, 7);
        assertEquals(13, grid()[62]);
        assertEquals(nB, grid()[73]);
        assertEquals(0, points());
    }

    @Test
    public void matchWipesNeighboursScoresThemAndTheTargetLoadsTheNextLevel() throws Exception {
        start();
        // Down and right reach A at (1,1); the held A then steps right to (2,1), where it touches
        // the A at (3,1) and the A at (2,2), so all three become floor.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM6);
        int[] nGrid = grid();
        assertEquals(13, nGrid[11]);
        assertEquals(13, nGrid[12]);
        assertEquals(13, nGrid[13]);
        assertEquals(13, nGrid[22]);
        assertEquals(3, points());                                  // two neighbours plus the piece
        assertEquals(Boolean.FALSE, field(current(), "m_bHold"));
        assertEquals(-1, m_Midlet.m_nLevelNumber);

        // Five downs reach B at (2,6); holding it and moving right puts it beside B at (4,6),
        // which adds 2 for a total of 5, meets the target, and loads level 0.
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        keys(Canvas.KEY_NUM5, Canvas.KEY_NUM6);
        assertLevel(0);
        assertEquals(1, saved());
    }

    @Test
    public void levelCommandsGoBackToTitleStepLevelsAndRestart() throws Exception {
        start();
        command("m_cmdNext");
        assertLevel(0);
        command("m_cmdPrev");
        assertLevel(-1);
        command("m_cmdPrev");
        command("m_cmdPrev");
        assertEquals(-2, m_Midlet.m_nLevelNumber);                  // Previous stops at -2
        command("m_cmdNext");
        assertLevel(-1);

        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM6);
        assertEquals(3, points());
        // Restart reloads the same level and puts the score back to zero.
        command("m_cmdRestart");
        assertLevel(-1);

        // Exit on a level returns to the title menu; the MIDlet keeps running.
        command("m_cmdExit");
        assertTitleMenu();
    }

    @Test
    public void progressResumesOnANewStartAndAfterLevel99GoesBackToTitleAndLevelMinusOne() throws Exception {
        start();
        // 100 Next steps from level -1 reach level 99, saved as 100.
        for (int i = 0; i < 100; i++)
            command("m_cmdNext");
        assertEquals(99, m_Midlet.m_nLevelNumber);
        assertEquals(100, saved());

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Exit16 old = m_Midlet;
        m_Midlet = (Exit16) MIDletBridge.getCurrentMIDlet();
        assertNotSame(old, m_Midlet);
        start();
        assertLevel(99);

        // Next after level 99 returns to the title and resets the saved progress to level -1.
        command("m_cmdNext");
        assertTitleMenu();
        assertEquals(-1, m_Midlet.m_nLevelNumber);
        assertEquals(0, saved());
    }
}
