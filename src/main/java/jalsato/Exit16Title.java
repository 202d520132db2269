/*
 * Shows a title canvas that first paints an hourglass on white while it builds the game's sixteen
 * tile images into the midlet's shared m_imgTiles array, then shows a menu screen with Start and
 * Exit commands. Initialize forces the hourglass onto the screen, sizes tiles from the screen,
 * loads an icon strip matching that size and renders every tile through DrawTile. ShowMenu sets
 * the flag that paint reads, and Start clears it before handing control to the midlet.
 */
package jalsato;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Exit16Title extends Canvas implements CommandListener
{
    // Private data
    private final Exit16 m_Midlet;
    private final Display m_Display;
    private final Command m_cmdExit;
    private final Command m_cmdStart;
    private Image m_imgHourGlass;
    private int m_nDisplaying = 0;
    /**
     * Selects what paint draws: false gives the hourglass splash, true gives the menu.
     */
    private boolean m_bMenu = false;
    
    // Constructor
    Exit16Title(Exit16 midlet, Display display)
    {
        // Keep the references
        m_Midlet = midlet;
        m_Display = display;
        
        // Register listener for commands
        this.setCommandListener(this);
        
        // Create commands
        m_cmdStart = new Command("Start", Command.SCREEN, 1);
        m_cmdExit = new Command("Exit", Command.EXIT, 1);
        
        // Add the commands to this canvas
        this.addCommand(m_cmdExit);
        this.addCommand(m_cmdStart);
        
        // Grab our hour glass
        m_imgHourGlass = m_Midlet.GetHourGlass();
    }
    
    // Tile loader
    private Image LoadTile(String sTileName)
    {
        // Stays null when the resource cannot be read, after printing a message.
        Image img = null;
        try 
        {
            img = Image.createImage(sTileName);
        }
        catch (IOException e) 
        {
            System.out.println("failed");
        }
        return(img);      
    }

    // Tile drawer
    private Image DrawTile(int nTile, Image iSource, int nWidth, int nHeight)
    {
        // Tiles 0 to 12 are raised blue buttons showing one icon from the strip, 13 is solid dark,
        // 14 is a raised grey tile, 15 is a blank mutable image, and any other value returns null.
        Image i = null;
        if((nTile >= 0) && (nTile <= 12)) {
            // Only icon tiles lose 2 pixels in each dimension; tiles 13 to 15 keep the full size
            // passed in.
            nWidth -= 2;
            nHeight -= 2;
            
            // Create a image of the right size
            i = Image.createImage(nWidth, nHeight);
            
            // Get a graphics context
            Graphics g = i.getGraphics();
            
            // Draw the background
            g.setColor(57, 40, 198);
            g.fillRect(0, 0, nWidth, nHeight);
            
            // Draw the highlight
            g.setColor(255, 255, 255);
            g.drawLine(0, 0, 1, 0);
            g.setColor(123, 117, 198);
            g.drawLine(0, 1, 0, nHeight-2);
            g.drawLine(1, 0, nWidth-2, 0);

            // Draw the lowlight
            g.setColor(16, 4, 140);
            g.drawLine(nWidth - 1, 1, nWidth - 1, nHeight);
            g.drawLine(1, nHeight - 1, nWidth, nHeight - 1);
            
            // Set the clip to center the next graphic
            g.setClip(nWidth / 2 - (iSource.getHeight() / 2), nHeight / 2 - (iSource.getHeight() / 2), iSource.getHeight(), iSource.getHeight());
            g.drawImage(iSource, nWidth / 2 - iSource.getHeight() / 2 - nTile * iSource.getHeight(), nHeight / 2 - iSource.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
        
        // Solid dark tile?
        if(nTile == 13) {
            i = Image.createImage(nWidth, nHeight);
            Graphics g = i.getGraphics();
            g.setColor(8, 0, 66);
            g.fillRect(0, 0, nWidth, nHeight);
        }            
        
        // Grey disabled tile?
        if(nTile == 14) {
            i = Image.createImage(nWidth, nHeight);
            Graphics g = i.getGraphics();
            g.setColor(189, 186, 189);
            g.fillRect(0, 0, nWidth, nHeight);
            
            // Draw the highlight
            g.setColor(255, 255, 255);
            g.drawLine(0, 0, 1, 0);
            g.setColor(222, 223, 222);
            g.drawLine(0, 1, 0, nHeight-2);
            g.drawLine(1, 0, nWidth-2, 0);

            // Draw the lowlight
            g.setColor(123, 125, 123);
            g.drawLine(nWidth - 1, 1, nWidth - 1, nHeight);
            g.drawLine(1, nHeight - 1, nWidth, nHeight - 1);
        }

        // Empty tile?
        if(nTile == 15) {
            i = Image.createImage(nWidth, nHeight);
        }
        
        return i;
    }
    
    // Custom function to initialize the canvas
    public void Initialize()
    {
        // Show the hour glass while the tiles are built
        this.repaint();
        this.serviceRepaints();
        
        // Calc the tile size from the screen size
        int nW = this.getWidth() / 10;
        int nH = this.getHeight() / 10;
        
        if(nW > 16) nW = 16;
        if(nH > 16) nH = 16;
        
        // Pick the icon size and load the icons
        int nG = 0;
        // The icon size is the smaller tile side minus 2, the same border DrawTile removes; 16x16
        // tiles give 14 and the 6x6 strip, while 9x6 tiles give 4 and the 4x4 strip.
        if(nW > nH) nG = nH - 2;
        else nG = nW - 2;
        
        Image im = null;
        System.out.println(nW);
        System.out.println(nH);
        System.out.println(nG);
        if(nG <= 6)
            im = LoadTile("/jalsato/Graphics/4x4.png");
        if(nG > 6 && nG <= 7) 
            im = LoadTile("/jalsato/Graphics/5x5.png");
        if(nG > 7) 
            im = LoadTile("/jalsato/Graphics/6x6.png");
        
        // Array slots match DrawTile's tile codes, so all sixteen entries are filled.
        for(int i = 0; i < 16; i++)
            m_Midlet.m_imgTiles[i] = DrawTile(i, im, nW, nH);
    }
    
    // Switch to the menu screen
    public void ShowMenu()
    {
        // Only queues a repaint; the menu appears on the next paint of this canvas.
        m_bMenu = true;
        this.repaint();
    }
    
    // Drawing stuff
    protected void paint(Graphics g)
    {
        if(!m_bMenu) {
            // Draw the splash screen
            int nX = this.getWidth();
            int nY = this.getHeight();
        
            // Draw the hour glass
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, nX, nY);
            g.drawImage(m_imgHourGlass, nX/2, nY/2, Graphics.VCENTER|Graphics.HCENTER);
        } else {
            // Draw the menu
            int nX = this.getWidth();
            int nY = this.getHeight();
            
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, nX, nY);
            g.setColor(255, 0, 0);
            
            // The title sits a third of the way down, and the three credit lines below stack 11
            // pixels apart up from the bottom edge.
            g.drawString("Exit 16", nX/2, nY/3, Graphics.HCENTER | Graphics.BASELINE);
            
            g.drawString("v0.91 (c) 2004", nX/2, nY - 22, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("Sample Software", nX/2, nY - 11, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("www.sample-games.example", nX/2, nY, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
    
    // Command handling
    public void commandAction(Command c, Displayable d)
    {
        if(c == m_cmdExit)
            m_Midlet.ExitRequested();
        if(c == m_cmdStart) {
            // Clearing the flag means this canvas shows the hourglass again if it is displayed
            // before ShowMenu is called.
            m_bMenu = false;
            m_Midlet.StartGameFromLastPlayed();
        }
    }
}
