/*
 * Holds one country of the map being edited: its outline, the codes of the countries it adjoins,
 * its starting owner, armies, income and water flag, its unit stacks and where labels and units
 * are drawn. The outline is kept twice, as a list of Points and as a GeneralPath. Point edits
 * change the list and then call refreshGeneralPath. Whole-shape moves and scaling transform the
 * path and then call refreshPoints, which keeps the two in step. Drawing and hit-testing fill in
 * the army box and vox points from the path's centre when they are still missing. getXML writes
 * everything as one country element, flipping y against the map height it is given.
 */
package com.sellaza.lux.editor;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.StringTool;
import com.sellaza.vox.Player;
import com.sellaza.vox.Team;
import com.sellaza.vox.Unit;
import com.sellaza.vox.UnitPack;
import com.sellaza.vox.UnitStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;


public class CountryShape
{
	/**
	 * Drawn, filled, hit-tested and exported; refreshGeneralPath replaces it with a new object,
	 * while addPoint and close append to it in place.
	 */
	private GeneralPath path;
	/**
	 * Vertices in outline order; movePointTo mutates these Point objects in place.
	 */
	private List points;
	private boolean atLeastTwoPoints = false;
	/**
	 * Decides whether refreshGeneralPath ends the rebuilt path with closePath.
	 */
	private boolean closed = false;
	/**
	 * Null until read from armylocation or filled in from the shape's centre; moveShape and resize
	 * then shift it in place.
	 */
	protected Point armyBoxPoint;
	private int countryCode;
	private String name;
	private int initialOwner;
	private int initialArmies;
	/**
	 * Integer codes; addAdjoining keeps it free of duplicates and of this shape's own code.
	 */
	private List adjoiningList = new Vector();
	private MapEditor mapEditor;
	/**
	 * Up to three positions; drawUnits picks one by using the unit's type number as the index.
	 */
	protected List voxPoints;
	
	/**
	 * Takes the path and points as given and treats them as closed; water is true only for the
	 * exact string "true", and income, owner and armies fall back to defaults when they do not
	 * parse.
	 */
	public CountryShape( int code, String countryName, GeneralPath shape, List points, String armylocation, String initialOwnerString, String initialArmiesString, MapEditor mapEditor, String water, String income )
	{
		this.countryCode = code;
		this.name = countryName;
		this.path = shape;
		this.points = points;
		this.mapEditor = mapEditor;
		this.closed = true;
		this.water = water != null && water.equals("true");
		setCountryBonus( income );
		
		armyBoxPoint = GraphicsTool.pointFromString( armylocation );
		// mapEditor must already be set here, because setInitialOwner reads mapEditor.voxEnabled.
		setInitialOwner( initialOwnerString );
		setInitialArmies( initialArmiesString );
	}
	
	
	/**
	 * closed is still false while refreshGeneralPath runs, so it builds an open path from the
	 * source's points, and refreshPoints then makes new Point objects from that path before
	 * close() adds the closing segment; adjoining codes, units and vox points are not carried over
	 * and start empty or null.
	 */
	public CountryShape( CountryShape copy )
	{
		this.countryCode = copy.countryCode;
		this.name = copy.name; 
		this.path = copy.path; 
		this.points = copy.points;
		refreshGeneralPath();
		refreshPoints();
		close();
		this.mapEditor = copy.mapEditor; 
		this.closed = true;
		this.water = copy.water;
		this.countryBonus = copy.countryBonus;
		this.armyBoxPoint = GraphicsTool.pointFromString( GraphicsTool.stringFromPoint(copy.armyBoxPoint) ); 
		this.initialOwner = copy.initialOwner;
		this.initialArmies = copy.initialArmies;
	}
	
	
	/**
	 * Owner -1 means no owner is assigned and 1 army is the default; getXML writes the first as 0
	 * and leaves out the second.
	 */
	public CountryShape( int code, MapEditor editor )
	{
		this.countryCode = code;
		path = new GeneralPath();
		points = new Vector();
		initialOwner = -1;
		initialArmies = 1;
		mapEditor = editor;
	}
	
	
	public int getCode()
	{
		return countryCode;
	}
	
