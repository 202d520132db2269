/*
 * Draws and runs one puzzle level on a 10x10 grid, where each cell holds a tile index: 0 to 12 are
 * blocks that can be picked up and 13 is an empty cell. The player moves a cursor, picks up a
 * block with 5 or FIRE, and can push it only into an empty neighbouring cell. After each key, the
 * block in hand is compared with its four neighbours; a match scores points, flashes, and empties
 * the matched cells. Play reads a level's score target and grid from a resource file, and Idle
 * switches painting to an hourglass while the MIDlet prepares the next level. Commands and
 * reaching the score target are passed on to the MIDlet's LevelFinished.
 */
package jalsato;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Exit16Level extends Canvas implements CommandListener {

    private final Exit16 m_Midlet;
    private final Display m_Display;   // The display for this MIDlet
    private final Command m_cmdPrev;
    private final Command m_cmdNext;
    private final Command m_cmdExit;
    private final Command m_cmdRestart;
    private Image m_imgHourGlass;

    /**
     * False makes paint draw only the hourglass; Play sets it to true and Idle sets it back to
     * false.
     */
    private boolean m_bPlaying = false;
    private int m_nLevelNumber = -3;
    private int m_nPoints = 0;
    /**
     * Replaced in Play by the first byte of the level entry, read as a signed byte, so targets
     * above 127 cannot be stored.
     */
    private int m_nPointsNeeded = 10000;

    /**
     * One hundred cells in row-major order: cell (x, y) is at index y*10+x.
     */
    private int[] m_nLevel;
    /**
     * Cursor column and row, each kept in 0 to 9 by MoveCursor.
     */
    private int m_nCX = 0;
    private int m_nCY = 0;
    /**
     * True while a block is held; cursor moves then drag the block, and the cursor is drawn green
     * instead of red.
     */
    private boolean m_bHold = false;

    private int m_xOffset = 0;
    private int m_yOffset = 0;
    private int m_xTile = 0;
    private int m_yTile = 0;
    
    /**
     * Copied from CheckAdjacentBlocks for the wipe-out animation; while m_bWipeOut is true, paint
     * redraws only the cursor cell and the matched neighbours.
     */
    private boolean m_bLeft, m_bRight, m_bAbove, m_bBelow, m_bWipeOut;
    /**
     * Alternates during the flash between drawing empty tiles and drawing the blocks nudged toward
     * the cursor.
     */
    private boolean m_bDrawBox;

    Exit16Level(Exit16 midlet, Display display, int xTile, int yTile ) {
        // Create the menu commands

        m_Midlet = midlet;
        m_Display = display;

        setCommandListener(this);

        m_cmdPrev = new Command("Previous", Command.SCREEN, 2);
        m_cmdNext = new Command("Next", Command.SCREEN, 2);
        m_cmdExit = new Command("Exit", Command.EXIT, 1);
        m_cmdRestart = new Command("Restart", Command.SCREEN, 1);
        
        addCommand(m_cmdExit);
        addCommand(m_cmdRestart);
        addCommand(m_cmdPrev);
        addCommand(m_cmdNext);

        m_imgHourGlass = m_Midlet.GetHourGlass();
        m_nLevel = new int[100];
        
        // Get tile dimensions
        m_xTile = xTile;
        m_yTile = yTile;
        // Centres the 10-tile grid; for example, a width of 176 with 16-pixel tiles gives
        // (176-160)/2 = 8.
        m_xOffset = (getWidth()-(m_xTile*10))/2;
        m_yOffset = (getHeight()-(m_yTile*10))/2;
    }


    private boolean LoadTile(String sTileName, Image img) {
    	System.out.println(sTileName);
    	boolean bReturn = true;
    	try
    	{
    		img = Image.createImage(sTileName);
    	}
    	catch(IOException e) {
    		bReturn = false;
    	}
    	return bReturn;
    }


    /**
     * Moves the cursor one cell in the given direction if it stays on the grid. While holding, it
     * moves only if the target cell is empty (13): the held block is swapped into that cell so it
     * travels with the cursor, and a filled target leaves everything unchanged. A zero move just
     * repaints the cursor cell.
     */
    private boolean MoveCursor(int nDX, int nDY) {


        int xOld = m_nCX;
        int yOld = m_nCY;

        if(nDX < 0) {
            if(m_nCX > 0) {
                if(m_bHold==false) {
                    m_nCX--;
                }
                else {
                    if(m_nLevel[(yOld*10)+xOld-1] == 13) {

                        m_nLevel[(yOld*10)+xOld-1] = m_nLevel[(yOld*10)+xOld];
                        m_nLevel[(yOld*10)+xOld] = 13;

                        m_nCX--;
                    }
                }
            }
        }
        if(nDX > 0) {
            if(m_nCX < 9) {
                if(m_bHold==false) {
                    m_nCX++;
                }
                else {
                    if(m_nLevel[(yOld*10)+xOld+1] == 13) {

                        m_nLevel[(yOld*10)+xOld+1] = m_nLevel[(yOld*10)+xOld];
                        m_nLevel[(yOld*10)+xOld] = 13;

                        m_nCX++;
                    }
                }
            }
        }
        if(nDY < 0) {
            if(m_nCY > 0) {
                if(m_bHold==false) {
                    m_nCY--;
                }
                else {
                    if(m_nLevel[((yOld-1)*10)+xOld] == 13) {

                        m_nLevel[((yOld-1)*10)+xOld] = m_nLevel[(yOld*10)+xOld];
                        m_nLevel[(yOld*10)+xOld] = 13;
                        
                        m_nCY--;
                    }
                }
            }
        }
        if(nDY > 0) {
            if(m_nCY < 9) {
                if(m_bHold==false) {
                    m_nCY++;
                }
                else {
                    if(m_nLevel[((yOld+1)*10)+xOld] == 13) {

                        m_nLevel[((yOld+1)*10)+xOld] = m_nLevel[(yOld*10)+xOld];
                        m_nLevel[(yOld*10)+xOld] = 13;
                        
                        m_nCY++;
                    }
                }
            }
        }

        // Get upper left hand coords
        int pXs, pYs;
        // The repaint area starts at the smaller of the old and new cell, so it covers both.
        if(m_nCX > xOld) {
            pXs = xOld;
        }
        else {
            pXs = m_nCX;
        }
        if(m_nCY > yOld) {
            pYs = yOld;
        }
        else {
            pYs = m_nCY;
        }

        // Get width and height
        int sX = m_xTile;
        int sY = m_yTile;

        // Widened by one tile along the axis of movement. For example, moving right from column 3
        // repaints columns 3 and 4, two tiles wide.
        if(nDX != 0)
            sX += m_xTile;
        if(nDY != 0)
            sY += m_yTile;
        
        repaint(pXs * m_xTile + m_xOffset, pYs * m_yTile + m_yOffset, sX, sY);

        return true;
    }


    protected void paint(Graphics g) {
        
        if (m_bWipeOut) {
            // The box phase draws empty tiles over the matched cells. The other phase draws the
            // held block's tile in each of them, shifted 2 pixels toward the cursor compared with
            // the normal 1-pixel inset.
            if (m_bDrawBox) {
                g.drawImage(m_Midlet.m_imgTiles[13], m_nCX * m_xTile + m_xOffset, m_nCY*m_yTile + m_yOffset, Graphics.TOP | Graphics.LEFT);
                if (m_bAbove)
                    g.drawImage(m_Midlet.m_imgTiles[13], m_nCX * m_xTile + m_xOffset, (m_nCY-1)*m_yTile + m_yOffset, Graphics.TOP | Graphics.LEFT);
                if (m_bBelow)
                    g.drawImage(m_Midlet.m_imgTiles[13], m_nCX * m_xTile + m_xOffset, (m_nCY+1)*m_yTile + m_yOffset, Graphics.TOP | Graphics.LEFT);
                if (m_bLeft)
                    g.drawImage(m_Midlet.m_imgTiles[13], (m_nCX-1)*m_xTile + m_xOffset, m_nCY*m_yTile + m_yOffset, Graphics.TOP | Graphics.LEFT);
                if (m_bRight)
                    g.drawImage(m_Midlet.m_imgTiles[13], (m_nCX+1)*m_xTile + m_xOffset, m_nCY*m_yTile + m_yOffset, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(m_Midlet.m_imgTiles[m_nLevel[m_nCY*10+m_nCX]], m_nCX * m_xTile + m_xOffset + 1, m_nCY*m_yTile + m_yOffset + 1, Graphics.TOP | Graphics.LEFT);
                if (m_bAbove)
                    g.drawImage(m_Midlet.m_imgTiles[m_nLevel[m_nCY*10+m_nCX]], m_nCX * m_xTile + m_xOffset + 1, (m_nCY-1)*m_yTile + m_yOffset + 3, Graphics.TOP | Graphics.LEFT);
                if (m_bBelow)
                    g.drawImage(m_Midlet.m_imgTiles[m_nLevel[m_nCY*10+m_nCX]], m_nCX * m_xTile + m_xOffset + 1, (m_nCY+1)*m_yTile + m_yOffset - 1, Graphics.TOP | Graphics.LEFT);
                if (m_bLeft)
                    g.drawImage(m_Midlet.m_imgTiles[m_nLevel[m_nCY*10+m_nCX]], (m_nCX-1)*m_xTile + m_xOffset + 3, m_nCY*m_yTile + m_yOffset + 1, Graphics.TOP | Graphics.LEFT);
                if (m_bRight)
                    g.drawImage(m_Midlet.m_imgTiles[m_nLevel[m_nCY*10+m_nCX]], (m_nCX+1)*m_xTile + m_xOffset - 1, m_nCY*m_yTile + m_yOffset + 1, Graphics.TOP | Graphics.LEFT);
            }
            // Returns early so the rest of the grid stays as last painted instead of being cleared
            // to white.
            return;
        }
        if (m_bPlaying) {
            int nX = getWidth();
            int nY = getHeight();

            g.setColor(255, 255, 255);
            g.fillRect(0, 0, nX, nY);


            // Draw the playing field
            for(int x=0; x < 10; x++) {
                for(int y=0; y < 10; y++) {
                	// Values 13 and above are drawn as they are; blocks are drawn over an empty
                	// tile with a 1-pixel inset.
                	if (m_nLevel[(y*10)+x] >= 13) {
                		g.drawImage(m_Midlet.m_imgTiles[m_nLevel[(y*10)+x]], x*m_xTile + m_xOffset, y*m_yTile + m_yOffset,  Graphics.TOP | Graphics.LEFT);
                	}
                	else {
                		g.drawImage(m_Midlet.m_imgTiles[13], x*m_xTile + m_xOffset, y*m_yTile + m_yOffset, Graphics.TOP | Graphics.LEFT);
                		g.drawImage(m_Midlet.m_imgTiles[m_nLevel[(y*10)+x]], x*m_xTile+1 + m_xOffset, y*m_yTile+1 + m_yOffset, Graphics.TOP | Graphics.LEFT);
                	}
                }
            }

            // Cursor
            if (m_bHold==false) {
                g.setColor(255, 0, 0);
            }
            else {
                g.setColor(0, 255, 0);
            }
            // The width and height are one less than the tile, so the outline stays inside the
            // cursor cell.
            g.drawRect(m_nCX * m_xTile + m_xOffset, m_nCY*m_yTile + m_yOffset, m_xTile-1, m_yTile-1);
        }
        else {
            int nX = getWidth();
            int nY = getHeight();

            // Hour glass!
            g.setColor(255, 255, 255);

            g.drawImage(m_imgHourGlass, nX/2, nY/2, Graphics.VCENTER | Graphics.HCENTER);
        }
        
    }

    /**
     * Keypad digits 2, 4, 6 and 8 move the cursor and 5 picks up or drops a block. If none of them
     * matched, the key's game action is used instead.
     */
    public void keyPressed(int keyCode) {

        boolean bDone = false;

        switch(keyCode) {
            case KEY_NUM4:
                MoveCursor(-1,0);
                bDone = true;
                break;
            case KEY_NUM6:
                MoveCursor(1,0);
                bDone = true;
                break;
            case KEY_NUM2:
                MoveCursor(0,-1);
                bDone = true;
                break;
            case KEY_NUM8:
                MoveCursor(0,1);
                bDone = true;
                break;
            case KEY_NUM5:

                // Holding toggles only on a block (0 to 12); on any other cell the hold is always
                // released.
                if(m_nLevel[(m_nCY*10)+m_nCX] >= 0
                        && m_nLevel[(m_nCY*10)+m_nCX] <= 12) {

                    if(m_bHold == false) {
                        m_bHold = true;
                        MoveCursor(0,0);
                    }
                    else {
                        m_bHold = false;
                        MoveCursor(0,0);
                    }
                } 
                else {
                    m_bHold = false;
                    MoveCursor(0,0);
                }
                bDone = true;
                break;


            default:
                break;
        }

        if(!bDone) {

            int gameAction = getGameAction(keyCode);

            switch (gameAction) {
                case UP:
                    MoveCursor(0,-1);
                    break;
                case DOWN:
                    MoveCursor(0,1);
                    break;
                case LEFT:
                    MoveCursor(-1,0);
                    break;
                case RIGHT:
                    MoveCursor(1,0);
                    break;
                case FIRE:

                    if(m_nLevel[(m_nCY*10)+m_nCX] >= 0
                            && m_nLevel[(m_nCY*10)+m_nCX] <= 12) {

                        if(m_bHold == false) {
                            m_bHold = true;
                            MoveCursor(0,0);
                        }
                        else {
                            m_bHold = false;
                            MoveCursor(0,0);
                        }
                    }
                    else {
                        m_bHold = false;
                        MoveCursor(0,0);
                    }
                    break;
                default:
                    break;
            }
        }
        // Paints the move before checking for matches, so the block is seen in its new cell before
        // the flash starts.
        serviceRepaints();
        CheckAdjacentBlocks();
    }

    /**
     * When a block is held, compares it with its in-grid orthogonal neighbours and removes every
     * matching cell together with the block itself. The score target is then checked, even when
     * nothing matched.
     */
    public void CheckAdjacentBlocks() {
    	
    	boolean bAbove = false, bBelow = false, bLeft = false, bRight = false;

        int nCurrent = m_nLevel[(m_nCY*10)+m_nCX];

        if(nCurrent >= 0 && nCurrent <= 12) {

            if (m_bHold) {
                // Look 'left'
                if(m_nCX > 0) {

                    if(m_nLevel[(m_nCY*10)+m_nCX-1] == nCurrent) {
                        // Match!
                        bLeft = true;
                    }
                }

                // Look 'right'
                if(m_nCX < 9) {

                    if(m_nLevel[(m_nCY*10)+m_nCX+1] == nCurrent) {
                        // Match!
                        bRight = true;
                    }
                }

                // Look up
                if(m_nCY > 0) {

                    if(m_nLevel[((m_nCY-1)*10)+m_nCX] == nCurrent) {
                        // Match!
                        bAbove = true;
                    }
                }

                // Look down
                if(m_nCY < 9) {

                    if(m_nLevel[((m_nCY+1)*10)+m_nCX] == nCurrent) {
                        // Match!
                        bBelow = true;
                    }
                }

                // Scores one point per matching neighbour plus one for the held block; for
                // example, matches above and to the left give 3 points.
                if(bAbove || bBelow || bLeft || bRight) {

                    if(bAbove) {
                        m_nPoints++;
                    }
                    if(bBelow) {
                        m_nPoints++;
                    }
                    if(bLeft) {
                        m_nPoints++;
                    }
                    if(bRight) {
                        m_nPoints++;
                    }
                    m_nPoints++;
                    
                    // The hold is released, so the emptied cell is not dragged afterwards.
                    m_bHold = false;
                    
                    m_bWipeOut = true;
                    m_bLeft = bLeft;
                    m_bAbove = bAbove;
                    m_bBelow = bBelow;
                    m_bRight = bRight;

                    // Three flash cycles of 200 ms each, slept on the calling thread. For
                    // keyPressed this is the UI event thread, so input waits about 600 ms.
                    try {
                	    for (int i = 0; i < 3; i++) {
                	        m_bDrawBox = true;
                	        repaint();
                            serviceRepaints();
                            Thread.sleep(100);
                	        m_bDrawBox = false;
                	        repaint();
                            serviceRepaints();
                            Thread.sleep(100);
                	    }
                    }
                    catch (Exception e) {
                    	e.printStackTrace();
                    }
                    
                    // Wipe out!
                    m_bDrawBox = true;
                    repaint();
                    serviceRepaints();
                    m_bWipeOut = false;

                    m_nLevel[(m_nCY*10)+m_nCX] = 13;
                    if(bLeft) {
                        m_nLevel[(m_nCY*10)+m_nCX-1] = 13;
                    }
                    if(bRight) {
                        m_nLevel[(m_nCY*10)+m_nCX+1] = 13;
                    }
                    if(bAbove) {
                        m_nLevel[((m_nCY-1)*10)+m_nCX] = 13;
                    }
                    if(bBelow) {
                        m_nLevel[((m_nCY+1)*10)+m_nCX] = 13;
                    }

                    // Repaints only the cursor cell; the neighbours were already painted empty in
                    // the last box phase.
                    MoveCursor(0,0);
                }
            }
        }
        // Reaching the target asks the MIDlet to advance, which loads the next level into this
        // same canvas.
        if(m_nPoints >= m_nPointsNeeded) {

            // WIN!
            m_Midlet.LevelFinished(1);
        }
    }


    public void commandAction(Command command, Displayable displayable) {

        // Cleared first because Play does not reset the hold or the cursor position, which carry
        // over to the next level.
        m_bHold = false;
        
        if (command == m_cmdExit) {
            m_Midlet.LevelFinished(0);
        }
        if (command == m_cmdPrev) {
            m_Midlet.LevelFinished(2);
        }
        if (command == m_cmdNext) {
            m_Midlet.LevelFinished(1);
        }

        if (command == m_cmdRestart) {
            m_Midlet.LevelFinished(3);
        }
    }



    /**
     * Must be followed by a repaint to show the hourglass; the MIDlet does this before each Play.
     */
    public void Idle() {
        m_bPlaying = false;
    }



    /**
     * Maps level numbers to entries in the level file, numbered from 1. Level -1 reads entry 101,
     * level 0 reads entry 100, and others read their own number.
     */
    public void Play(int nLevelNumber) {

        m_nLevelNumber = nLevelNumber;

        m_bPlaying = true;

        int nLoadLevel = m_nLevelNumber;
        if(nLoadLevel == -1) {
            nLoadLevel = 101;
        }
        if(nLoadLevel == 0) {
            nLoadLevel = 100;
        }

        String file = "/jalsato/Levels/Levels.dat";

        try {

            InputStream stream = this.getClass().getResourceAsStream(file);
            DataInputStream reader = new DataInputStream(stream);

            // Skip to the requested level (101 bytes per level)
            reader.skip((nLoadLevel-1) * 101);

            m_nPointsNeeded = reader.readByte();
            // Points restart at zero for every load, including a restart.
            m_nPoints = 0;

            for(int i=0; i<10; i++) {
                for(int j=0; j<10; j++) {

                    // Rows come first in the file, so the i-th group of ten bytes fills row i.
                    m_nLevel[(i*10)+j] = reader.readByte();
                }
            }

            reader.close();
            reader = null;
            stream = null;
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        // Paints the loaded grid now that m_bPlaying is true.
        repaint();
    }
}
