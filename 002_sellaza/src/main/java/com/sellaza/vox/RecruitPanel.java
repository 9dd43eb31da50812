/*
 * Builds a translucent recruiting panel with one clickable tile per unit the GUI owner may buy, a
 * gold label, and Undo and Hide buttons. Pressing a tile checks gold, plays a sound and gives
 * control.visuals a UnitStack placer sized to what the gold affords; that tile then becomes the
 * red active one. updateMoney refreshes the label, greys unaffordable tiles, ends buying through
 * doneBuying once gold falls below LEAST_COST, and enables Undo while build commands exist.
 * undoAllBuilds reverts the builds and rebuilds the placer from the active tile, which
 * UnitPanel.activate records in activeUnitPanel.
 */
package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.MultiLineToolTip;
import com.sellaza.widgets.SSButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class RecruitPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener {
    
    /**
     * Its text is replaced by updateMoney; the constructor only sets an initial amount.
     */
    JLabel moneyLeftLabel;
    SSButton undoButton;
    VoxClient control;
    /**
     * Set to null by doneBuying.
     */
    UnitStackGroup boughtUnits;
    Player player;

    /**
     * Static, so each new panel overwrites it for every instance; the constructor sets it to the
     * first buyable unit's cost, and updateMoney ends buying once gold drops below it.
     */
    public static int LEAST_COST = 3;
    public static final float TRANSPARENT_PERCENT = 0.8f;
    
    UnitPanel[] unitPanels;
    /**
     * Set by UnitPanel.activate; clearActiveUnitPanel only removes the red mark and leaves this
     * field set.
     */
    protected UnitPanel activeUnitPanel = null;
    private Point lastMousePressedAt;
    private Point lastMouseMovedAt;
    
    public RecruitPanel(VoxClient control) {
        setBackground( GraphicsTool.transparent( Color.WHITE, TRANSPARENT_PERCENT ) );
            
        this.control = control;
        // Must be set before the tiles are built, because UnitPanel reads the enclosing panel's
        // player for its tint colour.
        this.player = control.getPlayer( control.getGuiOwner() );
        
        List units = control.getGuiWorld().getBuyableUnitsForPlayer( player );
        // Reads index 0, so an empty buyable list throws here.
        LEAST_COST = ((Unit)units.get(0)).getCost();
        
        JPanel unitsPanel = GraphicsTool.getNonOpaqueJPanel();
        unitsPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        
        unitPanels = new UnitPanel[ units.size() ];
        for (int i = 0; i < units.size(); i++) {
            unitPanels[i] = new UnitPanel( (Unit)units.get(i), this );
            unitsPanel.add( unitPanels[i] );
        }
        // Indices 0 to 2 are addressed directly, so fewer than three buyable units throws
        // ArrayIndexOutOfBoundsException.
        unitPanels[0].setToolTipText( "Pawns cost 3. \nBetter at defending." );
        unitPanels[1].setToolTipText( "Knights cost 5. \nMoves 2. Much better on attack." );
        unitPanels[2].setToolTipText( "Castles cost 80. \nRecruit units and epic defence." );
        
        setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 2) );
        setLayout( new BoxLayout( RecruitPanel.this, BoxLayout.Y_AXIS ) );
        add( unitsPanel );
        
        JPanel lowerPanel = GraphicsTool.getNonOpaqueJPanel();
        lowerPanel.setToolTipText("Recruit new units onto your Castles");
        lowerPanel.setLayout( new BoxLayout( lowerPanel, BoxLayout.Y_AXIS ) );
        lowerPanel.setBorder( BorderFactory.createLineBorder(Color.DARK_GRAY, 1) );
        
        moneyLeftLabel = new JLabel( control.getGuiWorld().getPlayerMoney(player) + " Gold");
        moneyLeftLabel.setOpaque(false);
        moneyLeftLabel.setAlignmentX( 0.5f );
        lowerPanel.add( moneyLeftLabel );
        
        JPanel buttonRow = GraphicsTool.getNonOpaqueJPanel( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
        undoButton = new SSButton( Translator.getString("Undo") );
        undoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Calls the panel's own undoAllBuilds, which also refreshes the placer.
                undoAllBuilds(player);
            }
        });
        undoButton.setBackground( GraphicsTool.TRANSPARENT );
        undoButton.setOpaque( false );
        undoButton.setFocusable( false );
        buttonRow.add( undoButton );
        
        SSButton button = new SSButton( Translator.getString("Hide") );
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doneBuying();
            }
        });
        button.setBackground( GraphicsTool.TRANSPARENT );
        button.setOpaque( false );
        button.setFocusable( false );
        buttonRow.add( button );
        
        lowerPanel.add( buttonRow );
        
        add( lowerPanel );
        
        debug("new RecruitPanel");
        // Sizes the panel to its layout's preferred size, because callers may place it without a
        // layout manager.
        setSize( getPreferredSize() );
        
    }
    
    /**
     * Returns false without changing anything when the unit costs more than the player's gold, so
     * the caller does not activate the tile.
     */
    public boolean clickedOnUnit( Unit u ) {
        
        if ( u.getCost() > control.getGuiWorld().getPlayerMoney(player) ) {
            VoxClient.invalidSound.play();
            return false;
        }

        VoxClient.clickSound.play();
        
        // Integer division gives how many units the gold buys, e.g. 17 gold and cost 5 give 3
        // units.
        int number = control.getGuiWorld().getPlayerMoney(player) / u.getCost();
        // Forts and castles are placed one at a time, whatever the gold allows.
        if (u.isFort() || u.isCastle()) {
            number = 1;
        }
        UnitStack placer = new UnitStack( u, number );
        control.visuals.setPlacerUnits( placer );
        
        return true;
    }
    
    /**
     * Call after gold changes, so that the label, the grey tiles and the Undo button match the
     * world.
     */
    public void updateMoney() {
        int moneyLeft = control.getGuiWorld().getPlayerMoney(player);
        
        SS.debug("RecruitPanel.updateMoney: " + moneyLeft, 1);
        moneyLeftLabel.setText( Translator.getString("Recruitwith") + " " + moneyLeft + " " + Translator.getString("Gold") );
        
        for (int i = 0; i < unitPanels.length; i++) {
            // A tile is greyed when its cost exceeds the gold, e.g. 4 gold greys a tile costing 5.
            unitPanels[i].setGrey( moneyLeft < unitPanels[i].unit.getCost() );
        }
        
        // Closes the buying step automatically once even the LEAST_COST unit is out of reach.
        if ( moneyLeft < LEAST_COST )
            doneBuying();
            
        undoButton.setEnabled( control.getGuiWorld().hasBuildCommands() );
    }
    
    /**
     * Clears the red mark and bought units, then lets control leave buying mode.
     */
    public void doneBuying() {
        clearActiveUnitPanel();
        boughtUnits = null;
        control.doneBuying();
    }
    
    public void clearActiveUnitPanel() {
        if ( activeUnitPanel != null ) {
            activeUnitPanel.red = false;
            activeUnitPanel.repaint();
        }
    }
    
    /**
     * Undoes every build of the player, then rebuilds the placer for the active unit from the
     * restored gold. If no unit has been clicked yet, only the builds are undone.
     */
    public void undoAllBuilds( Player player ) {
        control.getGuiWorld().undoAllBuilds( player );
        control.visuals.repaint();
        control.commandUndone();
        
        undoButton.setEnabled( false );
        
        if ( activeUnitPanel == null )
            return;
        Unit u = activeUnitPanel.unit;
        // Same sizing as clickedOnUnit, e.g. 20 restored gold at cost 3 gives 6 units, and forts
        // or castles give 1.
        int number = control.getGuiWorld().getPlayerMoney(player) / u.getCost();
        if (u.isFort() || u.isCastle()) {
            number = 1;
        }
        UnitStack placer = new UnitStack( u, number );
        control.visuals.setPlacerUnits( placer );
    }
    
    private Random rand = new Random();
    
    
    // -----------------------------------------------------------------------------------------------
    // Mouse Methods
    
    public void mousePressed(MouseEvent e) {
        debug( "mousePressed" );
        lastMousePressedAt = e.getPoint();
        
        repaint();
    }
    public void mouseClicked(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {
        SS.debug("mouse entered visuals buying");}
    public void mouseExited(MouseEvent e) {}
    public void mouseDragged(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) {}
    
    /**
     * Always true, so the panel can take keyboard focus whatever setFocusable was given.
     */
    public boolean isFocusable() {
        return true;
    }
    
    // -----------------------------------------------------------------------------------------------
    // Key Methods
    
     public void keyPressed( KeyEvent e ) {
    }
    
    public void keyReleased( KeyEvent e ) {
    }
    
    public void keyTyped( KeyEvent e ) {
    }
    
    // -----------------------------------------------------------------------------------------------
    // Debug Methods
    
    public String toString() {
        return "<RecruitPanel>";
    }
    
    /**
     * Prints to standard output, prefixed by toString.
     */
    private void debug(Object output) {
        System.out.println( this + ": " + output );
    }
    
    /**
     * One tile for a unit: a title, a 50 by 50 image tinted with the player's colour, and a press
     * handler that makes it the active tile.
     */
    private class UnitPanel extends JPanel {
        
        protected Unit unit;
        protected boolean grey = false;
        protected boolean red = false;
        protected RecruitPanel vb;
        
        public UnitPanel( Unit u, RecruitPanel vb ) {
            this.vb = vb;
            unit = u;
            setOpaque( false );
            setLayout( new BorderLayout() );

            JPanel textPanel = GraphicsTool.getNonOpaqueJPanel();
            textPanel.setLayout( new BoxLayout( textPanel, BoxLayout.Y_AXIS ) );

            // The copy is final so the anonymous listener can capture it.
            final Unit clickedUnit = u;
            JLabel title = GraphicsTool.getJLabelWithFont( u.toString(), Visuals.sansSerifBold12 );
            title.setAlignmentX( 0.5f );
            textPanel.add( title );
            
            JPanel imagePanel = GraphicsTool.getNonOpaqueJPanel();
            // Loads the image from the current theme folder, tints it with the player's colour at
            // 0.3, and scales it to 50 by 50.
            imagePanel.add( new JLabel( scale50( GraphicsTool.getManagedImageColored( "Themes/" + control.visuals.currentTheme + "/" + u.getImageFilename(), player.getColor(), 0.3f ) ) ) );
            // Reserves the unit's own width and height, not the 50 by 50 icon size.
            imagePanel.setPreferredSize( new Dimension( u.getWidth(), u.getHeight() ) );
            
            add( textPanel, BorderLayout.NORTH );
            add( imagePanel, BorderLayout.CENTER );
            
            final RecruitPanel owner = vb;
            addMouseListener( new MouseListener() {
                public void mousePressed( MouseEvent e ) {
                    // Activates the tile only if the purchase check passed; clearing first removes
                    // the red mark from the previous tile.
                    if ( clickedOnUnit( clickedUnit ) ) {
                        owner.clearActiveUnitPanel();
                        activate();
                    }
                }
                public void mouseClicked(MouseEvent e) {}
                public void mouseReleased(MouseEvent e) {}
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
            });
            
            setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder(Color.DARK_GRAY, 1), BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) ) );
            setMinimumSize( new Dimension( 118, 90 ) );
            // Keeps the width the layout wants but fixes the height at 90.
            setPreferredSize( new Dimension( (int)getPreferredSize().getWidth(), 90 ) );
        }
        
        /**
         * Stretches the image to 50 by 50 in ARGB without keeping its aspect ratio, then disposes
         * the graphics context.
         */
        private ImageIcon scale50( Image src ) {
            int w = 50;
            int h = 50;
            int type = BufferedImage.TYPE_INT_ARGB;
            BufferedImage dst = new BufferedImage(w, h, type);
            Graphics2D g2 = dst.createGraphics();
            g2.drawImage( src, 0, 0, w, h, this );
            g2.dispose();
            return new ImageIcon( dst );
        }
        
        /**
         * Uses a MultiLineToolTip bound to this tile instead of the default tooltip; the tile
         * texts contain line breaks.
         */
        public JToolTip createToolTip() {
            MultiLineToolTip tip = new MultiLineToolTip();
            tip.setComponent( UnitPanel.this );
            return tip;
        }
        
        /**
         * Greying also drops the red mark, so an unaffordable tile never shows as selected,
         * although activeUnitPanel is left unchanged.
         */
        protected void setGrey( boolean b ) {
            grey = b;
            if ( grey )
                red = false;
            repaint();
        }
        
        public void paintChildren( Graphics graphics ) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            
            // The red fill is drawn before the children so it sits behind the title and image.
            if ( red ) {
                g.setColor( new Color( 0.8f, 0f, 0f, 0.8f ) );
                g.fillRect( 0, 0, getWidth(), getHeight() );
            }
            
            super.paintChildren( graphics );
            
            // The grey overlay is drawn after the children so it dims the title and image too.
            if ( grey ) {
                g.setColor( GraphicsTool.transparent( Color.DARK_GRAY, 0.8f ) );
                g.fillRect( 0, 0, getWidth(), getHeight() );
            }
        }
        
        public void paintComponent( Graphics graphics ) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            
            super.paintComponent( graphics );
        }
        
        
        /**
         * Records this tile as the owner's active tile, which undoAllBuilds uses to rebuild the
         * placer.
         */
        public void activate() {
            vb.activeUnitPanel = this;
            red = true;
            repaint();
        }
    }
}