	public void setCode( int newCode )
	{
		countryCode = newCode;
	}
	
	
	public List getAdjoiningList()
	{
		return adjoiningList;
	}
	
	
	/**
	 * The link is one-way; the other shape's list is not changed.
	 */
	public void addAdjoining( int toCode )
	{
		// Make sure shape does not already adjoin to the country and does not adjoin itself.
		if ( !adjoiningList.contains(new Integer(toCode)) && toCode != countryCode )
		{
			adjoiningList.add( new Integer(toCode) );
		}
	}
	
	public void removeAdjoining(  )
	{
		// Replaces the list rather than clearing it, so a list obtained earlier from
		// getAdjoiningList keeps the old codes.
		adjoiningList = new Vector();
	}
	
	public void removeAdjoining( int toCode )
	{
		adjoiningList.remove( new Integer(toCode) );
	}
	
	public boolean adjoins( CountryShape other )
	{
		Integer code = new Integer( other.countryCode );
		return adjoiningList.contains( code );
	}
	
	public boolean adjoins( int otherCode )
	{
		Integer code = new Integer( otherCode );
		return adjoiningList.contains( code );
	}
	
	
	/**
	 * Appends to the existing path instead of rebuilding it: the first point starts it with moveTo
	 * and each later point extends it with lineTo.
	 */
	public void addPoint( Point p )
	{
		if ( points.size() == 0 )
		{
			path.moveTo( p.x, p.y );
		}
		else
		{
			path.lineTo( p.x, p.y );
		}
		
		points.add( p );
	}
	
	
	/**
	 * Every edge is tested, including the wrap-around edge from the last point to the first, using
	 * ptLineDist (distance to the infinite line through the two points), truncated to an int; the
	 * strict < lets the first of tied edges win. For A(0,0), B(10,0), C(10,10) and a click at
	 * (5,1), the distances are AB 1, BC 5 and CA 2, so the click is inserted between A and B. With
	 * no points, nothing is added.
	 */
	public void addPointAtClosestSpot( Point p )
	{
		// Find where on the country the point is closest to (is very naive about holes at the moment.)
		int minDistance = 100000000;
		int minSegment = -1;
		for ( int i=0; i<points.size(); i++ )
		{
			Line2D line;
			if (i == points.size()-1)
			{
				line = new Line2D.Double( (Point)points.get(i), (Point)points.get(0) );
			}
			else
			{
				line = new Line2D.Double( (Point)points.get(i), (Point)points.get(i+1) );
			}
			
			int distance = (int)Math.abs(line.ptLineDist(p));
			if (distance < minDistance)
			{
				minDistance = distance;
				minSegment = i;
			}
		}

		// Insert the point into that segment
		if ( minSegment != -1 )
		{
			// For the wrap-around edge this appends at the end, which lies between the last point
			// and the first.
			points.add( minSegment+1, p);
			refreshGeneralPath();
		}
	}
	
	
	public void setPoints( List newPoints )
	{
		// The caller's list is adopted without copying.
		points = newPoints;
		refreshGeneralPath();
	}
	
	
	public void removePoint( Point p )
	{
		// List.remove matches by Point.equals, so the first vertex with the same coordinates is
		// removed.
		points.remove( p );
		refreshGeneralPath();
	}
	
	
	public void close()
	{
		closed = true;
		path.closePath();
	}
	
	
	public void undoClose()
	{
		closed = false;
		refreshGeneralPath();
	}
	
	
	public void drawVoxCountryBonus( Graphics2D g )
	{
		// Nothing is drawn for a zero bonus; the label sits at the army box point.
		if ( countryBonus != 0 )
		{
			ensureArmyBoxPointExists( );
			g.setFont( GraphicsTool.getSymbolFontForBonus( g, countryBonus ) );
			GraphicsTool.drawBoxedString( g, countryBonus + " \u2605", armyBoxPoint.x, armyBoxPoint.y, 4, 2, GraphicsTool.transparent(Color.white,.4f), Color.black, 2, Color.black );
		}
	}
	
	
	// Draw the shape with a box in the centre with a "10" or something similar that suggests you could put armies there.
	public void drawWithArmyBox( Graphics2D g )
	{
		draw(g);
		
		ensureArmyBoxPointExists( );
		GraphicsTool.drawBoxedString( g, "10", armyBoxPoint.x, armyBoxPoint.y, 2, 1, Color.white, Color.DARK_GRAY, 1, Color.BLACK );
	}
	
	
	public void drawWithVoxPoints( Graphics2D g, String theme )
	{
		g.setColor( Color.black );
		
		draw(g);
		
		ensureVoxPointsExists( );
		
		for ( int i=0; i<voxPoints.size(); i++ )
		{
			Point p = (Point)voxPoints.get(i);

			// Just draw some stuff so the user has something to look at.
			String type = "castle";
			Color color = GraphicsTool.transparent( Color.WHITE, 0.8f );
			if ( i == 1 )
			{
				color = Color.BLACK;
				type = "knight";
			}
			else if ( i == 2 )
			{
				color = Color.BLACK;
				type = "pawn";
			}
			
			UnitStack us = new UnitStack( UnitPack.createUnitSafe( type, new Player("map_editor",Team.WATER,color) ), countryCode );
			us.setDrawPoint( p );
			us.draw(g, theme);
		}
	}
	
