/*
 * Runs the game's MIDlet lifecycle: it shows the title screen, restores the last reached level
 * from a one-record store named LastLevel, and swaps the display between the title and a level
 * canvas. The level canvas reports back through LevelFinished with an action code, and this class
 * updates the shared level number, saves progress and asks the canvas to show the chosen level.
 * The canvas reads its tile images, and their size, from the shared m_imgTiles array.
 */
package jalsato;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Exit16 extends MIDlet implements CommandListener {

    private Command exitCommand;   // The exit command
    private Display display;       // The display for this MIDlet
    private Exit16Title title;   // The opening title
    private Exit16Level level;

    /**
     * Level being played, starting at -1 when nothing is saved; the store keeps this value plus
     * one, so levels -1 to 99 are saved as bytes 0 to 100.
     */
    int m_nLevelNumber = -1;
    private Image m_imgHourGlass;

    /**
     * Sixteen slots indexed by tile value; the level canvas uses index 13 as the empty cell and
     * index 15 for the tile size.
     */
    public Image[] m_imgTiles;

    RecordStore m_rsPersist = null;

    public Exit16() {
        // Create the menu commands and set up the display
        display = Display.getDisplay(this);
        exitCommand = new Command("Exit", Command.EXIT, 2);
    }


    public void startApp() {

        try {
            m_imgHourGlass = Image.createImage("/jalsato/Graphics/Hourglass.png");
        }
        catch(IOException e){
            System.out.println("ioexcpt");
        }

        // Create the title screen and register the listeners

        title = new Exit16Title(this, display);
        display.setCurrent(title);

        m_imgTiles = new Image[16];

        title.Initialize();

        try {
            // Opens the store, creating it if needed; it holds one record of a single byte.
            m_rsPersist =  RecordStore.openRecordStore("LastLevel", true);

            // On first run, writes byte 0 (level -1 plus one) so record 1 exists for later
            // setRecord calls.
            if(m_rsPersist.getNumRecords() == 0) {
                m_nLevelNumber = -1;
                int nCurrentSave = m_nLevelNumber;
                nCurrentSave++;

                byte[] btNow = new byte[1];
                btNow[0] = (byte) nCurrentSave;
                m_rsPersist.addRecord(btNow, 0, 1);
            }
            else {

                byte[] btReturnData = m_rsPersist.getRecord(1);
                // Subtracts the stored offset, so a stored 5 resumes level 4.
                m_nLevelNumber = btReturnData[0] - 1;
            }
        }
        catch (Exception e) {
            // On failure m_nLevelNumber stays at -1 and m_rsPersist may still be null.
            e.printStackTrace();
        }

        title.ShowMenu();
    }

    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {

        if(m_rsPersist != null) {

            try {
                // Failures while closing are ignored because the MIDlet is going away anyway.
                m_rsPersist.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Check which screen this command came from
        if (command == exitCommand) {
            // notifyDestroyed does not call destroyApp, so the store is closed here first.
            destroyApp(false);
            notifyDestroyed();
        }
    }

    void ExitRequested() {
        destroyApp(false);
        notifyDestroyed();
    }

    public Image GetHourGlass() {
        return m_imgHourGlass;
    }

    public void StartGameFromLastPlayed() {

        // Tile size comes from m_imgTiles[15], so that slot must hold an image before this call.
        level = new Exit16Level(this, display, m_imgTiles[15].getWidth(), m_imgTiles[15].getHeight());
        display.setCurrent(level);
        // Paints once while the canvas is not yet playing, so the hourglass is visible while Play
        // reads the level file.
        level.repaint();
        level.serviceRepaints();
        title = null;

        level.Play(m_nLevelNumber);
    }

    /**
     * Action codes from the canvas: 0 returns to the title, 1 advances a level and saves it, 2
     * goes back a level, 3 replays the current level.
     */
    public void LevelFinished(int nAction) {

        if (nAction == 0) {
            // Back to the title screen
            title = new Exit16Title(this, display);
            display.setCurrent(title);
            level = null;

            title.ShowMenu();


        }
        if (nAction == 1) {

            // If they just finished level 99, go back to the title screen instead.
            if(m_nLevelNumber == 99) {

                // Back to the title screen
                title = new Exit16Title(this, display);
                display.setCurrent(title);
                level = null;

                title.ShowMenu();

                // Set to -2 so the increment below gives -1 and saves byte 0, restarting progress
                // at the first entry; level is already null, so nothing is played.
                m_nLevelNumber = -2;
            }

            if(m_nLevelNumber < 99) {

                // Advancing from level 4 gives 5 and writes byte 6 into record 1.
                m_nLevelNumber++;
                int nCurrentSave = m_nLevelNumber;
                nCurrentSave++;

                byte[] btNow = new byte[1];
                btNow[0] = (byte) nCurrentSave;
                try {
                    m_rsPersist.setRecord(1, btNow, 0, 1);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // Loading icon; after level 99 the title is shown and there is no level to load
                if(level != null) {
                    level.Idle();
                    level.repaint();
                    level.serviceRepaints();

                    level.Play(m_nLevelNumber);
                }
            }
        }
        if (nAction == 2) {

            // Going back stops at -2 and is not saved, so the store only records forward moves.
            if (m_nLevelNumber > -2) {
                m_nLevelNumber--;

                level.Idle();
                level.repaint();
                level.serviceRepaints();

                level.Play(m_nLevelNumber);
            }
        }
        // Reloading the same level resets the grid and the points to the file's values.
        if (nAction == 3) {

            // Loading icon
            level.Idle();
            level.repaint();
            level.serviceRepaints();

            level.Play(m_nLevelNumber);
        }

    }
}
