/*
 * A named team whose equality and hash depend only on the name, so two teams with different
 * symbols but one name are the same team. It can be built from a name, a name and symbol, or XML
 * attributes.
 */
package com.sellaza.vox;

import org.xml.sax.Attributes;

public class Team
{
	public static final Team WATER = new Team("Water");
	
	private String name, symbol;

	public Team(String inName)
	{
		name = inName;
	}

	public Team(String inName, String inSymbol)
	{
		name = inName;
		symbol = inSymbol;
	}

	public Team(Attributes attr)
	{
		name = attr.getValue("name");
		symbol = attr.getValue("symbol");
	}

	public String getName()
	{
		return name;
	}

	public String getSymbol()
	{
		// Teams built without a symbol share one fixed fallback symbol.
		if (symbol == null)
			return "\u2251";
		return symbol;
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public boolean equals(Object t)
	{
		if (t instanceof Team)
			return ((Team) t).name.equals(this.name);
		return false;
	}

	@Override
	public int hashCode()
	{
		// Teams key tables of attackers, so equal names must hash alike.
		return name.hashCode();
	}
}