	// Init the voxPoints to contain points in likely places to make using this as a starting point easier...
	protected void ensureVoxPointsExists()
	{
		if ( voxPoints ==null )
		{
			voxPoints = new ArrayList<>();
			
			// Applies only while voxPoints is null. A centre of (100,100) gives (80,50), (100,80)
			// and (60,80).
			Point center = GraphicsTool.getCenterOfShape( path );
			voxPoints.add( new Point(center.x-20, center.y-50)); // most-top
			voxPoints.add( new Point(center.x, center.y-20)); // 2nd
			voxPoints.add( new Point(center.x-40, center.y-20)); // 3rd
		}
	}
	
	
	/**
	 * Same lazy rule with other offsets: a centre of (100,100) gives (77,56), (90,70) and (65,70).
	 */
	protected void ensureVoxPointsExistsSmallHexes( )
	{
		if ( voxPoints ==null )
		{
			voxPoints = new ArrayList<>();
			
			// Create points on the small hex map in various places that the user can start from.
			Point center = GraphicsTool.getCenterOfShape( path );
			voxPoints.add( new Point(center.x-23, center.y-44)); // most-top
			voxPoints.add( new Point(center.x-10, center.y-30)); // 2nd
			voxPoints.add( new Point(center.x-35, center.y-30)); // 3rd
		}
	}
	
	/**
	 * A centre of (100,100) gives (80,50), (105,85) and (55,85).
	 */
	protected void ensureVoxPointsExistsBigHexes( )
	{
		if ( voxPoints ==null )
		{
			voxPoints = new ArrayList<>();
			
			// Create points on the big hex map in various places that the user can start from.
			Point center = GraphicsTool.getCenterOfShape( path );
			voxPoints.add( new Point(center.x-20, center.y-50)); // most-top
			voxPoints.add( new Point(center.x+5,  center.y-15)); // 2nd
			voxPoints.add( new Point(center.x-45, center.y-15)); // 3rd
		}
	}
	
	
	public void fillWithArmyBox( Graphics2D g )
	{
		g.fill(path);
		
		ensureArmyBoxPointExists( );
		if ( initialArmies > 1 )
		{
			// Shows one less than initialArmies: 5 armies show "4", and 1 shows no box at all.
			GraphicsTool.drawBoxedString( g, String.valueOf(initialArmies-1), armyBoxPoint.x, armyBoxPoint.y, 2, 1, Color.white, Color.DARK_GRAY, 1, Color.BLACK );
		}
	}
	
	
	
