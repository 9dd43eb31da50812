/*
 * Builds a unit of a named type for a player from a list of unit definitions, in one of two forms:
 * UnitType objects, or lists of strings (a name, then four integers). Names match without regard
 * to case, and "castle" also matches a definition labelled "hq". createUnitOrThrow does the
 * lookup, and createUnit with a list wraps it to return null on any exception. The two-argument
 * wrappers search defaultUnits.
 */
package com.sellaza.vox;

import com.sellaza.tools.SS;
import com.sellaza.vox.unit.UnitCastle;
import com.sellaza.vox.unit.UnitKnight;
import com.sellaza.vox.unit.UnitPawn;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class UnitPack
{
    static int creationCount = 0;

    /**
     * Any exception is printed and becomes null, as does an unknown name.
     */
    public static UnitType createUnit(String unitName, Player ai, List units)
    {
        try
        {
            return createUnitOrThrow(unitName, ai, units); 
        }
        catch (Exception oops)
        {
            oops.printStackTrace();
            return null;
        }
    }

    public static UnitType createUnitOrThrow(String unitName, Player ai, List units) throws SAXException
    {
        // A null list returns null after dumping the stack, without reaching the flag fallback.
        if (units == null)
        {
            SS.debug("Null-units CREATING STUB UNIT GENERAL: "+unitName);
            Thread.dumpStack();
            return null;
        }
        // Only the first element decides which form the whole list is read as.
        if ((units.size() > 0) && (units.get(0) instanceof UnitType))
        {
            for(int i = 0; i < units.size(); i++)
            {
                // The first element in list order that matches wins, so for "castle" an "hq" entry
                // before a "castle" entry is the one returned.
                if ( unitName.toLowerCase().equals( ((UnitType)units.get(i)).getLabel().toLowerCase() ) )
                    return ((UnitType)units.get(i)).assignOwner(ai);
                else if ((unitName.toLowerCase().equals("castle")) && (((UnitType)units.get(i)).getLabel().toLowerCase().equals("hq")))
                    return ((UnitType)units.get(i)).assignOwner(ai);
            }
        }
        else
        {
            for(int i = 0; i < units.size(); i++)
            {
                Object thisUnit = units.get(i);
                // Null elements and null names are skipped, but an empty inner list makes get(0)
                // throw.
                if ((thisUnit != null) && (((List)thisUnit).get(0) != null))
                    if (unitName.toLowerCase().equals(((String)((List)units.get(i)).get(0)).toLowerCase()))
                    {
                            SS.debug("CREATING UNIT GENERAL: "+unitName+" / "+ai);
                            // Entries 1 to 4 are parsed as integers, so a non-numeric entry throws
                            // NumberFormatException, and the element's index i is passed as the
                            // last argument.
                            return new Unit(ai, (String)((List)units.get(i)).get(0),
                                    Integer.parseInt((String)((List)units.get(i)).get(1)),
                                    Integer.parseInt((String)((List)units.get(i)).get(2)),
                                    Integer.parseInt((String)((List)units.get(i)).get(3)),
                                    Integer.parseInt((String)((List)units.get(i)).get(4)),
                                    i);
                    }
                    else if ((unitName.toLowerCase().equals("castle")) && (((String)((List)thisUnit).get(0)).toLowerCase().equals("hq")))
                    {
                            // Asked for "castle", an "hq" definition gives a unit labelled "HQ",
                            // not "Castle".
                            return new Unit(ai, "HQ",
                                    Integer.parseInt((String)((List)units.get(i)).get(1)),
                                    Integer.parseInt((String)((List)units.get(i)).get(2)),
                                    Integer.parseInt((String)((List)units.get(i)).get(3)),
                                    Integer.parseInt((String)((List)units.get(i)).get(4)),
                                    i);
                    }
            }
        }

            // Reached only when no definition matched, so a list that defines "flag" takes
            // precedence over this fixed unit.
            if(unitName.equalsIgnoreCase("flag"))
                return new Unit(ai,"Flag",60,0,0,0,0);
        SS.debug("NO UNIT FOUND ***** : "+unitName);
        SS.debug("units : "+units.size()+" "+units);

        Thread.dumpStack();

        return null;
    }
    /**
     * The units every player can recruit: pawn, knight and castle. A new list each call.
     */
    public static List defaultUnits(Player owner)
    {
        List units = new ArrayList();
        units.add(new UnitPawn(owner));
        units.add(new UnitKnight(owner));
        units.add(new UnitCastle(owner));
        return units;
    }

    /**
     * A unit of the named type (as a map's unit tag names it) from the default units, owned by
     * owner. An unknown name throws.
     */
    public static Unit createUnit(String unitName, Player owner) throws SAXException
    {
        // The cast assumes assignOwner on the default units yields a Unit.
        Unit u = (Unit)createUnitOrThrow(unitName, owner, defaultUnits(owner));
        if (u == null)
            throw new SAXException("Unknown unit type '" + unitName + "'");
        return u;
    }

    /**
     * As createUnit, but an unknown name gives null instead of throwing.
     */
    public static Unit createUnitSafe(String unitName, Player owner)
    {
        // Routes through the catching overload, so parse errors also give null.
        return (Unit)createUnit(unitName, owner, defaultUnits(owner));
    }
}
