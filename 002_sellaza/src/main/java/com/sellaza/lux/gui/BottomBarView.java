/*
 * Paints the 34-pixel black strip along the bottom of the game window. While cards mode is on it
 * shows card text, while continent mode is on it shows a description, and otherwise, once
 * setColors has supplied player colors, it shows a bar whose segments are sized by each player's
 * army count from the controller's stats. Apart from that bar, a row of army tokens can be drawn
 * from the left edge for a pending pool set by setFluxBox. getNumberSelectedArmies totals the
 * selected tokens by walking the same 100/50/10/5/1 breakdown that paintComponent draws. The mode
 * setters only change flags and request a repaint; all drawing happens in paintComponent.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JPanel;

// The black bar at the bottom of the window

                    public class BottomBarView extends JPanel
                        {
                    /**
                     * Read back from the bounds in the constructor; because setSize is overridden
                     * to force a height of 34, this is 34 after construction, giving 28-pixel
                     * colored boxes at y=3.
                     */
                    private  int bottomBarHeight;
                    private	Image shine;
                    /**
                     * False until setColors runs and again after clearView; while false the turn
                     * bar is skipped, so paintComponent does not read the widths and colors arrays
                     * before setColors has created them.
                     */
                    private	boolean	colorsAreSet;
                    /**
                     * Pixel width shared by all player segments; calculateWidths scales army
                     * counts to it, and repaintColors limits its repaint to it plus 5.
                     */
                    private int usableTurnBoxWidth;
                    /**
                     * Index of the player drawn leftmost in the turn bar; the others follow in
                     * wrapping index order.
                     */
                    private int currentPlayer;
                    /**
                     * Static, so shared by every instance and reset to 0 by each constructor; only
                     * mode 0 fills the widths in calculateWidths.
                     */
                    private static int turnBoxMode;
                    /**
                     * Per-player segment widths in pixels, recomputed on each paint; setColors
                     * sizes it to the number of colors, so colors and the stats' player indices
                     * must line up.
                     */
                    private	float[]	widths;
                    private	Color[]	colors;
                    private boolean drawArmyBoxes = true;
                    private int fluxArmies;
                    /**
                     * One flag per token, in the order of the greedy 100/50/10/5/1 breakdown; a
                     * true entry paints that token's background yellow and counts its value in
                     * getNumberSelectedArmies.
                     */
                    private boolean[] fluxSelected;
                    /**
                     * Horizontal step between tokens and the width of each token's background box.
                     */
                    private int dudeWidth = 32;
                    private boolean cardsMode;
                    private int numCards; private int nextSetValue;
                    private boolean continentMode;
                    private GameControllerGUI control;
                    private	Image	oneDude, fiveDude, tenDude, fiftyDude, hundredDude;
                    private static Image growbox;
                    private static	final	Font	arial	= new Font("Arial",Font.PLAIN,12);

                    /**
                     * The resize-corner image is loaded only on Macintosh, the same condition
                     * under which the end of paintComponent draws it.
                     */
                    static
                        {
if (SS.isMacintosh)
                        growbox = GraphicsTool.getImageFromJAR("growbox_black.gif");
                        }


                        public	BottomBarView(int width, int height, GameControllerGUI control)
                        {
                        super();
                        setSize(width,height);
                        setBackground(Color.black);
                        this.control = control;
                        // setSize above is the overridden version, so this reads 34 whatever
                        // height was passed in.
                        bottomBarHeight = (int) this.bounds().getHeight();
                        colorsAreSet = false;
                        currentPlayer = 0;
                        usableTurnBoxWidth = 300;
                        // Resets the static mode, which is shared with any other instance.
                        turnBoxMode = 0;		// numbers
                        cardsMode = false;
                        nextSetValue = -1;
                        fluxArmies = 0;
                        oneDude = GraphicsTool.getImageFromJAR("token_1.png");
                        fiveDude = GraphicsTool.getImageFromJAR("token_5.png");
                        tenDude = GraphicsTool.getImageFromJAR("token_10.png");
                        fiftyDude = GraphicsTool.getImageFromJAR("token_50.png");
                        hundredDude = GraphicsTool.getImageFromJAR("token_100.png");
                        shine = GraphicsTool.getImageFromJAR("shine.png");
                        }

                    /**
                     * Must be called before the turn bar can appear; widths takes its length from
                     * this array, so the player count is fixed here.
                     */
                    public	void	setColors(Color[]	colors)
                        {
                        this.colors	=	colors;
                        colorsAreSet	=	true;
                        widths	= new float[colors.length];
                        }

                    /**
                     * Rotates the turn bar so this player is leftmost, repainting only the
                     * turn-bar region.
                     */
                    public	void	gotoPlayer(int	player)
                        {
                        currentPlayer	=	player;
                        repaintColors();
                        }

                    public	void	resetPlayer()
                        {
                        currentPlayer	=	0;
                        repaintColors();
                        }

                    /**
                     * Turns off colors, tokens and both text modes, so the next paint shows only
                     * the black background and, on Macintosh, the resize corner. fluxSelected is
                     * left as is, but with fluxArmies at 0 neither paintComponent nor
                     * getNumberSelectedArmies reads it.
                     */
                    public	void	clearView()
                        {
                        colorsAreSet	=	false;
                        fluxArmies = 0;
                        currentPlayer	=	0;
                        cardsMode = false;
                        continentMode	=	false;
                        repaint();
                        }

                    /**
                     * Counts the tokens the greedy breakdown needs and allocates one unselected
                     * flag per token. Example: 167 armies gives 1 hundred, 67/50 = 1 fifty, 17/10
                     * = 1 ten, 7/5 = 1 five and 167%5 = 2 ones, so 6 tokens.
                     */
                    public void setFluxBox(int armies)
                        {
                        fluxArmies = armies;

                        int numPictures = 0;
                        numPictures += fluxArmies / 100;
                        numPictures += (fluxArmies % 100) / 50;
                        numPictures += (fluxArmies % 50) / 10;
                        numPictures += (fluxArmies % 10) / 5;
                        numPictures += fluxArmies % 5;

                        // Only a negative army count makes this total negative; it is reported on
                        // standard output before the allocation below.
                        if (numPictures < 0)
                        System.out.println("Lux -> ERROR. setFluxBox("+armies+")");

                        // A new boolean array already starts all false, and the loop below sets
                        // the same value explicitly.
                        fluxSelected = new boolean[numPictures];

                        for (int f = 0; f < fluxSelected.length; f++)
                        {
                        fluxSelected[f] = false;
                        }

                        repaintColors();
                        }

                    public int getFluxArmies()
                        {
                        return fluxArmies;
                        }

                    /**
                     * Walks the flags in the order paintComponent draws the tokens, taking the
                     * largest denomination left at each step, so flag n is credited with token n's
                     * value. Example: with 167 armies and flags 0 and 4 set, the tokens are
                     * 100,50,10,5,1,1 and the result is 101. The early return for no pool comes
                     * before fluxSelected is read.
                     */
                    public	int	getNumberSelectedArmies()
                        {
                        if (fluxArmies <= 0)
                        return 0;

                        int number = 0;
                        int toDraw = fluxArmies;

                        for (int n = 0; n < fluxSelected.length; n++)
                        {
                        // Thresholds 99/49/9/4/0 mean at least 100/50/10/5/1 remain, matching the
                        // divisions in setFluxBox.
                        if (toDraw > 99)
                        {
                        if (fluxSelected[n] == true)
                        {
                        number += 100;
                        }
                        toDraw -= 100;
                        }
                        else if (toDraw > 49)
                        {
                        if (fluxSelected[n] == true)
                        number += 50;
                        toDraw -= 50;
                        }
                        else if (toDraw > 9)
                        {
                        if (fluxSelected[n] == true)
                        number += 10;
                        toDraw -= 10;
                        }
                        else if (toDraw > 4)
                        {
                        if (fluxSelected[n] == true)
                        number += 5;
                        toDraw -= 5;
                        }
                        else if (toDraw > 0)
                        {
                        if (fluxSelected[n] == true)
                        number += 1;
                        toDraw -= 1;
                        }
                        }
                        return number;
                        }

                    /**
                     * Cards mode is checked first in paintComponent, so it hides every other mode
                     * while on.
                     */
                    public	void	showCards(int numCards, int	nextSetValue)
                        {
                        cardsMode	=	true;
                        this.numCards	=	numCards;
                        this.nextSetValue	=	nextSetValue;
                        repaint();
                        }

                    public	void	hideCards()
                        {
                        cardsMode	=	false;
                        repaint();
                        }

                    /**
                     * Checked after cards mode, so this text only shows while cards mode is off.
                     */
                    public	void	setContinentMode(boolean value)
                        {
                        continentMode	=	value;
                        repaint();
                        }

                        /**
                         * Drops the controller reference, which calculateWidths and the Macintosh
                         * branch of paintComponent read.
                         */
                        void kill()
                        {
                        control = null;
                        }

                    public	void	paintComponent(Graphics	graphics)
                        {
                        super.paintComponent(graphics);
                        Graphics2D g = (Graphics2D)graphics;
                        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);	//Want to see the pretty text on this image.
                        g.setFont(arial);

                        // Both text modes return early, so neither the army tokens nor the resize
                        // corner are drawn while one of them is on.
                        if	(cardsMode)
                        {
                        String top;
                        if	(numCards == 1)
                        top = Translator.getString("Youhave1card");
                        else
                        top	=	Translator.getString("Youhave")+" "+numCards+" "+Translator.getString("cards")+".";

                        g.setColor(Color.white);
                        g.drawString(top,7,13);
                        g.drawString(Translator.getString("Thenextcardsetisworth")+" "+nextSetValue+" "+Translator.getString("armies")+".",7,27);

                        return;
                        }
                        else if	(continentMode)
                        {
                        String top;

                        top = Translator.getString("Continentmodedescription");

                        g.setColor(Color.white);
                        g.drawString(top,7,13);

                        return;
                        }

                        else	if	(colorsAreSet)
                        {
                        calculateWidths();
                        int	x	=	3;
                        int	drawPlayerBox;
                        for	(int	i	=	0;	i	<	widths.length;	i++)
                        {
                        // Rotates the start so currentPlayer is leftmost: with 4 players and
                        // currentPlayer 2 the boxes go 2,3,0,1.
                        drawPlayerBox	=	(i+currentPlayer)%widths.length;
                        // Players with no armies get no box and take no space.
                        if(widths[drawPlayerBox]>0.001)
                        {
                        g.setColor(colors[drawPlayerBox]);
                        g.fillRect(x,3,(int)widths[drawPlayerBox],bottomBarHeight-6);
                        if	(widths[drawPlayerBox]	!=	0)
                        x	+=	(int)widths[drawPlayerBox];
                        }
                        }
                        // Truncating each float width can leave the total short of the bar, and
                        // the rest is filled with the last player's color, still set on g.
                        // Example: widths 100.6 and 199.4 truncate to 100 and 199, x ends at 302,
                        // and a one-pixel strip is filled. When no box was drawn, x is still 3 and
                        // nothing is filled.
                        if	(x	!=	3 && x	<	usableTurnBoxWidth+3)
                        {
                        g.fillRect(x,3,(3+usableTurnBoxWidth)-x,(bottomBarHeight-6));
                        }
                        // The shine image is stretched over the whole bar as an overlay above the
                        // colored boxes.
                        g.drawImage(shine,3,1,usableTurnBoxWidth,bottomBarHeight-2,this);
                        }

                        // Tokens are laid out from x=0 over the turn bar, each on its own
                        // background box, in the same greedy order as getNumberSelectedArmies.
                        if (fluxArmies != 0 && drawArmyBoxes)
                        {
                        int x = 0;

                        int toDraw = fluxArmies;
                        for	(int	n	=	0;	n	<	fluxSelected.length;	n++)
                        {
                        if (fluxSelected[n] == true)
                        g.setColor(Color.yellow);
                        else
                        g.setColor( GraphicsTool.transparent(Color.white, 0.5f) );

                        g.fillRect(x,0,dudeWidth,bottomBarHeight);

                        if (toDraw > 99)
                        {
                        g.drawImage(hundredDude,x, 0,this);
                        toDraw -= 100;
                        }
                        else if (toDraw > 49)
                        {
                        g.drawImage(fiftyDude,x,0,this);
                        toDraw -= 50;
                        }
                        else if (toDraw > 9)
                        {
                        g.drawImage(tenDude,x,0,this);
                        toDraw -= 10;
                        }
                        else if (toDraw > 4)
                        {
                        g.drawImage(fiveDude,x,0,this);
                        toDraw -= 5;
                        }
                        else if (toDraw > 0)
                        {
                        g.drawImage(oneDude,x,1,this);
                        toDraw -= 1;
                        }

                        x += dudeWidth;
                        }
                        }
                        // On Macintosh the resize corner goes 11 pixels in from the bottom-right
                        // when there is no netBoss, or when netBoss reports an active solo window.
                        if (SS.isMacintosh && (control.netBoss == null || control.netBoss != null && control.netBoss.activeSoloWindow()))
                        g.drawImage(growbox,getWidth() - 11, bottomBarHeight - 11,this);
                        }

                    /**
                     * Scales each player's army count to a share of usableTurnBoxWidth. Example:
                     * armies 30 and 10 give divideBy 40 and a factor of 300/40 = 7.5, so widths
                     * 225 and 75. Math.max keeps the divisor at least 1, so when there are no
                     * armies every width stays 0 instead of dividing by zero.
                     */
                    private	void	calculateWidths()
                        {
                        for	(int	i	=	0;	i	<	widths.length;	i++)
                        {
                        widths[i]	=	0;
                        }

                        int	divideBy	=	0;
                        // base it on numbers only no matter what
                        if	(turnBoxMode	== 0)
                        {	//numbers
                        // Only mode 0 fills the widths; any other mode leaves them all at zero and
                        // no box is drawn.
                        for	(int	i	=	0;	i	<	widths.length;	i++)
                        {
                        widths[i]	=	control.stats.getArmies(i);
                        divideBy	+=	widths[i];
                        }
                        }
                        for	(int	i	=	0;	i	<	widths.length;	i++)
                        {
                        widths[i] *= (float)usableTurnBoxWidth / Math.max(1,divideBy);
                        }
                        }

                    /**
                     * Ignores the height argument and fixes the bar at 34 pixels, also as the
                     * preferred size so layouts keep it.
                     */
                    @Override
                    public	void	setSize(int width, int height)
                        {
                        setPreferredSize(new Dimension(width,34));
                        super.setSize(width, 34);
                        }

                    /**
                     * Keeps the parent's maximum width but caps the height at 34, so layouts
                     * cannot stretch the bar vertically.
                     */
                    @Override public Dimension getMaximumSize()
                        {
                        Dimension parent = super.getMaximumSize();
                        return new Dimension( (int)parent.getWidth(), 34);
                        }

                    /**
                     * Repaints only the left turn-bar area, usableTurnBoxWidth+5 by 34 pixels,
                     * rather than the whole bar.
                     */
                    public	void	repaintColors()
                        {
                        repaint(0, 0,0, usableTurnBoxWidth+5,34);
                        }

                    /**
                     * Hides or shows the token row without discarding the pool or the selection.
                     */
                    public void setDrawArmyBoxes(boolean value)
                        {
                        drawArmyBoxes = value;
                        repaint();
                        }

                    /**
                     * Reported as opaque because super.paintComponent fills the whole area with
                     * the black background first.
                     */
                    @Override
                    public boolean isOpaque()
                        {
                        return true;
                        }

                    }