	public void fillWithUnits( Graphics2D g, String theme )
	{
		g.fill( path );
		ensureArmyBoxPointExists( );
		drawUnits( g, theme );
	}
	
	
	/**
	 * A lone vertex is drawn as a dot, and no units are drawn with it.
	 */
	public void drawWithUnits( Graphics2D g, String theme )
	{
		// Check for a single point.
		if ( points.size() == 1 )
		{
			drawPoint( g, firstPoint() );
			return;
		}
		g.draw(path);
		drawUnits( g, theme );
	}
	
	
	public void drawUnits( Graphics2D g, String theme )
	{
		ensureVoxPointsExists( );
		
		// Runs in reverse, so the stacks added earliest are painted last and end up on top.
		// Entries whose type createUnitSafe rejects (returns null) are skipped, and castles get no
		// count bubble.
		for ( int i=units.size()-1; i>-1; i-- )
		{
			UnitStackString ugs = (UnitStackString)units.get(i);
			Unit unit = UnitPack.createUnitSafe( ugs.type, new Player("editor",Team.WATER,mapEditor.getColorForOwnerID(ugs.ownerID)) );
			if ( unit != null )
			{
				UnitStack us = new UnitStack( unit, ugs.count );
				// The unit's type number must be a valid index into voxPoints.
				us.setDrawPoint( (Point)voxPoints.get(unit.getType()) );
				us.draw(g, theme);
				if ( !"castle".equalsIgnoreCase(ugs.type) )
				{
					us.drawBubbleNumber( g );
				}
			}
		}
	}
	
	
	/**
	 * Draws only the castle entries, in insertion order, with no count bubble.
	 */
	public void drawCastles( Graphics2D g, String theme )
	{
		ensureVoxPointsExists( );
		
		for ( int i=0; i<units.size(); i++ )
		{
			UnitStackString ugs = (UnitStackString)units.get(i);
			if ( "castle".equalsIgnoreCase(ugs.type) )
			{
				Unit unit = UnitPack.createUnitSafe( ugs.type, new Player("editor",Team.WATER,mapEditor.getColorForOwnerID(ugs.ownerID)) );
				if ( unit != null )
				{
					UnitStack us = new UnitStack( unit, ugs.count );
					us.setDrawPoint( (Point)voxPoints.get(unit.getType()) );
					us.draw(g, theme);
				}
			}
		}
	}
	
	public void draw( Graphics2D g )
	{
		// Check for a single point.
		if ( points.size() == 1 )
		{
			drawPoint( g, firstPoint() );
			return;
		}
		
		g.draw( path );
	}
	
	
	public void drawColored( Graphics2D g, Color contColor )
	{
		// Outline and fill use the same colour.
		g.setColor( contColor );
		draw(g);
		g.fill( path );
	}
	
	
	public void drawPoints( Graphics2D g )
	{
		for ( int i=0; i<points.size(); i++ )
		{
			drawPoint( g, (Point)points.get(i) );
		}
	}
	
	
	/**
	 * For each adjoining code, draws a line from the neighbour's centre (looked up through
	 * mapEditor) to this centre, then an arrow from this centre toward the neighbour.
	 */
	public void drawConnections( Graphics2D g )
	{
		Point center = getCenterPoint();
		
		for ( int i=0; i<adjoiningList.size(); i++)
		{
			int adjoinCode = ((Integer)adjoiningList.get(i)).intValue();
			Point adjoinCenter = mapEditor.getCenterOfShape( adjoinCode );
			g.drawLine( adjoinCenter.x, adjoinCenter.y, center.x, center.y );
			GraphicsTool.drawArrow( g, center.x, center.y, adjoinCenter.x, adjoinCenter.y,1,1 );
		}
	}
	
	
	public Point getCenterPoint()
	{
		return GraphicsTool.getCenterOfShape( path );
	}
	
	
	
