/*
 * Models one map region of a game client: its outline, its vox anchor points, its owner, the
 * regions next to it and the unit stacks stationed on it. It also draws the region, together with
 * an animated battle overlay. A region is built either from an XML element (the string
 * constructor, which mirrors toXml) or from SAX attributes, with the protected setters filling in
 * the rest. Adjoining regions arrive as an ID string and are turned into objects by a later
 * linkAdjoining call over the full region list. Setting the shape, rescaling, and adding or
 * merging units rerun layoutUnits, which places each stack at a vox point picked by its unit
 * type's side. During a battle, drawBattle runs each frame and lays units out along two arcs,
 * while getDefenderPoint and getAttackerPoint hand out hit points and schedule unit removal on a
 * shared timer thread, synchronized on the region.
 */
package com.sellaza.vox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.xml.sax.Attributes;

import com.sellaza.tools.XmlSerializable;

public
 class Country3 implements XmlSerializable, Countable
{
	/**
	 * Numeric identity. count() returns it, toXml writes it for adjoining links, and linkAdjoining
	 * matches against it; the SAX constructor sets -1 when the attribute is missing.
	 */
	private int id;
	private String name;
	private int bonus;
	private int continentID;
	/**
	 * Adjoining regions as Country3 objects; addAdjoining keeps out duplicates (by equals, meaning
	 * same id and name) and this region itself.
	 */
	private List adjoining = new Vector();
	private UnitStackGroup units = new UnitStackGroup();
	/**
	 * Rectangles reserved by placeRect; layoutUnits replaces it with a fresh empty list on every
	 * layout.
	 */
	private List placedRects;
	/**
	 * Stored owner of a land region; getOwner ignores it for water regions.
	 */
	private Player owner;

	private boolean water = false;

	public boolean selected;

	/**
	 * Used for hit testing, line walks, placement checks and drawing; center is recomputed from it
	 * by setShape, parseShape and setScale.
	 */
	private java.awt.geom.GeneralPath shape;
	protected Point center;
	private Point labelLocation;

	/**
	 * Anchor points where layoutUnits places stacks, indexed by the stack's unit type side.
	 */
	private java.util.List voxPoints; // list of java.awt.Points
	int unusedA;
	int unusedB;
	int unusedC;
	int unusedD;
	int unusedE;
	int unusedF;
	/**
	 * Raw comma-separated neighbour ids, held between construction and linkAdjoining.
	 */
	private String adjoiningIdsText;
	/**
	 * Unscaled copies captured by the first setScale call; later calls scale from these, so scale
	 * factors do not compound.
	 */
	private GeneralPath originalShape;
	private Point originalLabelLocation;
	private List originalVoxPoints;

	/**
	 * Together these drive drawBattle: startBattle sets inBattle, setSelected(false) sets
	 * battleEnding, and the shrink animation clears both and raises needsRedraw for
	 * consumeRedrawFlag.
	 */
	public boolean inBattle = false;
	public boolean battleEnding = false;
	public boolean needsRedraw = false;
	/**
	 * Set by startBattle, drawn by drawBattle and thinned by timer tasks; each entry of
	 * attackerGroups is a UnitStackGroup.
	 */
	private UnitStackGroup defenderUnits;
	private java.util.List attackerGroups; // could be multiple players
	private Color battleColor;
	/**
	 * Last HQ or fortress stack met while drawing defenders; it is drawn at the battle center
	 * instead of on the arc.
	 */
	private UnitStack battleHQ = null;
	private Point battlePoint;
	/**
	 * Current edge length in pixels of the square battle overlay, animated between 0 and 240 in
	 * steps of 15.
	 */
	private int battleSize = 0;

	/**
	 * Unit totals captured while the overlay grows; drawBattle divides unitSpacing by them to
	 * space units along each arc.
	 */
	private int defenderCount = 0;
	private int attackerCount = 0;

	/**
	 * Radius in pixels of the arcs on which battle units are drawn around battlePoint.
	 */
	private int unitArcRadius = 60;
	private static double unitSpacing = 2.2; // radians spread over all units of one side
	/**
	 * Starting angles in radians: the defender arc steps down from startDirDefend and the attacker
	 * arc steps up from startDirAttack.
	 */
	private static double startDirDefend = 2.4400000000000004;
	private static double startDirAttack = 3.84;

	/**
	 * Last angle actually used on each arc by the latest drawBattle; while still 0,
	 * getDefenderPoint and getAttackerPoint return null.
	 */
	private double maxDefendArc;
	private double maxAttackArc;

	/**
	 * Hit-flash countdowns, set to 100 by startDefendFlash or startAttackFlash; drawBattle lowers
	 * them by 10 (defend) or 5 (attack) per frame, past zero.
	 */
	private int defendFlash = 0;
	private int attackFlash = 0;

	/**
	 * Countdown for flashing HQ and fortress stacks in drawOtherBattleUnits; set to 100 and
	 * lowered once per flashed stack drawn.
	 */
	public int flashTimer = 0;

    /**
     * One timer shared by every region; unit removals run on its thread timerDelay milliseconds
     * after a hit point is handed out.
     */
    static Timer timer = new Timer();
    int timerDelay = 50;
	



