/*
 * Models one map region: its id, name, bonus, continent, water flag, owner, neighbours and unit
 * stacks, plus the outline and anchor points used to draw it. A country is built either from a
 * serialized XML string, which toStringXML writes back in the same attribute form, or from SAX
 * attributes. The XML string form leaves neighbour ids as text, which resolveAdjoiningList later
 * turns into Country references once every country exists. Each change to the stacks that goes
 * through setShape, addUnitStack, setNewUnits or resize reruns setupDrawArea, which gives each
 * stack a draw point from the anchor points by unit type. canBuildUnits holds the building rules
 * for land and water countries.
 */
package com.sellaza.vox;

import com.sellaza.tools.ArrayTool;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.RangeIterator;
import com.sellaza.tools.SS;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;

// This class represents a Country graphically

public class Country implements XMLSerializable, IDable
  {
  // Members
  private int ID;
  private String name;
  private int bonus;
  private int continentID;
  /**
   * Neighbouring countries; addAdjoining keeps duplicates and this country itself out of the list.
   */
  private List adjoiningCountries = new Vector();
  private UnitStackGroup unitStacks 	= new UnitStackGroup();
  /**
   * Rectangles reserved by takeOpenLocationNear; setupDrawArea replaces it with an empty Vector
   * each time it runs.
   */
  private List usedArea;
  /**
   * Read through getOwner, which answers Player.WATER for water countries whatever this field
   * holds.
   */
  private Player owner;
  private boolean isWater = false;
  /**
   * Only setFlashing and clone write this flag here.
   */
  public boolean flashing;

  // These have to do with drawing
  private GeneralPath shape;
  private Point center;
  private Point labelLocation;

  /**
   * Anchor points in shape coordinates; setupDrawArea indexes them by unit type, so entry n serves
   * unit type n.
   */
  private List voxPoints;
  /**
   * Raw comma-separated neighbour ids, kept until resolveAdjoiningList can match them against
   * created countries.
   */
  private String initialAdjoiningListString;

  // These have to do with resizing
  private GeneralPath shapeOriginal;
  private Point labelLocationOriginal;
  private List voxPointsOriginal;

  /**
   * Produces a single <country> element whose attribute names (id, name, bonus, isWater,
   * labelLocation, owner, shape, voxPoints, adjoiningIDs, continentID) are the ones the String
   * constructor reads back, with the unit stacks' XML nested inside.
   */
  public String toStringXML() {
    // Build "1,3 2,3" from VoxPoints
    StringBuffer voxPointsString = new StringBuffer();
    for(int i = 0; i < voxPoints.size(); i++){
      Point vp = (Point)voxPoints.get(i);
      voxPointsString.append(vp.x);
      voxPointsString.append(",");
      voxPointsString.append(vp.y);
      // The separator goes only between pairs, so points (1,3) and (2,3) give "1,3 2,3" with no
      // trailing space.
      if(i+1 < voxPoints.size()) voxPointsString.append(" ");
    }

    // Build "1,2,3" from adjoining countries
    StringBuffer adjoiningString = new StringBuffer();
    for(int i = 0; i < adjoiningCountries.size(); i++){
      Country adjoining = (Country)adjoiningCountries.get( i );
      // Neighbours are stored by id, so reading the XML back needs resolveAdjoiningList to rebuild
      // the references.
      adjoiningString.append(adjoining.getID());
      if(i+1 < adjoiningCountries.size()) adjoiningString.append(",");
    }

    String result =
      "<country" +
      " id=\"" + ID + "\"" +
      " name=\"" + name + "\"" +
      " bonus=\"" + bonus + "\"" +
      " isWater=\"" + isWater + "\"" +
      " labelLocation=\"" + GraphicsTool.stringFromPoint( labelLocation ) + "\"" +
      " owner=\"" + owner.getID() + "\"" +
      " shape=\"" + GraphicsTool.stringFromGeneralPath(shape) + "\"" +
      " voxPoints=\"" + voxPointsString + "\"" +
      " adjoiningIDs=\"" + adjoiningString + "\"" +
      " continentID=\"" + continentID + "\"" +
      " >" +
			unitStacks.toStringXML() +
      "</country>";

    return result;
  }

  /**
   * Any exception during parsing is caught and logged, so a failure leaves the fields parsed
   * before it set and the remaining ones at their defaults.
   */
  public Country(String XML, VoxClient master){
    try {
    // Extract all the fields & create the object
    isWater 		= Boolean.parseBoolean( XMLTool.extractAttribute( "isWater", XML ) );
    ID 					= Integer.parseInt( XMLTool.extractAttribute( "id", XML ) );
    bonus 			= Integer.parseInt( XMLTool.extractAttribute( "bonus", XML ) );
    continentID = Integer.parseInt( XMLTool.extractAttribute( "continentID", XML ) );
    // The owner is looked up by id through the client, so players must already be registered with
    // master.
    owner 			= master.getPlayer( Integer.parseInt( XMLTool.extractAttribute( "owner", XML ) ) );
    name 				= XMLTool.extractAttribute( "name", XML );
    // Concatenating a null name in toStringXML writes the literal text "null", so it is mapped
    // back to an empty name here.
    if( "null".equals( name ) ){
      name = "";
    }

    setLabelLocation( XMLTool.extractAttribute( "labelLocation", XML ) );

    // Get Units
    List list = new ArrayList();
    // Reads the first <vunits> element, then asks for further occurrences with indices 1, 2, ...
    // until extract returns null; each element becomes one UnitStack.
    String item = XMLTool.extract( "vunits", XML );
    int index = 1;
    while( item != null ) {
      XMLSerializable object = new UnitStack( item, master );
      list.add( object );
      item = XMLTool.extract( "vunits", XML, index );
      index++;
    }
    unitStacks = new UnitStackGroup( list );
    // Anchor points and unit stacks must be in place before setShape, because setShape calls
    // setupDrawArea, which reads both.
    setVoxPoints(  XMLTool.extractAttribute("voxPoints", XML) );
    setShape(      GraphicsTool.generalPathFromString( XMLTool.extractAttribute("shape", XML) ) );

    // Set adjoining list, cannot do yet as we are still in the list
    // form and the countries have not been created yet
    setAdjoiningList(   XMLTool.extractAttribute("adjoiningIDs", XML) );
    }
    catch (Exception e){
      SS.debug( "Error creating country from XML: " + XML );
      e.printStackTrace();
    }
  }

	/**
	 * Leaves every field at its default with shape and center null; clone fills it in directly.
	 */
	public Country(){
	}

	/**
	 * Reads the attribute "water", not the "isWater" used by the String form; a missing id becomes
	 * -1 and a water country always gets bonus 0.
	 */
	public Country(Attributes att) {
		String bonusString 	= att.getValue("bonus");
		// Boolean.valueOf(null) is false, so a missing water attribute means land.
		isWater						  = Boolean.valueOf(att.getValue("water")).booleanValue();

		try
			{
			if (att.getValue("id") != null)
				ID = Integer.parseInt(att.getValue("id"));
			else // ID should be set explicitly later when used for new country
				ID = -1;

			if (isWater)
				bonus = 0;
			else if (bonusString == null)
				bonus = 0;
			else
				bonus = Integer.parseInt(bonusString);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			// Either a non-integer id or a non-integer bonus ends up here, so the message names
			// both values.
			throw new RuntimeException("Country ID '" + att.getValue("id") + "' or bonus value '" + bonusString + "' is not an integer." );
			}
		}

	/**
	 * Needs a shape; it is null until setShape or addPolygon runs.
	 */
	public Rectangle getBounds(){
		return shape.getBounds();
	}

	/**
	 * Parses the text form; a non-integer is rethrown as a RuntimeException that names this
	 * country.
	 */
	public void setID( String ID ) {
		try {
      this.ID = Integer.parseInt( ID );
			}
		catch( Exception e ) {
			throw new RuntimeException( this + " Bad country ID '" + ID + "' is not an integer." );
			}
		}

	protected void setContinentID(int ID) {
		continentID = ID;
		}

	public int getContinentID() {
		return continentID;
		}

	public Point getCenter() {
		return center;
		}

	/**
	 * Turning a country into water forces bonus to 0; turning it back into land leaves the bonus
	 * at 0.
	 */
	protected void setWater(boolean w) {
		isWater = w;
		if (isWater)
			bonus = 0;
		}

  /**
   * Splits on both spaces and commas, so "1,3 2,3" gives tokens 1, 3, 2, 3 taken in x,y pairs; an
   * even token count is expected, and points are appended to any existing list rather than
   * replacing it.
   */
  protected void setVoxPoints( String pointString ) {
    if ( pointString != null ) {
      StringTokenizer tok = new StringTokenizer( pointString, " ," );
      while ( tok.hasMoreTokens() )
				addVoxPoint( tok.nextToken(), tok.nextToken() );
			}
		}

	/**
	 * A pair that does not parse as integers is printed and skipped, so the remaining pairs are
	 * still added.
	 */
	protected void addVoxPoint( String x, String y) {
		try {
			addVoxPoint( Integer.parseInt( x ), Integer.parseInt( y ) );
			}
		catch (Exception e) {
			e.printStackTrace();
			}
		}

	/**
	 * Creates the list on first use, since the SAX and no-arg constructors leave it null.
	 */
	protected void addVoxPoint( int x, int y) {
		if( voxPoints == null ) {
			voxPoints = new ArrayList( );
			}
		voxPoints.add( new Point( x, y ) );
		}

  /**
   * Unparsable input leaves the previous bonus unchanged.
   */
  protected void setBonus( String b ) {
		try {
      bonus = Integer.parseInt( b );
			}
		catch (Exception e) {
			e.printStackTrace();
			}
		}

  public boolean isWater() {
    return isWater;
    }

  public int getID()
    {
    return ID;
    }

  /**
   * Keeps center and unit draw points in step with the new outline.
   */
  protected void setShape( GeneralPath shape ) {
    this.shape = shape;
    center = GraphicsTool.getCenterOfGeneralPath( shape );
    setupDrawArea();
    }

  /**
   * Only the first polygon is kept; later calls are logged and ignored. The path is mirrored
   * vertically against the given height before use.
   */
  protected void addPolygon( String polygonXML, int height ) {
		if( shape != null ) {
			SS.debug( "Countries can only handle one polygon right now. XXXX height=" + height );
			return;
			}
		shape = GraphicsTool.flipY( GraphicsTool.getGeneralPathFromXML( polygonXML ), height );
		center = GraphicsTool.getCenterOfGeneralPath( shape );
    setupDrawArea();
    }

  /**
   * Null is ignored, so a country keeps its last owner when none is supplied.
   */
  protected void setOwner( Player newOwner ) {
    if ( newOwner == null )
		{
      SS.debug( "Ignore setting country owner to null (from 0 units remaining battle probably)" );
			return;
		}
    owner = newOwner;
    }

  /**
   * Water always answers Player.WATER; a land country with no owner set throws instead of
   * returning null.
   */
  public Player getOwner(){
    if( isWater ) {
      return Player.WATER;
      }
    else if( owner == null ){
      SS.debug("XXXX null owner in " + this);
      throw new RuntimeException("null owner in " + this);
      }
    else {
      return owner;
      }
    }

  /**
   * For water, the team comes from the dominant owner among the stacks present, falling back to
   * the water team when no stacks remain.
   */
  public Team getTeam(){
    if( !isWater() ){
      return owner.getTeam();
      }
    else{
      if( unitStacks.size() > 0 ) {
        return unitStacks.getDominantOwner().getTeam();
        }
      else {
        return Player.WATER.getTeam();
        }
      }
    }

  /**
   * Counts units across all stacks, so a country holding only empty stacks still counts as empty.
   */
  public boolean isEmpty() {
		return unitStacks.getTotalUnitCount() == 0;
		}

  protected void addAdjoining ( Country other ) {
		// contains relies on equals, which compares id and name.
		if( ! adjoiningCountries.contains( other ) && other != this )
			adjoiningCountries.add( other );
    }

	/**
	 * Returns the live list, so callers' changes affect this country.
	 */
	public List getAdjoiningList(){
    return adjoiningCountries;
    }

	protected void setAdjoiningList( String adlist ) {
    // Set the list, but it cannot be resolved yet because the country objects may still be being created -- so we will handle it later.
		initialAdjoiningListString = adlist;
    }

	/**
	 * Turns the stored id text into neighbour references; for "3,7" it adds whichever given
	 * countries have id 3 or 7. Ids with no matching country are silently dropped, and this
	 * country's own id is skipped by addAdjoining. setAdjoiningList must have run first.
	 */
	protected void resolveAdjoiningList( List countries ) {
		StringTokenizer tok = new StringTokenizer( initialAdjoiningListString, "," );
		int[] ids = new int[ tok.countTokens() ];
		int i = 0;
		while( tok.hasMoreTokens() ) {
			ids[ i ] = Integer.parseInt( tok.nextToken() );
			++i;
			}
		for (int countryIndex = 0; countryIndex < countries.size(); countryIndex++)
      {
			Country c = (Country)countries.get(countryIndex);
			if( ArrayTool.arrayContains( ids, c.ID ) ) {
				addAdjoining( c );
				}
			}
		}

  /**
   * Hit test against the current, possibly resized, outline.
   */
  public boolean contains(Point p)
    {
    return shape.contains(p);
    }

  /**
   * Sums count times unit cost over top-level stacks of that owner, e.g. 3 units costing 5 each
   * add 15; carried units are not counted.
   */
  public int getUnitCosts( int ownerID ){
    int costs = 0;
    for(int i = 0; i < unitStacks.size(); i++){
      UnitStack group = unitStacks.get( i );
      if( group.getOwner().getID() == ownerID ){
        costs += group.getCount() * group.getUnit().getCost();
        }
      }
    return costs;
    }

	public UnitStack getUnitStackAtPoint( Point p ) {
		return getUnitStackAtPoint( p, null );
		}

	/**
	 * Tests each stack's rectangle at its draw point from setupDrawArea; the first match in list
	 * order wins, and a null owner matches any owner.
	 */
	public UnitStack getUnitStackAtPoint( Point p, Player owner ) {
		for (int i = 0; i < unitStacks.size(); i++) {
			UnitStack group = unitStacks.get(i);
			if( ( owner == null || group.getOwner().equals( owner ) )
					&& new Rectangle( group.getDrawPoint(), group.getDimension() ).contains(p) ) {
				return group;
			}
		}
		return null;
		}

// Find the UnitStack matching matcher, ignoring the original country.
  public UnitStack getUnitStackMatching( UnitStack matcher ) {
		for( int i = 0; i < unitStacks.size(); i++ ) {
			UnitStack group = unitStacks.get(i);
			if ( matcher.equalsIgnoringOriginalCountry( group ) )
				return group;
		}
		throw new IllegalArgumentException(this + " with units " + unitStacks + " getUnitStackMatching(" + matcher + ") found nothing");
		}

	// Add units to a country
  protected void addUnits( Unit unit, int numberOfUnits ){
    UnitStack newGroup = new UnitStack( unit, numberOfUnits );
    unitStacks.add( newGroup );
    if(shape != null)
      setupDrawArea();
    }

	/**
	 * Each air stack carrying units has its carried group cleared and added to this country's own
	 * stacks.
	 */
	protected void unloadAirTransports() {
		for( int i =0; i < unitStacks.size(); i++ ) {
			UnitStack us = unitStacks.get( i );
			if( us.isAir() && us.getCarriedUnitCount() > 0 ) {
				UnitStackGroup carried = us.getCarriedUnits();
				us.removeCarry( );
				addUnitStack( carried );
				}
			}
		}

  public void addUnitStack( UnitStack units ){
		unitStacks.add( units );
    setupDrawArea();
    }

   public void addUnitStack( UnitStackGroup unitgroup ){
    unitStacks.add( unitgroup );
    setupDrawArea();
    }

  /**
   * Removes each stack in turn through the single-stack overload, so it throws on the first stack
   * that cannot be found.
   */
  protected void removeUnits( UnitStackGroup units ) {
    for( int i = 0; i < units.size(); i++ ) {
      removeUnits( units.get( i ) );
      }
		}

  // removes and returns UnitStacks
	public UnitStack removeUnits( UnitStack group ) {
    for( int j=0; j < unitStacks.size(); j++) {
			if ( group.equalsIgnoringOriginalCountry(unitStacks.get( j ) ) ) {
				UnitStack matched = unitStacks.get( j );
				UnitStack result = matched.splitOffGroup( group.getCount() );
				if ( matched.getCount() == 0 )
					unitStacks.remove( matched );
				return result;
				}
			}
    
    // If we are missing the group to remove, let's look inside the transports
    // Look through group members
    // Is one of them equal to what we want and has enough members?
      for( int j=0; j < unitStacks.size(); j++) {
        if ( unitStacks.get( j ).getCarriedUnitCountAir() > 0 ) {
          UnitStackGroup ugs = unitStacks.get( j ).getCarriedUnitsAir();
          for( int c = 0; c < ugs.size(); c++ ) {
            //  split off this many units
            if ( group.equalsIgnoringOriginalCountry(ugs.get( c ) ) ) {
              UnitStack matched = ugs.get( c );
              UnitStack result = matched.splitOffGroup( group.getCount() );
              if ( matched.getCount() == 0 ) {
                ugs.remove( matched );
              }
              return result;
            }
          }
        }
      }
            
    // Missile-carried stacks are searched last, only after the top-level and air-carried search
    // found nothing.
    for( int j=0; j < unitStacks.size(); j++) {
        if ( unitStacks.get( j ).getCarriedUnitCountMissiles() > 0 ) {
          UnitStackGroup ugs = unitStacks.get( j ).getCarriedUnitsMissiles();
          for( int c = 0; c < ugs.size(); c++ ) {
            //  split off this many units
            if ( group.equalsIgnoringOriginalCountry(ugs.get( c ) ) ) {
              UnitStack matched = ugs.get( c );
              UnitStack result = matched.splitOffGroup( group.getCount() );
              if ( matched.getCount() == 0 ) {
                ugs.remove( matched );
              }
              return result;
            }
          }
        }
    }
    throw new RuntimeException(this + " removeUnits(" + group  + ") did not find a matching group to remove from. Contains units: " + unitStacks);
    }
	
	/**
	 * Unlike removeUnits, only top-level stacks are searched and the count comes from
	 * numberToRemove rather than from ug.
	 */
	protected UnitStack removeUnitsFromGroup( UnitStack ug, int numberToRemove ) {
		for( int i = 0; i < unitStacks.size(); i++ ) {
			if( ug.equalsIgnoringOriginalCountry( unitStacks.get( i ) ) ) {
				UnitStack group = unitStacks.get( i );
				UnitStack removedGroup = group.splitOffGroup( numberToRemove );
				if( group.getCount() == 0 ) {
					// Remove it from the list, all members have been removed
					unitStacks.remove( group );
				}
        return removedGroup;
			}
		}
		throw new RuntimeException(this+" removeUnitsFromGroup did not find a group to remove from");
		}

  /**
   * Water is filled and outlined in cyan; land only gets an outline in the owner's colour, since
   * the draw call below runs for both.
   */
  public void drawCountry( Graphics2D g )
  {
    if ( isWater() ) {
	      g.setColor( Color.CYAN );
				// only fill water
		    g.fill(shape);
    }
    else
	    g.setColor(owner.getColor());
		g.draw( shape );
  }

	public void drawUnitsExcept( Graphics2D g, UnitStack notDrawUnits, String theme ){
		for( int i = 0; i < unitStacks.size(); i++ ){
			UnitStack group = unitStacks.get( i );
			// Stacks equal to notDrawUnits are skipped, so the caller can draw that stack
			// separately.
			if( ! group.equals( notDrawUnits ) ) {
				group.draw( g, theme );
				}
			}
		}
  public void drawUnits( Graphics2D g, String theme ){
    for( int i = 0; i < unitStacks.size(); i++ ){
      UnitStack group = unitStacks.get(i);
      group.draw( g, theme );
      }
    }

  /**
   * Castles are left out here and drawn by drawCastles, letting callers paint them in a separate
   * pass.
   */
  public void drawMovingUnitsExcept( Graphics2D g, UnitStack notDrawUnits, String theme ){
    for( int i = 0; i < unitStacks.size(); i++ ){
      UnitStack group = unitStacks.get(i);
      if( ( ! group.equals( notDrawUnits ) ) &&
          ( ! group.getUnit().isCastle() ) )
        group.draw( g, theme );
      }
    }
  public void drawMovingUnits( Graphics2D g, String theme ){
    for( int i = 0; i < unitStacks.size(); i++ ){
      UnitStack group = unitStacks.get(i);
      if( ! group.getUnit().isCastle() )
        group.draw( g, theme );
      }
    }


  /**
   * Draws only the count bubbles, again leaving out castles and notDrawUnits.
   */
  public void drawUnitBubblesExcept( Graphics2D g, UnitStack notDrawUnits, String theme ){
    for( int i = 0; i < unitStacks.size(); i++ ){
      UnitStack group = unitStacks.get(i);
      if( ( ! group.equals( notDrawUnits ) ) &&
          ( ! group.getUnit().isCastle() ) )
        group.drawBubbleNumber( g );
      }
    }
  public void drawUnitBubbles( Graphics2D g, String theme ){
    for( int i = 0; i < unitStacks.size(); i++ ){
      UnitStack group = unitStacks.get(i);
      if( ! group.getUnit().isCastle() )
        group.drawBubbleNumber( g );
      }
    }

  public void drawCastles( Graphics2D g, String theme ) {
	  for( int i = 0; i < unitStacks.size(); i++ ){
		  UnitStack group = unitStacks.get(i);
		  if( group.getUnit().isCastle() )
			  group.draw( g, theme );
		  }
	  }

	/**
	 * Steps one pixel at a time from from toward to, up to 4999 steps, and returns the first point
	 * inside the shape; if none is found it logs and returns to itself.
	 */
	public Point getContainedPointAlongLine( Point from, Point to )
    {
    // Get direction of "to" from "from"
    double aDir = Math.atan2( to.x-from.x, to.y-from.y );
    for(int distance = 1; distance < 5000; distance++){
      Point checkPoint = new Point( from.x + GraphicsTool.xCor(distance, aDir),
                                    from.y + GraphicsTool.yCor(distance, aDir) );
      if(shape.contains(checkPoint)){
        return checkPoint;
        }
      }
    SS.debug("Country.getContainedPointAlongLine(" + from + ", " + to + ") shape=" +
        GraphicsTool.stringFromGeneralPath( shape ) + " FAILED to find desired point!" );
    return to;
    }

  /**
   * Starts at to and walks in the direction of from until a point falls outside the shape; there
   * is no step limit, so the loop ends only there.
   */
  public Point getOutsidePointAlongLine( Point from, Point to )
    {
    // Get direction of from from to
    double aDir = Math.atan2( from.x-to.x, from.y-to.y );
    int distance = 1;
    while( true )
      {
      Point checkPoint = new Point( to.x + GraphicsTool.xCor(distance, aDir),
                                  to.y + GraphicsTool.yCor(distance, aDir));
      if(! shape.contains(checkPoint))
        return checkPoint;
      distance++;
      }
    }


	/**
	 * Reserves the found rectangle in usedArea so later placements avoid it; setupDrawArea must
	 * have created usedArea first.
	 */
	private Point takeOpenLocationNear(int x, int y, int width, int height)
    {
    Point result = getOpenAreaNear(x, y, width, height);

    usedArea.add(new Rectangle(result.x, result.y, width, height));
    return result;
    }

	/**
	 * Widens the search by 5 each pass: ranges 30 to 60 with overlap 100, then once the range
	 * passes 60 it restarts at 15 with overlap 150, and so on, looping until canFitAreaAt accepts
	 * a spot.
	 */
	private Point getOpenAreaNear(int x, int y, int width, int height)
    {
    int maxRange = 30;
    int overlapAllowed = 100;

    while(true)  // run until we find a result
      {
      if(maxRange > 60)
        {
        maxRange = 15;
        overlapAllowed += 50;
        }
      RangeIterator xiter = new RangeIterator(-maxRange, maxRange, 5, 5);
      RangeIterator yiter = new RangeIterator(-maxRange, maxRange, 5, 5);

      while(xiter.hasNext())	{
        int xcheck = x + (int)xiter.next();

        while(yiter.hasNext())	{
          int ycheck = y + (int)yiter.next();

          if(canFitAreaAt(xcheck, ycheck, width, height, overlapAllowed)){
            return new Point(xcheck, ycheck);
            }
          }
        }
      maxRange = maxRange + 5;
      }
    }

	/**
	 * A rectangle lying wholly left of or above the origin is rejected at once.
	 */
	private boolean canFitAreaAt(int x, int y, int width, int height, int overlapAllowed)
    {
    if((x + width < 0) || (y + height < 0))
      return false;

    // With no overlap allowed, the full rectangle must lie inside the shape and touch no reserved
    // rectangle.
    if(overlapAllowed == 0)
      {
      Rectangle rect = new Rectangle(x, y, width, height);
      if(! shape.contains(rect))
        return false;

      for(int i = 0; i < usedArea.size(); i++)
        {
        if(rect.intersects((Rectangle)usedArea.get(i)))
          return false;
        }
      return true;
      }
    else
      {
      // See if a shrunken rect fits within our shape
      int root = (int)Math.sqrt(overlapAllowed);
      Rectangle smallerRect = new Rectangle(x + root, y + root, width - 2*root, height - 2*root);
      if(! shape.contains(smallerRect))
        return false;

      // See if we're not sharing too much area with other rects
      Rectangle rect = new Rectangle(x, y, width, height);
      for(int i = 0; i < usedArea.size(); i++)
        {
        // Each reserved rectangle may share at most overlapAllowed square pixels with the
        // candidate.
        Rectangle intersection = rect.intersection((Rectangle)usedArea.get(i));
        if(Math.abs(intersection.width * intersection.height) > overlapAllowed)
          return false;
        }

      return true;
      }
    }

  public UnitStackGroup getUnitStackGroup() {
		return unitStacks;
		}

	/**
	 * Clears reserved areas and gives each stack a draw point. A stack uses the anchor point of
	 * its unit type if still free; otherwise, with fewer than 4 stacks, it takes free point 1,
	 * then 2, then 0. For types 0, 0, 2 the stacks land on points 0, 1 and 2. With 4 or more
	 * stacks a repeat is offset from its type's point by (20, 6) times a counter, one counter for
	 * type 1 and one shared by all other types. Anchor points must exist for every type index
	 * reached.
	 */
	public void setupDrawArea() {
		// These hold Rectangles where a UnitStack has been drawn
		usedArea = new Vector();

    if(voxPoints == null) {
      voxPoints = new ArrayList();
      }

		boolean[] usedVoxPoints = new boolean[voxPoints.size()];
    Point p = null;
		int offsetUsedCount1 = 1;
		int offsetUsedCount2 = 1;
		int unitCode;
    for(int i = 0; i < unitStacks.size(); i++){
      unitCode = unitStacks.get( i ).getUnit().getType();
      if ( !usedVoxPoints[unitCode] ) {
        usedVoxPoints[unitCode] = true;
        p = ((Point)voxPoints.get(unitCode));
        }

			/*
			** Each unit type has its own voxpoint. If it is already taken and there are few stacks,
			** use another free voxpoint (1, then 2, then 0); otherwise draw offset from the type's voxpoint.
			*/

			else if ( !usedVoxPoints[1] && unitStacks.size() < 4 ) {
				unitCode = 1;
        usedVoxPoints[unitCode] = true;
        p = ((Point)voxPoints.get(unitCode));
        }

			else if ( !usedVoxPoints[2] && unitStacks.size() < 4 ) {
				unitCode = 2;
        usedVoxPoints[unitCode] = true;
        p = ((Point)voxPoints.get(unitCode));
        }

			else if ( !usedVoxPoints[0] && unitStacks.size() < 4 ) {
				unitCode = 0;
        usedVoxPoints[unitCode] = true;
        p = ((Point)voxPoints.get(unitCode));
        }
      else {
				p = ((Point)voxPoints.get(unitCode));
				int mult = unitCode == 1 ? offsetUsedCount1 : offsetUsedCount2;

				if ( unitCode == 1 )
					++offsetUsedCount1;
        else
					++offsetUsedCount2;
        p = new Point( p.x + 20*mult, p.y + 6*mult );
        }
      unitStacks.get( i ).setDrawPoint( p ) ;
      }
		}

	/**
	 * List order matters for both drawing and getUnitStackAtPoint, which returns the first match.
	 */
	public void pushToBack( UnitStack ug ) {
		unitStacks.pushToBack( ug );
		}

	public void pushToFront( UnitStack ug ) {
		unitStacks.pushToFront( ug );
		}

  public String toString(){
    return "<Country " + ID + ": " + name + ">";
  }

	/**
	 * Every stack, including the last, is followed by ", ".
	 */
	public String toStringWithUnits(){
		StringBuffer buf = new StringBuffer("<Country " + ID + ": " + name + " with units: ");
		for(int i=0; i < unitStacks.size(); i++){
			buf.append(unitStacks.get( i ));
			buf.append(", ");
		}
		buf.append("> ");
		return buf.toString();
	}

  public boolean hasFort()
    {
    for( int i = 0; i < unitStacks.size(); i++ ) {
      if( unitStacks.get(i).getUnit().isFort() )
				return true;
		}
		return false;
  }

  public boolean hasCastle()
    {
    for( int i = 0; i < unitStacks.size(); i++ ) {
      if( unitStacks.get(i).getUnit().isCastle() )
				return true;
		}
		return false;
  }

  public boolean hasCastle(Player owner )
    {
    for( int i = 0; i < unitStacks.size(); i++ ) {
      if( unitStacks.get(i).getUnit().isCastle()
          && unitStacks.get(i).getOwner().equals( owner ) )
				return true;
		}
		return false;
  }

  /**
   * Returns the first castle stack in list order, or null.
   */
  public UnitStack getCastle()
    {
    for( int i = 0; i < unitStacks.size(); i++ ) {
      if( unitStacks.get(i).getUnit().isCastle() )
				return unitStacks.get(i);
		}
		return null;
  }


  /**
   * Both null and the text "null" become an empty name, matching the String constructor.
   */
  protected void setName(String name){
		if( null == name || "null".equals( name ) )
			this.name = "";
		else
			this.name = name;
		}

	public String getName(){
		if(name == null)
			return "";

		return name;
		}

  public int getBonus(){
    return bonus;
    }

  /**
   * Splits the continent's bonus evenly over its countries: bonus 5 over 4 countries gives 1.25.
   * 1f forces float division, so a size of 0 yields infinity rather than an exception.
   */
  public float getContinentBonusPartial(VoxWorld world){
    return 1f / world.getContinentSize( continentID ) *
					 world.getContinent( continentID ).getBonus();
  }

	public GeneralPath getShape(){
		return shape;
	}

	/**
	 * Adopts the given group itself after consolidating and ordering it, clears its
	 * original-country marks, then recomputes draw points.
	 */
	protected void setNewUnits( UnitStackGroup ugl ){
		ugl.consolidateUnits();
		ugl.orderUnits( );
		unitStacks  = ugl;
		unitStacks.setOriginalCountry( null );
		setupDrawArea( );
		}

	/**
	 * Marks every stack as coming from this country; setNewUnits clears the marks again.
	 */
	protected void setUnitOriginalCountries( ){
		for( int i = 0; i < unitStacks.size(); i++ ){
			unitStacks.get(i).setOriginalCountry( this );
		}
	}

	/**
	 * Each of p's stacks whose short name matches oldType, ignoring case, is replaced by a newType
	 * stack with the same count, original country id and carried groups.
	 */
	protected void replacePlayerUnitTypes( Player p, String oldType, String newType ) {
		for( int i = 0; i < unitStacks.size(); i++ ){
			UnitStack us = unitStacks.get( i );
			if( us.getOwner().equals( p ) && us.getUnit().getShortString().equalsIgnoreCase( oldType ) ) {
				unitStacks.remove( us );
				// Stepping back keeps the element that slides into slot i after the removal from
				// being skipped.
				i--;
				UnitStack newStack = new UnitStack(
					UnitPack.createUnitSafe( newType, p ),
					us.getCount(),
					us.getOriginalCountryID(),
					us.getCarriedUnits( ),
					us.getCarriedUnitsAir( ),
					us.getCarriedUnitsMissiles( ) );
				unitStacks.add( newStack );
				setupDrawArea();
				}
			}
		}

	public void consolidateUnits() {
		unitStacks.consolidateUnits();
		}

  /**
   * Neighbours with the same water flag as this country: land to land, water to water.
   */
  public List getMatchingBorders(){
    List result = new ArrayList();
    for(int i = 0; i < adjoiningCountries.size(); i++){
      Country c = (Country)adjoiningCountries.get(i);
      if(c.isWater() == isWater())
        result.add( c );
    }
    return result;
    }

  public List getWaterBorders()
    {
    List result = new ArrayList();
    for(int i = 0; i < adjoiningCountries.size(); i++)
      {
      Country c = (Country)adjoiningCountries.get(i);
      if(c.isWater())
        result.add( c );
      }
    return result;
    }

  /**
   * Collects the water neighbours of all given countries without duplicates, in first-seen order;
   * water countries in the input can appear in the result.
   */
  public static List getWaterBorders( List countries )
    {
    List result = new ArrayList();

    for(int co = 0; co < countries.size(); co++)
      {
      Country lookat = (Country) countries.get(co);
      for(int i = 0; i < lookat.adjoiningCountries.size(); i++)
        {
        Country c = (Country)lookat.adjoiningCountries.get(i);
        if(c.isWater() && ! result.contains( c ))
          result.add( c );
        }
      }
    return result;
    }

  public boolean canBuildUnits( UnitStack us ) {
    return canBuildUnits( us, new StringBuffer() );
    }

  /**
   * Returns false with a reason appended to errorMessage. Water: only water units, and only next
   * to a country where the builder owns a castle and shares that country's team. Castle or base:
   * country on the builder's team, none already present, and at least 5 of the builder's non-air
   * units here, so 4 land units plus 3 air ones fail. Other units: the builder needs a castle here
   * and the unit must not be water.
   */
  public boolean canBuildUnits(UnitStack us, StringBuffer errorMessage){
    if(isWater){
			// Only water units can be built here, and only offshore of an own castle
      if(!us.getUnit().isWater()){
        errorMessage.append( "You cannot build land units on water" );
        return false;
        }

			for(int i = 0; i < adjoiningCountries.size(); i++) {
				Country c = (Country)adjoiningCountries.get( i );
				if( c.hasCastle( us.getOwner() ) && us.getTeam().equals( c.getTeam() ) )
					return true;
			}
			errorMessage.append( "You can only build boats \noffshore of a Castle" );
			return false;
      }
    if(us.getUnit().isCastle()){
      int ownerLandUnits = 0;
      for(int i = 0; i < unitStacks.size(); i++){
          UnitStack test = unitStacks.get(i);
          if(test.getOwner().equals(us.getOwner()) &&  !test.isAir())
            ownerLandUnits += test.getCount();
          }
        if( !us.getTeam().equals( getTeam() ) ) {
          errorMessage.append( "You can only build a Castle \nin countries that you own" );
          return false;
        }
        if(hasCastle()) {
          errorMessage.append( "You cannot build a Castle \nin a country that already has one" );
          return false;
          }
        if(ownerLandUnits < 5){
          errorMessage.append( "You need 5 units here \n to build a " + us.getUnit().getShortString() + " here" );
          return false;
          }
        }
    else if(us.getUnit().isFort()){
      int ownerLandUnits = 0;
      for(int i = 0; i < unitStacks.size(); i++){
        UnitStack test = unitStacks.get(i);
        if(test.getOwner().equals(us.getOwner()) &&  !test.isAir())
          ownerLandUnits += test.getCount();
      }
      
      if( !us.getTeam().equals( getTeam() ) ) {
        errorMessage.append( "You cannot build units \nin enemy countries" );
        return false;
        }
      if(hasFort()) {
        errorMessage.append( "You cannot build another Base \nin a country that already has one" );
        return false;
        }
      if(ownerLandUnits < 5){
        errorMessage.append( "You need 5 land units in a \ncountry to build a " + us.getUnit().getShortString() );
        return false;
        }
      }
    else {
      if(! hasCastle(us.getOwner())) {
        errorMessage.append( "You can only recruit units \nwhere you have a Castle" );
        return false;
        }
      if(us.getUnit().isWater()){
        errorMessage.append( "You cannot build boats on land" );
        return false;
        }
      }
    return true;
    }

	/**
	 * Scalars are copied and the neighbour list is a new Vector of the same Country objects;
	 * voxPoints, usedArea, shape and labelLocation are the same objects, so an in-place resize of
	 * one changes those points for the other. A null center throws inside the try, and the method
	 * then prints the trace and returns null.
	 */
	protected Object clone() {
		try {
			Country clone = new Country();
			clone.ID = ID;
			clone.name = name;
			clone.bonus = bonus;
			clone.flashing = flashing;
			clone.continentID = continentID;
			clone.adjoiningCountries = new Vector();
			for( int i = 0; i < adjoiningCountries.size(); i++ ) {
				Country c = (Country)adjoiningCountries.get( i );
				clone.adjoiningCountries.add( c );
				}
			clone.voxPoints = voxPoints;
      clone.unitStacks = (UnitStackGroup)unitStacks.clone();
			clone.usedArea = usedArea;
			clone.owner = owner;
			clone.isWater = isWater;
			clone.shape = shape;
			clone.center = new Point( center.x, center.y );
			clone.labelLocation = labelLocation;
			return clone;
			}
		catch( Exception e ) {
			e.printStackTrace();
			}
		return null;
		}

  /**
   * Two countries are equal when both id and name match, with null names equal to each other.
   */
  public boolean equals(Object other)
    {
    if(other instanceof Country)
      {
      Country c = (Country)other;
      return (c.ID == ID) && (c.name == null ? name == null : c.name.equals(name));
      }
    else
      return false;
    }

  public void setFlashing( boolean flash ) {
    flashing = flash;
  }

  protected void setLabelLocation(String data)
    {
    labelLocation = GraphicsTool.pointFromString(data);
    }

  public Point getLabelLocation()
    {
    return labelLocation;
    }

  public void initialUnitSanityCheck()
    {
    unitStacks.orderUnits();
    }

  /**
   * The first call snapshots shape, label and anchor points; every call scales from that snapshot,
   * so resize(2) then resize(0.5) gives half the original size. Points are rounded by setLocation:
   * label (101, 50) at 0.5 becomes (51, 25).
   */
  public void resize(double resizePercent)
    {
    if(shapeOriginal == null)
      {
      shapeOriginal = shape;
      labelLocationOriginal = new Point(labelLocation.x, labelLocation.y);
      voxPointsOriginal = new ArrayList(3);
      for(int i = 0; i < voxPoints.size(); i++)
        {
        Point vp = (Point)voxPoints.get(i);
        voxPointsOriginal.add(new Point(vp.x, vp.y));
        }
      }
    shape = GraphicsTool.resizeShape(shapeOriginal, resizePercent);
    center = GraphicsTool.getCenterOfGeneralPath( shape );
    labelLocation.setLocation(labelLocationOriginal.x * resizePercent, labelLocationOriginal.y * resizePercent);
    for(int i = 0; i < voxPoints.size(); i++)
      {
      Point vp = (Point)voxPoints.get(i);
      Point vpo = (Point)voxPointsOriginal.get(i);
      vp.setLocation(vpo.x * resizePercent, vpo.y * resizePercent);
      }
    setupDrawArea();
    }

  /**
   * Same comma-separated id format as the adjoiningIDs attribute in toStringXML.
   */
  public String getAdjoiningListString()
    {
    StringBuffer adjoiningString = new StringBuffer();
    for(int i = 0; i < adjoiningCountries.size(); i++)
      {
      Country adjoining = (Country)adjoiningCountries.get( i );
      adjoiningString.append(adjoining.getID());
      if(i+1 < adjoiningCountries.size()) adjoiningString.append(",");
      }
    return adjoiningString.toString();
    }

  /**
   * Leaves a trailing space after the last pair, unlike toStringXML; setVoxPoints still reads it,
   * since the tokenizer skips delimiters.
   */
  public String getVoxPointsString()
    {
    String result = "";
    for(int i = 0; i < voxPoints.size(); i++)
      {
      Point vp = (Point)voxPoints.get( i );
      result += vp.x + "," + vp.y + " ";
      }
    return result;
    }

  /**
   * One tab-indented <unit> line per top-level stack, giving the unit's text form, the owner id
   * and the count; carried units are not listed.
   */
  public String getUnitXML()
    {
    StringBuffer result = new StringBuffer();
    for(int i = 0; i < unitStacks.size(); i++)
      {
      UnitStack group = unitStacks.get(i);

      // Unit grouping
      result.append("\t\t<unit type=\"" + group.getUnit() +
                    "\" owner=\"" + group.getOwner().getID() + "\" number=\"" + group.getCount() +
                    "\" />\n");
      }
    return result.toString();
    }

  }