	/**
	 * Returns null on an empty list; draw only calls it when there is exactly one point.
	 */
	private Point firstPoint()
	{
		if ( points.size() == 0 )
		{
			return null;
		}
		return (Point)points.get(0);
	}

	
	
	public Point lastPoint()
	{
		if ( points.size() == 0 )
		{
			return null;
		}
		return (Point)points.get( points.size()-1 );
	}

	
	public int pointCount()
	{
		return points.size();
	}
	
	
	/**
	 * Pixel radius for picking a vertex; because the test is a strict <, a point exactly 4 away
	 * does not match.
	 */
	private int MATCHING_DISTANCE = 4;
	
	/**
	 * Returns the index of the first vertex in list order within range, or -1.
	 */
	public int getPointAt( Point p )
	{
		for (int i=0; i < points.size(); i++ )
		{
			if ( p.distance( (Point)points.get(i) ) < MATCHING_DISTANCE )
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Moves the stored Point itself, so any list sharing that object sees the change; the path is
	 * then rebuilt from the list.
	 */
	public void movePointTo( int pointIndex, Point p )
	{
		Point old = (Point)points.get( pointIndex );
		old.setLocation( p );
		refreshGeneralPath();
	}
	
	
	/**
	 * Translates the path, rebuilds the point list from it, then shifts the army box and vox
	 * points by the same delta.
	 */
	public void moveShape( int dx, int dy )
	{
		AffineTransform translate = AffineTransform.getTranslateInstance( dx, dy );
		path.transform( translate );
		refreshPoints();
		moveArmyBoxLocation( dx, dy );
		moveVoxPoints( dx, dy );
	}
	
	
	/**
	 * An empty list yields an empty path. The points (0,0), (10,0), (10,10) with closed set give
	 * moveTo, lineTo, lineTo, closePath.
	 */
	private void refreshGeneralPath()
	{
		GeneralPath newPath = new GeneralPath();
		
		Point first = firstPoint();
		if ( first != null )
		{
			newPath.moveTo( firstPoint().x, firstPoint().y );
			
			for (int i=1; i < points.size(); i++)
			{
				Point p = (Point)points.get(i);
				newPath.lineTo( p.x, p.y );
			}
			
			if (closed)
			{
				newPath.closePath();
			}
		}
		
		path = newPath;
	}
	
	
	/**
	 * Each moveTo or lineTo vertex becomes a Point with coordinates truncated toward zero (10.6
	 * becomes 10); close segments add nothing; other segment types are reported and dropped;
	 * vertices from all subpaths go into one list.
	 */
	private void refreshPoints()
	{
		PathIterator it = path.getPathIterator( new AffineTransform() );
		float[] point = new float[2];
		
		List newPoints = new Vector();
		while( !it.isDone() )
		{
			int segType = it.currentSegment( point );
			
			if ( segType == PathIterator.SEG_MOVETO )
			{
				newPoints.add( new Point( (int)point[0], (int)point[1] ) );
			}
			else if ( segType == PathIterator.SEG_LINETO )
			{
				newPoints.add( new Point( (int)point[0], (int)point[1] ) );
			}
			else if ( segType == PathIterator.SEG_CLOSE )
				{
				//	No action required.
				}
			else
			{
				System.out.println("refreshPoints() unknown segType: " + segType );
			}
			
			it.next();
		}
		
		points = newPoints;
	}


	public GeneralPath getGeneralPath()
	{
		return path;
	}
	
	/**
	 * Draws an open polyline with no closing edge. p0,p1,p2 draws p0-p1, then start takes the old
	 * end and p1-p2 is drawn; fewer than two points draws nothing.
	 */
	public static void drawLinesFromPoints( Graphics2D g, List points )
	{
		Point start = null;
		Point end = null;
		
		for (int i=0; i < points.size(); i++ )
		{
			if ( start == null )
			{
				start = (Point)points.get(i);
			}
			else
			{
				if ( end != null )
				{
					start = end;
				}
				end = (Point)points.get(i);
				g.drawLine( start.x, start.y, end.x, end.y );
			}
		}
	}
	
	
	public static void drawPoint( Graphics2D g, Point p )
	{
		// A 2x2 square whose top-left corner is one pixel up and left of the point.
		g.fillRect( p.x-1, p.y-1, 2, 2 );
	}
	
	
	public void moveVoxPoints( int x, int y )
	{
		// Does nothing until the vox points exist.
		if ( voxPoints==null ) return;
		
		for ( int i=0; i<voxPoints.size(); i++)
		{
			Point vp = (Point)voxPoints.get(i);
			vp.setLocation( new Point(vp.x + x,vp.y + y) );
		}
	}
	
	
	public void moveArmyBoxLocation( int x, int y )
	{
		if ( armyBoxPoint != null )
		{
			armyBoxPoint.setLocation( new Point( armyBoxPoint.x + x, armyBoxPoint.y + y) );
		}
	}
	
	
	public boolean contains( Point p )
	{
		return path.contains( p );
	}

	
	public boolean intersects( Rectangle r )
	{
		return path.intersects( r );
	}
	
	
	/**
	 * True when the point is within 9 pixels on both axes, which is a 19x19 square. For a box at
	 * (50,50), (59,41) hits and (60,50) misses.
	 */
	public boolean armyBoxContains( Point p )
	{
		ensureArmyBoxPointExists( );
		
		// Does this point fall inside the square bounding the armyBox?
		if ( Math.abs(p.x - armyBoxPoint.x) < 10 && Math.abs(p.y - armyBoxPoint.y) < 10 )
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Each vox point is the top-left corner of a 40x40 target with exclusive edges, so (80,50)
	 * catches x 81–119 and y 51–89; the first match wins and -1 means none.
	 */
	public int voxPointAt( Point p )
	{
		ensureVoxPointsExists( );
		
		for ( int i=0; i<voxPoints.size(); i++ )
		{
			Point vp = (Point)voxPoints.get(i);
			if ( ( p.x > vp.x && p.x < vp.x + 40 ) && ( p.y > vp.y && p.y < vp.y + 40 ) )
			{
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Values that do not parse are printed and ignored.
	 */
	public void addVoxPoint( String x, String y )
	{
		try
		{
			addVoxPoint( Integer.parseInt(x), Integer.parseInt(y) );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public void addVoxPoint( int x, int y )
	{
		if ( voxPoints == null )
		{
			voxPoints = new ArrayList();
		}
		// The limit is three points; any further call returns without adding.
		if ( voxPoints.size() > 2 )
		{
			// Already have 3 vox points, can add no more.
			return;
		}
		voxPoints.add( new Point(x,y) );
	}
	
	/**
	 * Subtracts the deltas, so dx=5 moves the point 5 pixels left; an index out of range throws
	 * from List.get.
	 */
	public void moveVoxPoint( int voxPointIndex, int dx, int dy )
	{
		Point p = (Point)voxPoints.get(voxPointIndex);
		p.setLocation(p.x - dx, p.y - dy );
	}
	

	/**
	 * Only the first call sets it from the path's centre; later point edits do not move it.
	 */
	protected void ensureArmyBoxPointExists()
	{
		if ( armyBoxPoint == null )
		{
			armyBoxPoint = GraphicsTool.getCenterOfShape( path );
		}
	}
	
	
	public Rectangle getBounds()
	{
		return path.getBounds();
	}


	/**
	 * Tags are written only when they differ from the defaults. Army location y is flipped against
	 * height (height 600 and box (120,450) give "120,150"), while vox points are written
	 * unflipped.
	 */
	public String getXML( int height )	// Don't need the width yet for this bit.
	{
		StringBuffer result = new StringBuffer();
		
		result.append( "<country>\n" );
		result.append( "		<id>" );
		result.append( countryCode );
		result.append( "</id>\n" );
		
		if ( name != null)
		{
			result.append( "		<name>" );
			result.append( StringTool.xmlSafe(name) );
			result.append( "</name>\n" );
		}
		
		result.append( "		<initialOwner>" );
		if ( initialOwner != -1 )
		{
			result.append( initialOwner );
		}
		else // no specific player is assigned, just use 0 as a default.
		{
			result.append( "0" );
		}
		result.append( "</initialOwner>\n" );
		
		if ( initialArmies != 1 )
		{
			result.append( "		<initialArmies>" );
			result.append( initialArmies );
			result.append( "</initialArmies>\n" );
		}
		
		if ( water )
		{
			result.append( "		<water>true</water>\n" );
		}
		
		if ( countryBonus != 0 )
		{
			result.append( "		<income>" );
			result.append( countryBonus );
			result.append( "</income>\n" );
		}
		
		for ( int i=0; i<units.size(); i++ )
		{
			UnitStackString ugs = (UnitStackString)units.get(i);
			result.append( "		<unit type=\"" + ugs.type + "\" owner=\"" + ugs.ownerID + "\" number=\"" + ugs.count + "\" />" );
			result.append( "\n" );
		}
		
		result.append( "		<adjoining>" );
		for ( int i=0; i<adjoiningList.size(); i++)
		{
			result.append( ((Integer)adjoiningList.get(i)).intValue() );
			if ( (i+1) != adjoiningList.size() )
			{
				result.append( "," );
			}
		}
		result.append( "</adjoining>\n" );
		
		if ( armyBoxPoint != null )
		{
			result.append( "		<armylocation>" ); 
			result.append( armyBoxPoint.x ); 
			result.append( ","); 
			result.append( height - armyBoxPoint.y ); 
			result.append( "</armylocation>\n" ); 
		}
		
		if ( voxPoints != null )
		{
			result.append( "		<voxPoints>" ); 
			for ( int i=0; i<voxPoints.size(); i++ )
			{
				Point vp = (Point)voxPoints.get(i);
				result.append( vp.x ); 
				result.append( "," );
				result.append( vp.y ); 
				if ( i+1 < voxPoints.size() )
				{
					result.append( " "); 
				}
			}
			result.append( "</voxPoints>\n" ); 
		}
		
		result.append( GraphicsTool.getGeneralPathXML(path, height) );
		
		result.append( "	</country>\n" );
		
		return result.toString();
	}
	
	public String toString()
	{
		return "<CountryShape name:" + name + ">";
	}


	public String getName()
	{
		return name;
	}


	public void setName( String name )
	{
		this.name = name;
	}
	public int getInitialOwnerInt()
	{
		return initialOwner;
	}
	
	/**
	 * Reports an unassigned owner (-1) as an empty string.
	 */
	public String getInitialOwner()
	{
		if ( initialOwner == -1 )
		{
			return "";
		}
		else
		{
			return String.valueOf(initialOwner);
		}
	}
	
	
	/**
	 * Null or non-numeric input gives -1. Without vox, values are capped at 6, so "9" becomes 6;
	 * negative numbers are kept.
	 */
	public void setInitialOwner( String initialOwnerString )
	{
		try
		{
			initialOwner = Integer.parseInt(initialOwnerString);
			if ( ! mapEditor.voxEnabled )
			{
				initialOwner = Math.min( 6, initialOwner );
			}
		}
		catch (Exception e)
		{
			initialOwner = -1;
		}
	}
	
	
	/**
	 * Counts below 2 are shown as blank, matching the default of 1.
	 */
	public String getInitialArmies()
	{
		if ( initialArmies < 2 )
		{
			return "";
		}
		else
		{
			return String.valueOf( initialArmies );
		}
	}
	
	
	/**
	 * Unparsable input and values below 1 both become 1, so "0" becomes 1.
	 */
	public void setInitialArmies( String initialArmiesString )
	{
		try
		{
			initialArmies = Integer.parseInt(initialArmiesString);
		}
		catch (Exception e)
		{
			initialArmies = 1;
		}
		
		if ( initialArmies < 1 )
		{
			initialArmies = 1;
		}
	}
	

	private boolean water = false;
	/**
	 * Written to XML as income when it is nonzero.
	 */
	private int countryBonus = 0;
	/**
	 * UnitStackString entries in the order they were added.
	 */
	private List units = new Vector();
	
	
	public boolean getWater()
	{
		return water;
	}
	public void setWater( boolean b )
	{
		water = b;
	}
	
	
	public String getCountryBonus()
	{
		return ""+countryBonus;
	}
	/**
	 * Null or unparsable text gives 0, which is also what the constructor gets when income is
	 * absent.
	 */
	public void setCountryBonus( String b )
	{
		try
		{
			countryBonus = Integer.parseInt(b);
		}
		catch ( Exception e )
		{
			countryBonus = 0;
		}
	}
	
	
	public void clearUnits()
	{
		units = new Vector();
	}
	public void addUnits( int number, String type, int ownerID )
	{
		// Max one castle per country please.
		if ( "castle".equals(type) )
		{
			number = Math.min( 1, number );
		}
		units.add( new UnitStackString(number,type,ownerID) );
	}
	
	
	/**
	 * Holds one unit entry as count, type name and owner ID.
	 */
	private class UnitStackString
	{
		public UnitStackString( int count, String type, int ownerID )
		{
			this.count = count;
			this.type = type;
			this.ownerID = ownerID;
		}
		
		public int count;
		public String type;
		public int ownerID;
	}

	
	/**
	 * Indexes at or past the end give an empty string; the other unit getters give "" or -1 the
	 * same way.
	 */
	public String getUnitCount( int i )
	{
		if ( i >= units.size() )
		{
			return "";
		}
		return ""+ ((UnitStackString)units.get(i)).count;
	}
	public String getUnitType( int i )
	{
		if ( i >= units.size() )
		{
			return "";
		}
		return ((UnitStackString)units.get(i)).type;
	}
	public int getUnitOwnerInt( int i )
	{
		if ( i >= units.size() )
		{
			return -1;
		}
		return ((UnitStackString)units.get(i)).ownerID;
	}
	public String getUnitOwner( int i )
	{
		if ( i >= units.size() )
		{
			return "";
		}
		return ""+((UnitStackString)units.get(i)).ownerID;
	}
	public void setUnitOwner( int i, int newOwner )
	{
		// An out-of-range index is ignored.
		if ( i >= units.size() )
		{
			return;
		}
		((UnitStackString)units.get(i)).ownerID = newOwner;
	}


	/**
	 * Scales about the origin, not the centre: 0.5 moves (200,100) to (100,50). Path vertices are
	 * truncated, while Point.setLocation(double, double) rounds the army box and vox points.
	 */
	public void resize( double percent )
	{
		AffineTransform translate = AffineTransform.getScaleInstance( percent, percent );
		path.transform( translate );
		refreshPoints();
		
		Point p = armyBoxPoint;
		if ( p != null )
		{
			p.setLocation( p.getX()*percent, p.getY()*percent );
		}
		
		if ( voxPoints != null )
		{
			for ( int i=0; i<voxPoints.size(); i++ )
			{
				p = (Point)voxPoints.get(i);
				p.setLocation( p.getX()*percent, p.getY()*percent );
			}
		}
	}
	
	
}