	/**
	 * Builds a <country> element whose attribute names match the ones the XML constructor reads,
	 * with the unit stacks nested as its body. Vox points are written as space-separated x,y
	 * pairs, so (3,4) and (10,2) become "3,4 10,2", and neighbours as comma-separated ids from
	 * count(). voxPoints and owner must both be set before this is called.
	 */
	@Override
	public String toXml()
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<voxPoints.size(); i++)
		{
			Point p = (Point)voxPoints.get(i);
			sb.append(p.x);
			sb.append(",");
			sb.append(p.y);
			if( i+1 < voxPoints.size() ) sb.append(" ");
		}

		StringBuffer adjoiningSb = new StringBuffer();
		for (int i=0; i<adjoining.size(); i++)
		{
			Country3 c = (Country3)adjoining.get(i);
			adjoiningSb.append(c.count());
			if( i+1 < adjoining.size() ) adjoiningSb.append(",");
		}
		
		return "<country id=\""+id
				+"\" name=\""+ name
				+"\" bonus=\""+bonus
				+"\" isWater=\""+water
				+"\" labelLocation=\""+com.sellaza.tools.GraphicsUtil.pointToString(labelLocation)
				+"\" owner=\""+owner.getId()
				+"\" shape=\""+ com.sellaza.tools.GraphicsUtil.pathToString(shape)
				+"\" voxPoints=\""+sb
				+"\" adjoiningIDs=\""+adjoiningSb
				+"\" continentID=\""+continentID
				+"\" >"+units.toXml()+"</country>";
	}


	/**
	 * Rebuilds a region from the element written by toXml, looking up the owner id through the
	 * frame. Units, vox points and shape are set in that order so that the layoutUnits call inside
	 * setShape can place the parsed stacks at their vox points. Neighbour ids are only stored
	 * here; linkAdjoining must run once all regions exist. Any exception is logged with the XML
	 * and swallowed, leaving the fields read so far set and the rest at their defaults.
	 */
	public Country3(String xml, GameClientFrame frame)
	{
		try
		{
			String isWaterString = com.sellaza.tools.Joiner.getAttribute("isWater", xml);
			water = Boolean.parseBoolean(isWaterString);

			String idString = com.sellaza.tools.Joiner.getAttribute("id", xml);	
			id = Integer.parseInt(idString);

			String bonusString = com.sellaza.tools.Joiner.getAttribute("bonus", xml);	
			bonus = Integer.parseInt(bonusString);

			String continentIdString = com.sellaza.tools.Joiner.getAttribute("continentID", xml);	
			continentID = Integer.parseInt( continentIdString );

			String ownerString = com.sellaza.tools.Joiner.getAttribute("owner", xml);	
			int ownerInt = Integer.parseInt(ownerString);

			owner = frame.getPlayer(ownerInt);

			name = com.sellaza.tools.Joiner.getAttribute("name", xml);
			// toXml writes a null name as the text "null", so that text maps back to an empty
			// name.
			if( "null".equals(name) ) {
				name = ""; // For countries without names
			}

			String labelLocationString = com.sellaza.tools.Joiner.getAttribute("labelLocation", xml);
			setLabelLocation( labelLocationString );

			// Populate the Unit Stacks from a number of same tag XML Units
			int unitCount = 1;
			// The first vunits element is fetched on its own; getElement is then asked for indices
			// 1, 2, ... until it returns null, so the stacks keep document order.
			String unitXML = com.sellaza.tools.Joiner.getFirstElement("vunits", xml);
			List vUnits = new ArrayList();
			while( null != unitXML )
			{
				vUnits.add( new UnitStack( unitXML, frame ) );
				unitXML = com.sellaza.tools.Joiner.getElement("vunits", xml, unitCount);
				unitCount++;
			}
			units = new UnitStackGroup(vUnits);

			String voxPointsString = com.sellaza.tools.Joiner.getAttribute("voxPoints", xml);
			setVoxPoints(voxPointsString);

			String shapeString = com.sellaza.tools.Joiner.getAttribute("shape", xml);
			java.awt.geom.GeneralPath rawShape = com.sellaza.tools.GraphicsUtil.parsePath(shapeString);
			this.setShape( rawShape );

			String adjoiningSting = com.sellaza.tools.Joiner.getAttribute("adjoiningIDs", xml);
			setAdjoiningIdsText( adjoiningSting );
		} catch ( Exception e )
		{
			com.sellaza.tools.Util.log("Error creating country from XML: " + xml);
			e.printStackTrace();
		}
	}




	public Country3()
	{
	}

	/**
	 * Builds a region from SAX attributes, reading only water, id and bonus; shape, owner, vox
	 * points and neighbours come later through the protected setters. A missing water attribute
	 * counts as land. A missing id becomes -1, water regions get bonus 0 whatever the attribute
	 * says, and a missing bonus on land is 0. A non-numeric id or bonus is rethrown as a
	 * RuntimeException naming both values.
	 */
	public Country3( Attributes atts )
	{
		String bonusText = atts.getValue("bonus");
		water = Boolean.valueOf( atts.getValue("water") ).booleanValue();
		try
		{
			if( atts.getValue("id") != null )
			{
				id = Integer.parseInt( atts.getValue("id") );
			}
			else
			{
				id = -1;
			}
			if( water )
			{
				bonus = 0;
			}
			else
			{
				if (bonusText == null)
				{
					bonus = 0;
				}
				else
				{
					bonus = Integer.parseInt(bonusText);
				}
			}
		} catch( Exception e )
		{
			e.printStackTrace();
			throw new RuntimeException("Country ID '"+atts.getValue("id")+"' or bonus value '"+bonusText+"' is not an integer.");
		}
	}

	public Rectangle getBounds()
	{
		return shape.getBounds();
	}

	/**
	 * Unlike setBonus, a non-numeric id is not swallowed but rethrown as a RuntimeException.
	 */
	public void setIdFromString(String idText)
	{
		try
		{
			id = Integer.parseInt(idText);
		} catch( Exception e )
		{
			throw new RuntimeException(this+" Bad country ID '"+idText+"' is not an integer.");
		}
	}

	protected void setContinentID(int cid)
	{
		continentID = cid;
	}

	public int getContinentID()
	{
		return continentID;
	}

	public java.awt.Point getCenter()
	{
		return center;
	}

	/**
	 * Turning a region into water forces its bonus to 0; turning it back into land does not
	 * restore the bonus.
	 */
	protected void setWater(boolean newWater)
	{
		water = newWater;
		if( water )
		{
			bonus = 0;
		}
	}

	/**
	 * Splits on both spaces and commas and consumes tokens two at a time, so "3,4 10,2" adds (3,4)
	 * and then (10,2). Points are appended to any already present, and a null string adds nothing.
	 * An odd token count makes the second nextToken throw NoSuchElementException.
	 */
	protected void setVoxPoints(String voxString)
	{
		if( null != voxString )
		{
			StringTokenizer stz = new StringTokenizer( voxString, " ," );
			while (stz.hasMoreTokens())
			{
				addVoxPoint( stz.nextToken(), stz.nextToken() );
			}
		}
	}

	/**
	 * A pair that does not parse is printed and skipped, and the other points are still added.
	 */
	protected void addVoxPoint(String xText, String yText)
	{
		try
		{
			addVoxPoint(Integer.parseInt(xText), Integer.parseInt(yText));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The list is created on first use, so setVoxPoints and layoutUnits also work before any XML
	 * was read.
	 */
	protected void addVoxPoint(int x, int y)
	{
		if( voxPoints == null )
		{
			voxPoints = new ArrayList();
		}
		voxPoints.add( new Point( x, y ) );
	}

	/**
	 * Non-numeric text is printed and leaves the previous bonus in place.
	 */
	protected void setBonus(String bonusText)
	{
		try
		{
			bonus = Integer.parseInt(bonusText);
		} catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public boolean isWater()
	{
		return water;
	}
	
	/**
	 * The Countable identity is the region id, which toXml and getAdjoiningIds write for
	 * neighbours.
	 */
	@Override
	public int count() {
		return id;
	}

	/**
	 * Replaces any previous shape, then recomputes center and relays units so stack positions
	 * follow the new outline.
	 */
	protected void setShape(java.awt.geom.GeneralPath newShape)	{
		shape = newShape;
		center = com.sellaza.tools.GraphicsUtil.getCenter(newShape) ;
		layoutUnits();
	}

	/**
	 * Handles one polygon per region: if a shape already exists, the call is logged and ignored.
	 * Otherwise the parsed point list is built into a path with the given height before center and
	 * layout are refreshed.
	 */
	protected void parseShape(String shapeText, int height)
	{
		if( shape != null )
		{
			com.sellaza.tools.Util.log("Countries can only handle one polygon right now. XXXX height="+height);
			return;
		}
		List vpointList = com.sellaza.tools.GraphicsUtil.parsePoints(shapeText);
		shape = com.sellaza.tools.GraphicsUtil.buildPath(vpointList, height);
		center = com.sellaza.tools.GraphicsUtil.getCenter(shape);
		layoutUnits();
	}

	/**
	 * A null owner is logged and ignored, so the region keeps its previous owner.
	 */
	protected void setOwner(Player newOwner)
	{
		if (newOwner == null)
		{
			com.sellaza.tools.Util.log("Ignore setting country owner to null (from 0 units remaining battle probably)");
			return;
		}
		owner = newOwner;
	}

    /**
     * Water regions report Player.neutral whatever owner is stored. A land region with no owner
     * logs the problem and throws a RuntimeException.
     */
    public Player getOwner()
    {
			if( water )
			{
				return Player.neutral;
			}
			if (null == owner)
			{
				com.sellaza.tools.Util.log("XXXX null owner in "+this);
				throw new RuntimeException("null owner in "+this);
			}
			return owner;
    }

	/**
	 * For land this reads the stored owner directly rather than through getOwner. Water takes the
	 * team of the majority owner of its units, or the neutral team when it holds no stacks.
	 */
	public Element getOwnerTeam()
	{
			if( ! isWater() )
			{
				return owner.getTeam();
			} else {
				if( units.size() > 0 )
				{
					return units.findMajorityOwner().getTeam();
				} else {
					return Player.neutral.getTeam();
				}
			}
	}

	public boolean hasNoUnits() {
		return (units.getTotalCount() == 0);
	}



	 protected void addAdjoining(Country3 newAdjoin)
    {
				if( !adjoining.contains( newAdjoin ) && newAdjoin != this ) adjoining.add(newAdjoin);
    }

    public java.util.List getAdjoining()
    {
        return adjoining;
    }

	protected void setAdjoiningIdsText( String newAdj )
	{
		adjoiningIdsText = newAdj;
	}

	/**
	 * Parses the stored comma list into ids, so "4,7" becomes {4,7}, then adds every candidate
	 * whose id appears, going through addAdjoining so duplicates and this region are skipped.
	 * Neighbours are added in linkCountries order, not text order. setAdjoiningIdsText must have
	 * been called first; ids with no matching region are dropped, and a non-numeric id throws
	 * NumberFormatException.
	 */
	protected void linkAdjoining( List linkCountries )
	{
		StringTokenizer stz = new StringTokenizer(adjoiningIdsText,",");
		int[] whichCountries = new int[stz.countTokens()];
		int i = 0;
		while( stz.hasMoreTokens() )
		{
			whichCountries[i] = Integer.parseInt( stz.nextToken() );
			i++;
		}

		for( int j=0; j<linkCountries.size(); j++ )
		{
			Country3 countryOfInterest = (Country3)linkCountries.get(j);
			if( com.sellaza.tools.ListUtil.contains(whichCountries, countryOfInterest.id) )
			{
				addAdjoining( countryOfInterest );
			}
		}
	}





    public boolean containsPoint(java.awt.Point point)
    {
        return shape.contains(point);
    }

    /**
     * Sums count times type power over the top-level stacks; stacks of 3 units with power 2 and 1
     * unit with power 5 give 11.
     */
    public int getUnitPower()
    {
        int power = 0;
        for (int i=0; i<units.size(); i++)
        {
							UnitStack u = units.getStack(i);
							power += ( u.getCount() * u.getType().getPower() );
        }
        return power;
    }

	 /**
	  * Same sum, limited to stacks whose owner id equals ownerID.
	  */
	 public int getUnitPowerOf( int ownerID )
    {
        int power = 0;
        for (int i=0; i<units.size(); i++)
        {
							UnitStack u = units.getStack(i);
							if( u.getOwner().getId() == ownerID )
							{
								power += ( u.getCount() * u.getType().getPower() );
							}
        }
        return power;
    }


	public UnitStack getUnitAt( Point point )
	{
		return getUnitAtForOwner( point, null );
	}

    /**
     * Returns the first stack, in group order, whose drawn rectangle (location plus size) contains
     * the point. A null owner matches stacks of every owner. Returns null when none hits.
     */
    public UnitStack getUnitAtForOwner(Point point, Player o )
    {
        for (int i=0; i<units.size(); i++)
        {
					UnitStack u = units.getStack(i);
					if ( o == null || u.getOwner().equals( o ) )
						if( new Rectangle( u.getLocation(), u.getSize() ).contains( point ) )
						{
							return u;
						}
        }
        return null;
    }

		/**
		 * Returns the first top-level stack that groupWanted matches, and throws
		 * IllegalArgumentException listing the units when none does.
		 */
		public UnitStack getUnitStackMatching2(UnitStack typeWanted)
    {
        for (int i=0; i<units.size(); i++)
        {
						UnitStack found = units.getStack(i);

            if (typeWanted.matches(found))
            { // Found units of that type
								return found;
            }
        }
        throw new IllegalArgumentException
        (this + " with units "+units+" getUnitStackMatching("+typeWanted+") found nothing");
    }



	/**
	 * Layout runs only once a shape exists; units added earlier get their positions when setShape
	 * later calls layoutUnits.
	 */
	protected void addUnits( UnitType ut, int count)
	{
		UnitStack u = new UnitStack( ut, count );
		units.addStack( u );
		if( shape != null )
		{
			layoutUnits();
		}
	}


	/**
	 * For each moving stack that has finished units, detaches those units from the stack and
	 * merges them into this region's group, which relays all stacks.
	 */
	protected void moveFinishedUnits()
	{
		UnitStackGroup finished;
		for ( int i=0; i<units.size(); i++)
		{
			UnitStack unit = units.getStack(i);
			if( unit.isMoving() )
			{
				if( unit.getFinishedCount() > 0 )
				{
					finished = unit.getFinishedUnits();
					unit.clearFinished();
					mergeUnits(finished);
				}
			}
		}
	}

	public void addUnit( UnitStack u )
	{
		units.addStack(u);
		layoutUnits();
	}

	public void mergeUnits( UnitStackGroup newUnits )
	{
		units.addAll( newUnits );
		layoutUnits();
	}


	/**
	 * Removes each stack through removeUnits2; if one has no match, the exception stops the loop
	 * with the earlier removals already done.
	 */
	protected void removeAllUnits( UnitStackGroup removeUnits )
	{
        for (int i=0; i<removeUnits.size(); i++)
        {
         removeUnits2( removeUnits.getStack(i) );
        }
	}

	/**
	 * Splits exactly groupWanted's count off the first matching stack and returns the split-off
	 * part. It searches top-level stacks first, then units in motion, then cargo. A source stack
	 * left with 0 units is removed from the group it was found in. Throws a RuntimeException
	 * listing the region's units when no pass finds a match, and does not relay the stacks.
	 */
	public UnitStack removeUnits2( UnitStack groupWanted )
	{
		//
		// Will return an actual unit stack with
		// exactly the number requested
		//
		for (int i=0; i<units.size(); i++)
		{
			if ((groupWanted.matches(units.getStack(i))))
			{ // Found units of that type
				UnitStack found = units.getStack(i);
				UnitStack removed = found.split( groupWanted.getCount() );

				if (found.getCount() == 0)
				{ // this group is now empty, remove it
					units.removeStack(found);
				}

				return removed;
			}
		}

		// Second pass: looks inside each stack's moving sub-group, and an emptied stack is removed
		// from that sub-group rather than from the region.
		for (int i=0; i<units.size(); i++)
		{ // deep search for it
			if( units.getStack(i).getMovingCount() > 0 )
			{
				UnitStackGroup group = units.getStack(i).getMovingUnits();
				for (int j=0; j<group.size(); j++)
				{
					if ((groupWanted.matches(group.getStack(j))))
					{ // Found units of that type
						UnitStack found = group.getStack(j);
						UnitStack removed = found.split( groupWanted.getCount() );

						if (found.getCount() == 0)
						{ // this group is now empty, remove it
							group.removeStack(found);
						}
						return removed;
					}

  			}
			}
		}
		// Third pass: the same search over each stack's cargo group.
		for (int i=0; i<units.size(); i++)
		{ // deep search for it
			if( units.getStack(i).getCargoCount() > 0 )
			{
				UnitStackGroup group = units.getStack(i).getCargo();
				for (int j=0; j<group.size(); j++)
				{
					if ((groupWanted.matches(group.getStack(j))))
					{ // Found units of that type
						UnitStack found = group.getStack(j);
						UnitStack removed = found.split( groupWanted.getCount() );

						if (found.getCount() == 0)
						{ // this group is now empty, remove it
							group.removeStack(found);
						}
						return removed;
					}

  			}
			}
		}

		throw new RuntimeException(this + " removeUnits("+groupWanted+") did not find a matching group to remove from. Contains units: "+units);
	}

	/**
	 * Like the first pass of removeUnits2, but takes an explicit count instead of groupWanted's
	 * count and does not search moving units or cargo.
	 */
	protected UnitStack removeUnitsFromGroup( UnitStack groupWanted, int howMany )
    {
        for (int i=0; i<units.size(); i++)
		{
            if (groupWanted.matches(units.getStack(i)))
            { // Found units of that type

					UnitStack found = units.getStack(i);
					UnitStack removed = found.split(howMany);

                if (found.getCount() == 0)
                { // this group is now empty, remove it
                    units.removeStack(found);
                }
                return removed;
            }
        }
        throw new RuntimeException(this + " removeUnitsFromGroup did not find a group to remove from");
    }


	


    // The drawing and graphics methods

    public void drawShape(Graphics2D g)
    {
		// Water is filled in cyan and outlined in cyan. Land is outlined in the owner's color
		// without a fill.
		if( water )
		{
			g.setColor(Color.CYAN);
			g.fill(shape);
		} else {
			g.setColor(owner.getColor());
		}	
        g.draw(shape);
    }

    /**
     * Draws every stack except the selected one, which the caller can draw on top.
     */
    public void drawOtherUnits(Graphics2D g, UnitStack selectedUnit, String theme )
    {
        for (int i=0; i<units.size(); i++)
        {
            UnitStack u = units.getStack(i);
            if (!u.equals(selectedUnit))
            {
                u.draw(g, theme);
            }
        }
    }

    public void drawAllUnits(Graphics2D g, String theme)
    {
        for( int i=0; i<units.size(); i++)
        {
            units.getStack( i ).draw(g, theme );
        }
    }

   	/**
   	 * Skips HQ stacks as well as the selected stack.
   	 */
   	public void drawUnitsNotHQ(Graphics2D g, UnitStack selectedUnit, String theme )
    {
        for (int i=0; i<units.size(); i++)
        {
            UnitStack u = units.getStack(i);
            if ( !u.equals(selectedUnit) && !u.getType().isHQ() )
            {
                u.draw(g, theme );
            }
        }
    }

	/**
	 * Skips HQ and fortress stacks, leaving them to drawOtherBattleUnits.
	 */
	public void drawUnitsNotHQNotFortress(Graphics2D g, String theme )
    {
        for (int i=0; i<units.size(); i++)
        {
            UnitStack u = units.getStack(i);
            if ( !u.getType().isHQ() && !u.getType().isFortress() )
            {
                u.draw(g, theme );
            }
        }
    }

  	/**
  	 * Uses the simple rendering and skips hidden stacks and the selected stack.
  	 */
  	public void drawOtherUnitsSimple(Graphics2D g, UnitStack selectedUnit, String theme )
    {
        for (int i=0; i<units.size(); i++)
        {
            UnitStack u = units.getStack(i);
            if (!u.equals(selectedUnit) && ! u.isHidden() )
            {
                u.drawSimple( g );
            }
        }
    }

    public void drawUnitsSimple(Graphics2D g, String theme)
    {
        for( int i=0; i<units.size(); i++)
        {
            UnitStack u = units.getStack( i );
            if (! u.isHidden() )
            {
                u.drawSimple( g );
            }
        }
    }

	/**
	 * Draws only HQ and fortress stacks other than the selected one, each with an extra flash
	 * while flashTimer is positive. The two flash arguments move from 10.9 and 0.0 at flashTimer
	 * 100 to 1.0 and 0.99 at flashTimer 1. The timer drops once per flashed stack, so two such
	 * stacks make it run down twice as fast per frame.
	 */
	public void drawOtherBattleUnits(Graphics2D g, UnitStack selectedUnit, String theme )
    {
        for (int i=0; i<units.size(); i++)
        {
            UnitStack u = units.getStack(i);
            if ( (! u.equals(selectedUnit)) && ( u.getType().isHQ() || u.getType().isFortress() )) 
            {
                u.draw(g, theme);
							if( flashTimer > 0 ) // Also draw it flashing
							{
								u.drawFlash( g, theme, (flashTimer+9) / 10f, (100-flashTimer) / 100f );
							   flashTimer--;
							}						
            }
        }
    }




	


	// Country drawing, centering, and path making utilities

    public Point getLastPointAlongLine(Point startPoint, Point endPoint)
    {
        // Walk along the line until leaving the left edge of the map
        double a = (double)Math.atan2(endPoint.x-startPoint.x, endPoint.y-startPoint.y);

        // Steps from startPoint using the angle atan2(dx, dy) toward endPoint, with samples 10 px
        // apart (distances 1, 11, 21 ... 4991), and stops at the first sample with x below 0. It
        // returns the sample two steps before that one, falling back to the previous sample or the
        // crossing sample itself when there are fewer. It logs and returns null if x stays at or
        // above 0 for all 500 samples.
        Point stepPoint = null;
        Point lastGood = null;
        Point beforeLast = null;
        for (int s=1; s<5000; s+=10)
        {
              stepPoint = new Point
              (startPoint.x+com.sellaza.tools.GraphicsUtil.offsetX(s,a) ,
              startPoint.y+com.sellaza.tools.GraphicsUtil.offsetY(s,a) );

              if(stepPoint.x < 0 )
              { // Found the boundary!
                      return (null != beforeLast) ? beforeLast : (null != lastGood) ? lastGood : stepPoint;
              }
              beforeLast = lastGood;
              lastGood = stepPoint;
        }
        com.sellaza.tools.Util.log("getLastContainedPointAlongLine("+startPoint+", "+endPoint+")"+" country="+this+" FAILED to find desired point!" );
        return null;
    }
	public Point getLastPointBeforeExit(Point startPoint, Point endPoint)
    {
        // Walk along the line until leaving this country
        double a = (double)Math.atan2(endPoint.x-startPoint.x, endPoint.y-startPoint.y);

        // Same 10 px walk as getLastPointAlongLine, but stops at the first sample outside this
        // shape and returns the sample 20 px before it when there is one.
        Point stepPoint = null;
        Point lastGood = null;
        Point beforeLast = null;
        for (int s=1; s<5000; s+=10)
        {
              stepPoint = new Point
              (startPoint.x+com.sellaza.tools.GraphicsUtil.offsetX(s,a) ,
              startPoint.y+com.sellaza.tools.GraphicsUtil.offsetY(s,a) );

              if(!shape.contains(stepPoint) )
              { // Found the boundary!
                      return (null != beforeLast) ? beforeLast : (null != lastGood) ? lastGood : stepPoint;
              }
              beforeLast = lastGood;
              lastGood = stepPoint;
        }
        com.sellaza.tools.Util.log("getLastContainedPointAlongLine("+startPoint+", "+endPoint+")"+" country="+this+" FAILED to find desired point!" );
        return null;
    }

	public Point getFirstContainedPointAlongLine2(Point startPoint, Point endPoint)
    {
        // Find the first point inside this country along the line
        // vector angle
        double a = (double)Math.atan2(endPoint.x-startPoint.x, endPoint.y-startPoint.y);

        // Returns the first 10 px sample that lies inside this shape, or logs and returns null
        // after 500 samples.
        Point stepPoint = null;
        for (int s=1; s<5000; s+=10)
        {
            // Get the next point along the line
            stepPoint = new Point
            (startPoint.x+com.sellaza.tools.GraphicsUtil.offsetX(s,a) ,
            startPoint.y+com.sellaza.tools.GraphicsUtil.offsetY(s,a) );

            if(shape.contains(stepPoint))
            { // Found it!
                return stepPoint;
            }
        }
        com.sellaza.tools.Util.log("getFirstContainedPointAlongLine("+startPoint+", "+endPoint+")"+" country="+this+" FAILED to find desired point!" );
        return null;
    }

    public Point getPointAfterFirstContained(Point startPoint, Point endPoint)
    {
        // Find the first point inside this country along the line
        // vector angle
        double a = (double)Math.atan2(endPoint.x-startPoint.x, endPoint.y-startPoint.y);

        // Finds the first 10 px sample inside the shape like getFirstContainedPointAlongLine2,
        // then returns the point 10 px further along.
        Point stepPoint = null;
        for (int s=1; s<5000; s+=10)
        {
            // Get the next point along the line
            stepPoint = new Point
            (startPoint.x+com.sellaza.tools.GraphicsUtil.offsetX(s,a) ,
            startPoint.y+com.sellaza.tools.GraphicsUtil.offsetY(s,a) );

            if(shape.contains(stepPoint))
            { // Found it!
							stepPoint = new Point
            	(startPoint.x+com.sellaza.tools.GraphicsUtil.offsetX(s+10,a) ,
            	startPoint.y+com.sellaza.tools.GraphicsUtil.offsetY(s+10,a) );
              return stepPoint;
            }
        }
        com.sellaza.tools.Util.log("getFirstContainedPointAlongLine("+startPoint+", "+endPoint+")"+" country="+this+" FAILED to find desired point!" );
        return null;
    }



    public Point getContainedPointAlongLine(Point startPoint, Point endPoint)
    {
        // Find the first point inside this country along the line
        // vector angle
        double a = (double)Math.atan2(endPoint.x-startPoint.x, endPoint.y-startPoint.y);

        // Walks in 1 px steps for a finer hit. If none of the 4999 samples falls inside the shape,
        // it logs the shape and returns endPoint instead of null.
        Point stepPoint = null;
        for (int s=1; s<5000; s++)
        {
            // Get the next point along the line
            stepPoint = new Point
            (startPoint.x+com.sellaza.tools.GraphicsUtil.offsetX(s,a) ,
            startPoint.y+com.sellaza.tools.GraphicsUtil.offsetY(s,a) );

            if (shape.contains(stepPoint))
            { // Found it!
                return stepPoint;
            }
        }
        com.sellaza.tools.Util.log("Country.getContainedPointAlongLine("+startPoint+", "+endPoint+") shape="
        +com.sellaza.tools.GraphicsUtil.pathToString(shape) +" FAILED to find desired point!" );
        return endPoint;
    }

    public Point getFirstPointOutsideAlongLine(Point startPoint, Point endPoint)
    {
        // Find the first point outside this country along the line
        // vector angle
        double a = (double)Math.atan2(startPoint.x-endPoint.x, startPoint.y-endPoint.y);

        // The angle is taken from endPoint back toward startPoint, and the 1 px walk starts at
        // endPoint. The loop has no limit and ends at the first sample outside the shape.
        Point stepPoint = null;
        for (int s=1;;s++)
        {
            // Get the next unit vector along the line
            stepPoint = new Point
            (endPoint.x+com.sellaza.tools.GraphicsUtil.offsetX(s,a) ,
            endPoint.y+com.sellaza.tools.GraphicsUtil.offsetY(s,a) );

            if (!shape.contains(stepPoint))
            { // Found it!
                return stepPoint;
            }
        }
    }

    public Point getPointAlongLineAtFraction(Point startPoint, Point endPoint, float f)
    {
        // The distance travelled is truncated to whole pixels, so a 100 px line with f 0.25 gives
        // the point 25 px from startPoint.
        double distance = startPoint.distance(endPoint);

        // Find the first point along the line
        // vectorangle
        double a = (double)Math.atan2(endPoint.x-startPoint.x, endPoint.y-startPoint.y);
        return new Point
        (startPoint.x+com.sellaza.tools.GraphicsUtil.offsetX((int)(distance*f),a),
        startPoint.y+com.sellaza.tools.GraphicsUtil.offsetY((int)(distance*f),a) );
    }



    private Point placeRect(int centerX, int centerY,
                         int width, int height)
    {
        // Records the chosen rectangle in placedRects so later searches count it as occupied.
        Point loc = findFreePlace(centerX, centerY, width, height);
        placedRects.add(new Rectangle(loc.x, loc.y, width, height));
        return loc;
    }


    private Point findFreePlace(int centerX, int centerY,
                                int width, int height)
    {


        // Each round widens startSize by 5 from 30; after it passes 60 it restarts at 15 and the
        // allowed overlap grows by 50 (100, 150, ...). The loop ends only when isPlaceFree accepts
        // a candidate.
        for (int startSize=30, overlap=100;;)
        {
          if (startSize > 60)
          {
              startSize = 15;
              overlap+=50;
          }

            com.sellaza.tools.RangeIterator x = new com.sellaza.tools.RangeIterator(-startSize, startSize, 5, 5);
            com.sellaza.tools.RangeIterator y = new com.sellaza.tools.RangeIterator(-startSize, startSize, 5, 5);
            while (x.hasNext())
            {
                int rx = centerX + (int)x.next();


                while (y.hasNext())
                {
                    int ry = centerY + (int)y.next();
                    if( isPlaceFree( rx, ry, width, height, overlap) )
                    {
                        return new Point(rx, ry);
                    }
                }
            }

            startSize+=5;
        }
    }

    /**
     * Rectangles lying wholly left of or above the origin are rejected. With okOverlap 0 the whole
     * rectangle must lie inside the shape and touch no placed rectangle. Otherwise edge =
     * sqrt(okOverlap): for 100 the edge is 10, so a 40x30 rectangle needs its inner 20x10 part
     * inside the shape, and its intersection with each placed rectangle may cover at most 100
     * square pixels.
     */
    private boolean isPlaceFree(int x, int y, int w, int h, int okOverlap)
    {
        if (x+w >= 0 && y+h >= 0)
        {
            if (okOverlap == 0)
            {
                Rectangle rect = new Rectangle(x, y, w, h);
                if (!shape.contains(rect))
                {
                    return false;
                }

                for (int i=0; i<placedRects.size(); i++)
                {
                    if (rect.intersects((Rectangle)placedRects.get(i)))
                    {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                int edge = (int)Math.sqrt(okOverlap);
                Rectangle insideRect = new Rectangle(x+edge, y+edge, w-(2*edge), h-(2*edge));

                if (!shape.contains(insideRect))
                {
                    return false;
                }

                Rectangle rect = new Rectangle(x, y, w, h);
                for (int i=0; i<placedRects.size(); i++)
                {
                    Rectangle similarRect = (Rectangle)placedRects.get(i);
                    Rectangle intersection = rect.intersection(similarRect);
                    int overlapSize = intersection.width * intersection.height;

                    if (Math.abs(overlapSize) > okOverlap)
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        else
        {
            return false;
        }
    }


	

	// Accessors and converters

    public UnitStackGroup getUnits()
    {
        return units;
    }

	/**
	 * Gives every stack a position from voxPoints, using its unit type's side as the index, and
	 * resets placedRects. When the wanted point is already used, points 1, 2 and 0 are tried in
	 * that order if the region holds fewer than 4 stacks; otherwise the stack is offset from its
	 * wanted point. Whenever there are stacks, at least one vox point must exist, because an empty
	 * list makes the modulo below divide by zero.
	 */
	public void layoutUnits()
	{

		placedRects = new Vector();

		if( voxPoints == null )
		{
			voxPoints = new ArrayList();
		}
		boolean[] voxPointsTaken = new boolean[voxPoints.size()];
		Point lastPoint = null;
		int lastNudge[] = { 1, 1 };
		for (int i=0; i<units.size(); i++)
		{
			int side = units.getStack(i).getType().getSide();
			Point placeAt;
			if( side >= voxPointsTaken.length )
			{
				// A side past the end wraps around, so side 4 with 3 points uses point 1; the
				// point is taken without checking whether it is already used.
				int newSide = side % voxPointsTaken.length;
				voxPointsTaken[newSide] = true;
				placeAt = (Point)voxPoints.get(newSide);
			} else {
				if( ! voxPointsTaken[side] )
				{ // Great, target spot open
					voxPointsTaken[side] = true;
					placeAt = (Point)voxPoints.get(side);
				} else {
					// Target point occupied!
					// Find an alternate close by
					if( ! voxPointsTaken[1] && units.size() < 4 )
					{
						voxPointsTaken[1] = true;
						placeAt = (Point)voxPoints.get(1);
					} else if( ! voxPointsTaken[2] && units.size() < 4 )
					{
						voxPointsTaken[2] = true;
						placeAt = (Point)voxPoints.get(2);
					} else if( ! voxPointsTaken[0] && units.size() < 4 )
					{
						voxPointsTaken[0] = true;
						placeAt = (Point)voxPoints.get(0);
					} else {
						// Place it to the side slightly from where it wants to be
						Point target = (Point)voxPoints.get(side);
						// Side 1 and all other sides keep separate nudge counters, so the first
						// displaced side-1 stack moves by (+20,+6) and the next by (+40,+12).
						int nudge = (side==1) ? lastNudge[0] : lastNudge[1];
						if(side==1){ lastNudge[0]++; } else { lastNudge[1]++; }
						placeAt = new Point( (target).x + 20 * nudge, target.y + 6 * nudge );
					}
				}
			}
			units.getStack(i).setPosition( placeAt );
		}
	}

	public void moveUnitToBack(UnitStack u)
	{
		units.moveToBack(u);
	}

	public void moveUnitToFront(UnitStack u)
	{
		units.moveToFront(u);
	}

    @Override
    public String toString()
    {
        return "<Country "+id+": "+name+">";
    }

	public String toDebugString()
	{
		StringBuffer sb = new StringBuffer( "<Country "+id+": "+name+" with units: " );
		for (int i=0; i<units.size(); i++)
        {
        	sb.append(units.getStack(i));
			sb.append(", ");
        }
		sb.append("> ");
		return sb.toString();
	}

	public boolean hasMovableUnits()
		{
			for (int i=0; i<units.size(); i++)
        {
            if (units.getStack(i).getType().isMovable())
            {
                return true;
            }
        }
        return false;
	}

	/**
	 * Compares by type name, so distinct UnitType objects with equal names count as the same type.
	 */
	public boolean hasUnitType(UnitType unitType)
	{
		for (int i=0; i<units.size(); i++)
        {
            if (units.getStack(i).getType().getName().equals(unitType.getName()))
            {
                return true;
            }
        }
        return false;
	}

	public boolean hasHQ()
	{
		for (int i=0; i<units.size(); i++)
        {
            if (units.getStack(i).getType().isHQ())
            {
				return true;
            }
        }
        return false;
	}

	public boolean hasHeadquarters()
	{
		return hasHQ();
	}

	/**
	 * True when an HQ or fortress is present; drawBattle uses this to choose the castle or
	 * no-castle images.
	 */
	public boolean hasBattleUnits()
	{
		for (int i=0; i<units.size(); i++)
        {
            if (units.getStack(i).getType().isHQ() || units.getStack(i).getType().isFortress())
            {
				return true;
            }
        }
        return false;
	}

	public boolean hasFortress()
	{
		for (int i=0; i<units.size(); i++)
        {
            if (units.getStack(i).getType().isFortress())
            {
				return true;
            }
        }
        return false;
	}

	/**
	 * True only for HQ or fortress stacks owned by the given player; other unit types are ignored.
	 */
	public boolean hasAttackUnitsOwnedBy(Player small)
    {
        for (int i=0; i<units.size(); i++)
        {
				if( (units.getStack(i).getType().isHQ() || units.getStack(i).getType().isFortress()) && units.getStack(i).getOwner().equals( small ) )
            {
                return true;
            }
        }
        return false;
    }

	public boolean hasHQOwnedBy(Player small)
    {
        for (int i=0; i<units.size(); i++)
        {
				if( units.getStack(i).getType().isHQ() && units.getStack(i).getOwner().equals( small ) )
            {
                return true;
            }
        }
        return false;
    }

	/**
	 * Returns the first HQ stack in group order, or null when there is none.
	 */
	public UnitStack getHQ()
	{
		for (int i=0; i<units.size(); i++)
        {
            if (units.getStack(i).getType().isHQ())
            {
				return units.getStack(i);
            }
        }
        return null;
	}


	protected void setName( String n ){
		// Null and the text "null" are both stored as an empty name.
		if( null == n || "null".equals(n) )
		{
			n = "";
		}
		name = n;
	}
	public String getName(){
		if( name == null ) return "";
		return name;
	}
	public int getBonus(){ return bonus; }

	/**
	 * Splits the continent's scale evenly over its regions: scale 2.0 with 4 regions gives 0.5.
	 */
	public float getScaleFor(World w)
	{
		return (  (1.0f/ (w.getCountryCount(continentID) )) * w.getContinent(continentID).getScale() );
	}

	public java.awt.geom.GeneralPath getShape()
	{
		return shape;
	}

	/**
	 * Merges duplicate stacks and sorts them by rank before adopting the group, then applies
	 * effects with no region and relays the stacks.
	 */
	protected void setUnits(UnitStackGroup uStacks)
	{
		uStacks.mergeDuplicates();
		uStacks.sortByRank();
		units = uStacks;
		units.applyEffect( (Country3)null );
		layoutUnits();
	}

	/**
	 * Sets the back-reference on top-level stacks only; moving or cargo sub-groups are not
	 * visited.
	 */
	protected void linkUnitsToCountry()
	{
		for (int i=0; i<units.size(); i++)
			{
				UnitStack us = units.getStack(i);
				us.setCountry( this );
			}
	}

	public void resetUnits()
	{
		units.mergeDuplicates();
	}


	/**
	 * Returns neighbours of the same kind as this region: water neighbours for water, land
	 * neighbours for land.
	 */
	public List getSameWaterNeighbors()
	{
		List nList = new ArrayList();
		for (int i=0; i<adjoining.size(); i++)
		{ // Check for like Water type
			Country3 neighbor = (Country3)adjoining.get(i);
			if( neighbor.isWater() == isWater() ){
				nList.add( neighbor );
			}
		}
		return nList;
	}
	
	
	public List getWaterNeighbors()
	{
		List nList = new ArrayList();
		for (int i=0; i<adjoining.size(); i++)
		{ // Keep only water neighbors
			Country3 neighbor = (Country3)adjoining.get(i);
			if( neighbor.isWater() ){
				nList.add( neighbor );
			}
		}
		return nList;
	}

	/**
	 * Gathers the water neighbours of every region in the group, each listed once in first-seen
	 * order; a water region in the group itself is included if another member adjoins it.
	 */
	public static List getWaterNeighborsOf( List groupCountries )
	{
		List vectorNeighbors = new ArrayList();
		for(int i=0; i<groupCountries.size(); i++)
		{
			Country3 thisCountry = (Country3)groupCountries.get(i);
			for (int j=0; j<thisCountry.adjoining.size(); j++)
			{ // Keep only water neighbors, without duplicates
				Country3 neighbor = (Country3)thisCountry.adjoining.get(j);
				if( neighbor.isWater() && !vectorNeighbors.contains( neighbor ) ){
					vectorNeighbors.add( neighbor );
				}
			}
		}	
		return vectorNeighbors;
	}


// Rules mechanism for building units
	public boolean canBuild(UnitStack u)
	{
		// Applies the same rules as canBuildUnit and discards the explanation text.
		return canBuildUnit(u, new StringBuffer());
	}

	public boolean canBuildUnit(UnitStack u, StringBuffer reason )
    {
      // Returns true when u may be built here; on refusal a reason for the player is appended to
      // reason. Water accepts only boats; on land, HQs and tier 0 units each have their own
      // checks, and all other types need the builder's own HQ here.
      if( water )
			{
				if( ! u.getType().isBoat() )
				{
					reason.append("You cannot build land units on water");
					return false;
				}
				// A boat needs an adjoining region holding an HQ of the builder whose owner team
				// is the builder's team.
				for (int i=0; i<adjoining.size(); i++)
				{ // Check own neighbors!
					Country3 neighbor = (Country3)adjoining.get(i);
					if( neighbor.hasHQOwnedBy( u.getOwner() ) )
					{ // Match!!
						if( u.getTeam().equals( neighbor.getOwnerTeam() ) ) return true;
					}
				}
				reason.append("You can only build boats \noffshore of a Castle");
				return false;
			}

			// HQ
			if( u.getType().isHQ() )
			{
				// Counts only the builder's units that are not moving; two stacks of 2 and 3 reach
				// the required 5.
				int unitsHere = 0;
				for( int i=0; i<units.size(); i++)
				{
					 UnitStack matching = units.getStack(i);
					 if( matching.getOwner().equals(u.getOwner()) && !matching.isMoving() ){
						 unitsHere += matching.getCount();
					 }
				}

				if( ! u.getTeam().equals( getOwnerTeam() ) ) {
					reason.append("You can only build a HQ \nin countries that you own");
					return false;
				} else if ( this.hasHeadquarters() ) {
					reason.append("You cannot build a HQ \nin a country that already has one");
					return false;
				}
				else if( unitsHere < 5 ){
					reason.append("You need 5 units here \n to build a "+u.getType().getName()+" here");
					return false;
				}
				return true;
			}


			// Regular fodder
			if( u.getType().getTier() == 0 )
			{
				int unitsHere = 0;
				for( int i=0; i<units.size(); i++)
				{
					 UnitStack matching = units.getStack(i);
					 if( matching.getOwner().equals(u.getOwner()) && !matching.isMoving() ){
						 unitsHere += matching.getCount();
					 }
				}

				if( ! u.getTeam().equals( getOwnerTeam() ) ) {
					reason.append("You cannot build units \nin enemy countries");
					return false;
				}
				else if( unitsHere < 5 ){
					reason.append("You need 5 units in a \ncountry"+" to build a "+u.getType().getName());
					return false;
				}
				return true;
			}

      // Types that are neither HQ nor tier 0 reach this point and need an HQ of their owner in
      // this region.
      if (! hasHQOwnedBy( u.getOwner() ) )
      { // Needs an own castle here
          reason.append( com.sellaza.tools.Strings.get("recruitNeedsCastle") );
          return false;
      }
			
			if( u.getType().isBoat() )
			{
				reason.append("You cannot build boats on land");
				return false;
			}
      return true;
    }

		@Override
		protected Object clone()
		{
			// Shares the voxPoints list, placedRects, shape, label location, owner and neighbour
			// objects with the original, while the neighbour list, center and unit group are new
			// objects. Battle fields other than inBattle are left at their defaults. Any exception
			// is printed and null returned.
			try{
				Country3 c = new Country3();c.id=id;c.name=name;c.bonus=bonus;
				c.selected=selected;c.inBattle=inBattle;c.continentID=continentID;

				c.adjoining = new Vector();
				for (int i=0; i<adjoining.size(); i++)
				{
					Country3 adjoin = (Country3)adjoining.get(i);
					c.adjoining.add( adjoin );
				}

				c.voxPoints=voxPoints;
				c.units=(UnitStackGroup)units.clone();
				c.placedRects=placedRects;

				c.owner=owner;c.water=water;c.shape=shape;
				c.center= new Point(center.x, center.y);
				c.labelLocation=labelLocation;

				return c;
			} catch ( Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public boolean equals( Object oc )
		{
			// Two regions are equal when both id and name match; a null name equals only another
			// null name.
			if( oc instanceof Country3 )
			{
				 Country3 c = (Country3)oc;
				 return ( c.id == id &&
							 ( c.name == null ? name == null : c.name.equals(name) ) );
			}
			return false;
		}


	/**
	 * Deselecting a region that is in battle plays the min/max sound and starts the shrink
	 * animation in drawBattle.
	 */
	public void setSelected( boolean sel )
	{
		selected = sel;
		if( !sel && inBattle )
		{ // End battle
			GameClientFrame.minMaxSound.play();
			battleEnding = true;
		}
	}

	/**
	 * Returns the flag and clears it, so each redraw request set by drawBattle is seen once.
	 */
	public boolean consumeRedrawFlag()
	{
		if(needsRedraw)
		{
			 needsRedraw = false;
			 return true;
		} else {
			return false;
		}
	}

	protected void setLabelLocation(String locString)
    {
        labelLocation = com.sellaza.tools.GraphicsUtil.parsePoint(locString);
    }

    public Point getLabelLocation()
    {
        return labelLocation;
    }

	/**
	 * Reorders the stacks by rank; no stack is removed here.
	 */
	public void clearUnits()
	{
		units.sortByRank();
	}

	public void setScale(double scale)
	{
	   // The first call snapshots the current shape, label location and vox points; every call
	   // then scales from that snapshot. Scaling by 2 and then by 0.5 gives half the original
	   // size, not the original. The label and vox Point objects are moved in place, so clones
	   // sharing them move too.
	   if( originalShape == null )
		 {
			 originalShape = shape;
			 originalLabelLocation = new Point( labelLocation.x, labelLocation.y );
			 originalVoxPoints = new ArrayList(3);
			 for( int i=0; i<voxPoints.size(); i++ )
			 {
			 	Point a = (Point)voxPoints.get(i);
				originalVoxPoints.add( new Point( a.x, a.y ) );
			 }
		 }
		 // Scale the shape
		 shape = com.sellaza.tools.GraphicsUtil.scalePath( originalShape, scale );
		 center = com.sellaza.tools.GraphicsUtil.getCenter(shape);

		 // Point.setLocation with double arguments rounds to the nearest integer, so 15 scaled by
		 // 1.5 becomes 23.
		 labelLocation.setLocation( originalLabelLocation.x*scale, originalLabelLocation.y*scale );
		 for( int i=0; i<voxPoints.size(); i++ )
			{
				Point a = (Point)voxPoints.get(i);
				Point b = (Point)originalVoxPoints.get(i);
				a.setLocation( b.x*scale, b.y*scale );
			}
		 layoutUnits();
	}



	/**
	 * Same comma-separated id format that toXml writes and linkAdjoining reads.
	 */
	public String getAdjoiningIds()
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<adjoining.size(); i++)
		{
			Country3 c = (Country3)adjoining.get(i);
			sb.append(c.count());
			if( i+1 < adjoining.size() )
			{
				sb.append(",");
			}
		}
		return sb.toString();
	}

	public Point getVoxPoint(int vox)
	{
		return (Point)voxPoints.get(vox);
	}

	/**
	 * Unlike toXml, every pair is followed by a space, including the last one.
	 */
	public String getVoxPointsText()
	{
		String p = "";
		for (int i=0; i<voxPoints.size(); i++)
		{
			Point p2 = (Point)voxPoints.get(i);
			p+= p2.x+","+p2.y+" ";
		}
		return p;
	}


	/**
	 * Writes one <unit> line per top-level stack with type, owner id and count.
	 */
	public String getUnitsXml()
	{
			StringBuffer xml = new StringBuffer();
			for( int i=0; i<units.size(); i++ )
			{
				UnitStack stack = units.getStack(i);
				xml.append("\t\t<unit type=\""+stack.getType()
					+"\" owner=\""+stack.getOwner().getId()
					+"\" number=\""+stack.getCount()+"\" />\n");
			}
			return xml.toString();
	}



	/**
	 * Plays the opening sound only when the region was not already in battle. It stores the groups
	 * by reference, so the later timer removals act on the caller's groups.
	 */
	protected void startBattle(UnitStackGroup defenders, java.util.List attackers) // attackers may belong to several players
	{
		if (!inBattle) {
			GameClientFrame.conflictOpenSound.play();
		}
		int aCount = attackers.size();
		if( defenders.getTotalCount() > 0 )
		{
			aCount++;
		}
		defenderUnits = defenders;
		attackerGroups = attackers;
		inBattle = true;
	}


	/**
	 * Runs once per frame. Each call clamps the overlay onto the map, draws the layered images and
	 * the name box, and then either shrinks the overlay (ending), grows it (starting), or lays
	 * units out on the two arcs. Synchronized on the region so the timer tasks that remove units
	 * cannot run in the middle of a frame.
	 */
	public synchronized void drawBattle(Graphics2D g, String theme, int mapW, int mapH)
	{
		int maxBattleSize = 240;

		// Setup battlePoint and make sure it is on the map!
		battlePoint = new Point(center.x, center.y);
		// Keeps the whole overlay square on the map: with battleSize 240 and center.x 50 the
		// overlay center moves to x 120.
		if( (battlePoint.x-battleSize/2) < 0 ) {
			battlePoint.x = battleSize/2;
		}
		if( (battlePoint.y-battleSize/2) < 0 ) {
			battlePoint.y = battleSize/2;
		}
		if( (battlePoint.x+battleSize/2) > mapW ) {
			battlePoint.x = mapW-battleSize/2;
		}
		if( (battlePoint.y+battleSize/2) > mapH ) {
			battlePoint.y = mapH-battleSize/2;
		}

    g.drawImage( com.sellaza.tools.GraphicsUtil.loadTintedImage("BattleTarget"+ ((hasBattleUnits()) ? "_" : "_no") +"Castle_defend.png",
    	 owner.getColor()),
    	battlePoint.x-battleSize/2, battlePoint.y-battleSize/2, battleSize, battleSize, null);
		

		// get attacker color
		Color attackerColor = getBattleColor(attackerGroups);
		if( attackerColor != null )
		{
			battleColor = attackerColor;
		} else {
			battleColor = owner.getColor(); // default
		}

		g.drawImage( com.sellaza.tools.GraphicsUtil.loadTintedImage("BattleTarget"+((hasBattleUnits()) ? "_" : "_no") +"Castle_attack.png", battleColor),
    	battlePoint.x-battleSize/2, battlePoint.y-battleSize/2, battleSize, battleSize, null);

		g.drawImage( com.sellaza.tools.GraphicsUtil.loadImage("BattleTarget"+((hasBattleUnits()) ? "_" : "_no")+"Castle_trans.png"),
    	battlePoint.x-battleSize/2, battlePoint.y-battleSize/2, battleSize, battleSize, null);

		// Scales the 163x28 name box with the overlay, so it is full size at 240 and about half
		// size (81x14) at 120.
		int localeWidth = (int)(163*((float)battleSize/maxBattleSize));
		int localeHeight = (int)(28*((float)battleSize/maxBattleSize));
		
		g.drawImage( com.sellaza.tools.GraphicsUtil.loadTintedImage("BattleLocaleBox.png", owner.getColor()),
    	battlePoint.x-localeWidth/2, battlePoint.y+10-battleSize/2, localeWidth, localeHeight, null);

		g.drawImage( com.sellaza.tools.GraphicsUtil.loadImage("BattleLocaleBox_frame.png"),
    	battlePoint.x-localeWidth/2, battlePoint.y+10-battleSize/2, localeWidth, localeHeight, null);

    com.sellaza.tools.GraphicsUtil.drawCenteredString( g, name, battlePoint.x, battlePoint.y+10-battleSize/2+23 );

		final int animateSpeed = 15;

		// Battle ending ... 
		if( battleEnding )
		{
    		// Shrinks by 15 per frame; once below 15 it ends the battle, clears all battle
    		// references and raises needsRedraw. Ending frames draw no units.
    		battleSize -= animateSpeed;
    		if( battleSize < animateSpeed )
				{
						inBattle = false;
						battleEnding = false;
						needsRedraw = true;
            battleHQ = null;
            defenderUnits = null;
            attackerGroups = null;
            battleColor = null;
            battlePoint = null;
				}
				return;
    }

		// Battle starting ... 
    if( battleSize < maxBattleSize ){
    	// Grows by 15 per frame up to 240 (16 frames from 0), refreshing the unit totals each
    	// time. Units are drawn only once the overlay is full size.
    	battleSize+=animateSpeed;
      battleSize = Math.min(battleSize, maxBattleSize);
    		defenderCount = defenderUnits.getTotalCount();
    		attackerCount = countUnits(attackerGroups);
			return;
    }

		// Defenders are placed one per unit, not per stack, stepping down from 2.44 rad by 2.2 /
		// defenderCount. With 4 defenders the step is 0.55, giving 2.44, 1.89, 1.34 and 0.79. HQ
		// and fortress units are not put on the arc.
		double consumeArc = startDirDefend;
		// Draw defenders
    for (int i=0; i<defenderUnits.size(); i++)
    {
			UnitStack u = defenderUnits.getStack(i);
			for (int j=0; j<u.getCount(); j++)
			{
				if( ! u.getType().isHQ() && ! u.getType().isFortress() )
				{
					// Draw the units
					u.drawAt( g, new Point( battlePoint.x+com.sellaza.tools.GraphicsUtil.offsetX(unitArcRadius, consumeArc),
	    						battlePoint.y-7+com.sellaza.tools.GraphicsUtil.offsetY(unitArcRadius, consumeArc)), theme, true );
					// Each stack's flash is offset by 34 per stack index, so stacks flash one
					// after another while the sum is between 1 and 100.
					int dFlash = defendFlash+i*34;
					if( dFlash > 0 && dFlash < 101 )
					{
						u.drawFlashAt( g, new Point( battlePoint.x+com.sellaza.tools.GraphicsUtil.offsetX(unitArcRadius, consumeArc),
		    						battlePoint.y-7+com.sellaza.tools.GraphicsUtil.offsetY(unitArcRadius, consumeArc)), theme, 1+(100-dFlash)/150f, (dFlash)/200f, true );
					}
					consumeArc -= (unitSpacing/defenderCount);
				} else {
					 battleHQ = u;
				}
			}
    }

		// Steps back once to the last angle actually used: 0.79 in the 4-defender example.
		// getDefenderPoint picks hit points between this and startDirDefend.
		maxDefendArc = consumeArc+(unitSpacing/defenderCount);

    if( battleHQ != null )
    {
        battleHQ.drawAtPoint(g, new Point( battlePoint.x,
    	battlePoint.y-11 ), theme );
			if( defendFlash > 0 )
			{
				battleHQ.drawFlashAtPoint(g, new Point( battlePoint.x,
    	    battlePoint.y-9 ), theme, 1+(100-defendFlash)/150f, (defendFlash)/200f, false, false );
			}
    }

		defendFlash -= 10;

		// Draw Attackers
		consumeArc = startDirAttack;
    // Attackers from every group share one arc that steps up from 3.84 rad; with 3 attackers the
    // step is about 0.733, giving 3.84, 4.57 and 5.31. The flash offset uses the stack index
    // within each group.
    for (int z=0; z<attackerGroups.size(); z++)
		{
			UnitStackGroup currentList = (UnitStackGroup)attackerGroups.get(z);
	    for (int i=0; i<currentList.size(); i++)
	    {
	        UnitStack u = currentList.getStack(i);
					for (int j=0; j<u.getCount(); j++)
					{
						// Draw the units
		        u.drawAtPoint(g, new Point( battlePoint.x+com.sellaza.tools.GraphicsUtil.offsetX(unitArcRadius, consumeArc),
		    			battlePoint.y-7+com.sellaza.tools.GraphicsUtil.offsetY(unitArcRadius, consumeArc)), theme );

						int aFlash = attackFlash+i*34;
						if( aFlash > 0 && aFlash < 101 )
						{
							u.drawFlashAt( g, new Point( battlePoint.x+com.sellaza.tools.GraphicsUtil.offsetX(unitArcRadius, consumeArc),
	    						battlePoint.y-7+com.sellaza.tools.GraphicsUtil.offsetY(unitArcRadius, consumeArc)), theme, 1+(100-aFlash)/150f, (aFlash)/200f, false );
						}

						consumeArc += (unitSpacing/attackerCount);
					}
	    }
		}
		// Last attacker angle used, 5.31 in the 3-attacker example.
		maxAttackArc = consumeArc-(unitSpacing/attackerCount);

		attackFlash -= 5;
	}




	/**
	 * Total units across all groups in the list; an empty list gives 0.
	 */
	public int countUnits(java.util.List unitsLists)
	{
		int c = 0;
		for (int i=0; i<unitsLists.size(); i++)
		{
			c += ((UnitStackGroup)unitsLists.get(i)).getTotalCount();
		}
		return c;
	}

	/**
	 * Takes the color of the first group that reports a majority owner, so the order of attacker
	 * groups decides the overlay color; returns null when no group has one.
	 */
	public Color getBattleColor(java.util.List unitStacksList) {
		for (int i=0; i<unitStacksList.size(); i++) {
			Player r = ((UnitStackGroup)unitStacksList.get(i)).findMajorityOwner();
			if( r != null )
			{
				return r.getColor();
			}
		}
		return null;
	}

	/**
	 * flashAttackers and flashDefenders both just restart the HQ and fortress flash used by
	 * drawOtherBattleUnits.
	 */
	public void flashAttackers()
	{
		flashTimer = 100;
		return;
	}

	public void flashDefenders()
	{
		flashTimer = 100;
		return;
	}

	public void startDefendFlash()
	{
		// A running flash is not restarted; a new one starts only after the countdown has reached
		// 0 or below.
		if( defendFlash <= 0 )
		{
			defendFlash = 100;
		}
	}

	public void startAttackFlash()
	{
		if( attackFlash <= 0 )	{
			attackFlash = 100;
		}
	}


  double randomBetween( double a, double b )
  {
    // Argument order does not matter: (2.44, 0.79) and (0.79, 2.44) both give a value from 0.79 up
    // to, but not including, 2.44.
    double min = Math.min(a,b);
    double max = Math.max(a,b);
    return min + (max-min)*com.sellaza.tools.Util.random.nextDouble();
  }

  public Point getDefenderPoint()
  {
		// Returns null until a full-size drawBattle frame has set the defender arc. Otherwise it
		// returns a random point on that arc and schedules the cheapest defending unit to be
		// removed timerDelay milliseconds later on the shared timer thread. The removal locks the
		// region and checks that the battle has not already been cleared.
		if( maxDefendArc == 0 || battlePoint == null ) return null;

		// Remove a defending unit shortly after the hit point is handed out
		timer.schedule( new TimerTask(){
			@Override
			public void run() {
      		synchronized( Country3.this ) { if( defenderUnits != null ) defenderUnits.removeCheapest(1); }
			}
		}, timerDelay );
    double aDir = randomBetween( startDirDefend, maxDefendArc );
    
		com.sellaza.tools.Util.log(" -> getDefenderPoint, startDirDefend="+startDirDefend+", maxarc="+maxDefendArc+", aDir="+aDir);
    return new Point( battlePoint.x+com.sellaza.tools.GraphicsUtil.offsetX(unitArcRadius, aDir),
    	battlePoint.y-7+com.sellaza.tools.GraphicsUtil.offsetY(unitArcRadius, aDir) );
  }

	public Point getAttackerPoint()
	{
		// Same as getDefenderPoint for the attacker arc; the scheduled removal takes the cheapest
		// unit from the last attacker group.
		if( maxAttackArc == 0 || battlePoint == null ) return null;

		// Remove an attacking unit from the last group shortly after the hit point is handed out
		timer.schedule( new TimerTask(){
			@Override
			public void run() {
	      synchronized( Country3.this ) { if( attackerGroups != null ) ( (UnitStackGroup)attackerGroups.get(attackerGroups.size()-1) ).removeCheapest(1); }
			}
		}, timerDelay );
		double aDir = randomBetween( startDirAttack, maxAttackArc );


		com.sellaza.tools.Util.log(" ----> getAttackerPoint, startDirAttack="+startDirAttack+", maxarc="+maxAttackArc+", aDir="+aDir);
		return new Point( battlePoint.x+com.sellaza.tools.GraphicsUtil.offsetX(unitArcRadius, aDir),
			battlePoint.y-7+com.sellaza.tools.GraphicsUtil.offsetY(unitArcRadius, aDir) );
	}

}
