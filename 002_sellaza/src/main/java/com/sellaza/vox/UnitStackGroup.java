package com.sellaza.vox;

import com.sellaza.tools.SS;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A container for holding a group of unit stacks
 * 
 */
public class UnitStackGroup implements XMLSerializable {
	
	/**
	 * Backing list; it may be a Vector, an ArrayList or a list handed in by the caller, so code
	 * here relies only on the List interface.
	 */
	private List units;
	
	
	
	public UnitStackGroup() {
		units = new Vector();
	}
	
	
	public UnitStackGroup(UnitStack aUnit) {
		this();
		units.add(aUnit);
	}
	
	
	
	public UnitStackGroup(List aList) {
		// The given list is stored as is, not copied, so the caller and this group share one list
		// and see each other's changes.
		units = aList;
	}
	
	
	/**
	 * Reads the form written by toStringXML(): the first "vunits" entry, then entries 1, 2, ...
	 * until XMLTool returns null.
	 */
	public UnitStackGroup(String code, CountriesManager aBoard) {
		units = new ArrayList();
		String data;
		int i = 1;
		
		
		data = XMLTool.extract("vunits", code);
		while (data != null) {
			UnitStack us = new UnitStack(data, aBoard);
			units.add(us);
			data = XMLTool.extract("vunits", code, i);
			i++;
		}
	}
	
	
	public UnitStack get(int i) {
		if (i>units.size())
			SS.debug("UnitStackGroup.get with an index too high. USG contains: "+this);
		
		return (UnitStack)units.get(i);
	}
	
	
	public UnitStack remove(int i) {
		if (units.size() == 0) {
			SS.debug("UnitStackGroup.remove(int i) called while EMPTY - "+i);
			return null;
		}
			
		return (UnitStack)units.remove(i);
	}
	
	
	public boolean remove(UnitStack u) {
		return units.remove(u);
	}
	
	
	public void removeEmptyStacks() {
		for (int i=0 ; i<size() ; i++) {
			UnitStack temp = get(i);
			if (temp.getCount() == 0) {
				remove(i);
				// Step back so the stack that shifted into slot i is checked too.
				i--;
			}
		}
	}
	
	
	@Override
	public String toStringXML() {
		return XMLTool.getListXML(units, "vunits");
	}
	
	
	/**
	 * removes duplicate units and merges them by adding their counts together.
	 */
	public void consolidateUnits() {
		// Stacks match on owner plus unit name ignoring case. After each merge the scan restarts
		// from the top because removal shifts indexes, so recursion depth grows with the number of
		// merges.
		for (int j=0 ; j<size() ; j++) {
			for (int i=0 ; i<size() ; i++) {
				if (i != j) {
					UnitStack us1 = get(j);
					UnitStack us2 = get(i);
					if (us1.getOwner().equals(us2.getOwner()) && us1.getUnit().getName().equalsIgnoreCase(us2.getUnit().getName())) {
						us1.setCount(us1.getCount() + us2.getCount());
						us1.addCarry(us2.getCarriedUnits());
						units.remove(us2);
						consolidateUnits();
						return;
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Sort the units by their rank.
	 * NOT "the best, lowest rank first". 
	 * Just "lowest rank first".
	 */
	public void orderUnits() {
		// Bubble sort that repeats passes until one makes no move. Only a strictly higher rank
		// moves, so stacks of equal rank keep their order.
		boolean keepGoing = true;
		
		while (keepGoing) {
			keepGoing = false;
			for (int i=0 ; i < size()-1 ; i++) {
				UnitStack u1 = get(i);
				UnitStack u2 = get(i+1);
				if (u1.getUnit().getType() > u2.getUnit().getType()) {
					keepGoing = true;
					UnitStack temp = get(i);
					remove(temp);
					units.add(i+1,temp);
				}
			}
		}
	}
	
	
	public int size() {
		return units.size();
	}
	
	
	public int getTotalUnitCount() {
		int count=0;
		for (int i=0 ; i<units.size() ; i++) {
			UnitStack temp = get(i);
			count+=temp.getCount();
		}
		return count;
	}
	
	
	public boolean contains(UnitStack aStack) {
		return units.contains(aStack);
	}
	
	
	public boolean pushToBack(UnitStack aStack) {
		if (units.remove(aStack)) {
			units.add(aStack);
			return true;
		}
		else
			return false;
	}
	
	
	public boolean pushToFront(UnitStack aStack) {
		if (units.remove(aStack)) {
			units.add(0,aStack);
			return true;
		}
		else
			return false;
	}
	
	
	/**
	 * Add a  UnitStack to this USG. 
	 * If there is already a stack of these units then these units will be added to that stack.
	 * Otherwise a new UnitStack is created and added.
	 * @param stack
	 */
	public void add(UnitStack stack) {
		// Just ignore attempts to add null/empty stacks.
		if (stack == null || stack.getCount() == 0)
			return;
		
		// If we already have a stack of these units then just add to that and we are done.
		for (int i=0 ; i<units.size() ; i++) {
			if (stack.equals(units.get(i))) {
				UnitStack temp = (UnitStack)units.get(i);
				temp.setCount(stack.getCount()+temp.getCount());
				temp.addCarry(stack.getCarriedUnits());
				return;
			}
		}
		
		// Add a new stack
		UnitStack newStack = new UnitStack(stack.getUnit(),stack.getCount(),stack.getOriginalCountryID(),stack.getCarriedUnits(), stack.getCarriedUnitsAir(), stack.getCarriedUnitsMissiles());
		newStack.setDrawPoint(stack.getDrawPoint());
		newStack.setLandingCountryID(stack.getLandingCountryID());
		units.add(newStack);
	}
	
	
	/**
	 * Add all the units from that USG into this USG.
	 * @param that The USG to take the units from
	 */
	public void add(UnitStackGroup that) {
		if (that==null)
			return;
		
		for (int i=0 ; i<that.size() ; i++) {
			UnitStack temp = that.get(i);
			add(temp);
		}
	}
	
	
	public Team getTeam() {
		return getDominantOwner().getTeam();
	}
	
	
	/**
	 * Sums unit counts per owner. Returns null for an empty group or when every count is zero, and
	 * getTeam needs a non-null result. Ties go to whichever owner the HashMap iterates
	 * first.
	 */
	public Player getDominantOwner() {
		Map owners = new HashMap();
		
		for (int i=0 ; i < size() ; i++) {
			Player temp = get(i).getOwner();
			Integer count = (Integer)owners.get(temp);
			if (count == null)
				owners.put(temp, new Integer(get(i).getCount()));
			else
				owners.put(temp, new Integer(get(i).getCount() + count.intValue()));
		}
		
		int bestCount = 0;
		Player bestPlayer = null;
		Iterator to = owners.keySet().iterator();
		while (to.hasNext()) {
			Object thisP = to.next();
			if (((Integer)owners.get(thisP)).intValue() > bestCount) {
				bestCount = ((Integer)owners.get(thisP)).intValue();
				bestPlayer = (Player)thisP;
			}
		}
		return bestPlayer;
	}
	
	
	public void setOriginalCountry(Country aCountry) {
		for (int i=0 ; i < size() ; i++) {
			get(i).setOriginalCountry(aCountry);
		}
	}
	
	
	public boolean hasCapacityUnits() {
		for (int i=0 ; i < size() ; i++) {
			if ( (get(i).getUnit().transportCapacity() > 0) && (get(i).getCarriedUnitCount() > 0) )
				return true;
		}
		return false;
	}
	
	
	public int getTotalWeight() {
		int weight = 0;
		for (int i=0 ; i<size() ; i++) {
			weight += get(i).getUnit().transportWeight()*get(i).getCount();
		}
		return weight;
	}
	
	
	/**
	 * Remove a group of units of a given weight.
	 * The units are taken in USG order.
	 * Returns a group of the units taken.
	 * @param totalWeight
	 * @return UnitStackGroup
	 */
	public UnitStackGroup splitByWeight(int totalWeight) {
		UnitStackGroup ussg = new UnitStackGroup();
		
		for (int i=0 ; i<size() ; i++) {
			UnitStack u = get(i);
			// Integer division: with weight 3 and totalWeight 10, 3 units are taken and 1 weight
			// is left unused. A source stack can be left at count 0 here and stays in this group.
			int unitsCanCarry = totalWeight/u.getUnit().transportWeight();
			int unitsToCarry = Math.min(unitsCanCarry, u.getCount());
			u.setCount( u.getCount() - unitsToCarry );
			UnitStack stack = new UnitStack(u.getUnit(), unitsToCarry);
			ussg.add(stack);
			totalWeight -= unitsToCarry * u.getUnit().transportWeight();
			// Only an exact zero stops early; otherwise every stack is visited.
			if (totalWeight == 0)
				break;
		}
		
		return ussg;
	}
	
	
	public int countFlagged(boolean flag) {
		int count = 0;
		for (int i=0 ; i<size() ; i++) {
			UnitStack temp = get(i);
			count += temp.countFlagged(flag);
		}
		return count;
	}
	
	
	public int countUnflagged(boolean flag) {
		int count = 0;
		for (int i=0 ; i<size() ; i++) {
			UnitStack temp = get(i);
			count += temp.countUnflagged(flag);
		}
		return count;
	}
	
	
	/**
	 * Removes one unit at a time from the cheapest stack, recursing howMuch times. On equal cost
	 * the earliest stack wins.
	 */
	public void killUnits(int howMuch) {
		if (howMuch == 0)
			return; // Nothing to do.
		
		// If we are removing more than we have then say we are removing all we have.
		if (howMuch > getTotalUnitCount()) {
			howMuch = getTotalUnitCount();
			if (howMuch == 0)
				return; // Nothing to do.
		}
		
		// Find the cheapest unit
		int leastCost = 1000000;
		UnitStack leastCostGroup = null;
		for (int i=0 ; i<size() ; i++) {
			if (get(i).getUnit().getCost() < leastCost) {
				leastCost = get(i).getUnit().getCost();
				leastCostGroup = get(i);
			}
				
		}
		if (leastCostGroup == null) {
			SS.debug("leastCostGroup == null in "+this);
			return;
		}
		
		// Move it to the back of the list and then remove one of them.
		leastCostGroup.removeOne();
		remove(leastCostGroup);
		// Re-adding goes through addStack, so the stack may merge into an equal one. If its count
		// is now zero it is dropped, not re-added.
		add(leastCostGroup);
		
		// We might have just removed the ONLY unit of this type, which would remove this stack.
		// So lets see if we should remove again.
		removeEmptyStacks();
		
		// Continue until we remove enough
		if (howMuch == 1)
			return;
		killUnits(howMuch-1);
	}
	
	
	@Override
	public String toString() {
		String out = "<UnitStackGroup: ";
		for (int i=0 ; i<size() ; i++) {
			out += get(i);
		}
		return out + ">";
	}
	
	
	public UnitStackGroup takeWaterborne() {
		UnitStackGroup ussg = new UnitStackGroup();
		for (int i=0 ; i<size() ; i++) {
			UnitStack u = get(i);
			if ( u.getUnit().isWater() ) {
				UnitStack us = remove(i);
				ussg.add(us);
				i--;
			}
		}
		
		return ussg;
	}
	
	
	public UnitStackGroup removeNonLandableAirUnits() {
		UnitStackGroup ussg = new UnitStackGroup();
		for (int i=0 ; i<size() ; i++) {
			UnitStack u = get(i);
			if ( u.getUnit().isAir() ) {
				UnitStack us = remove(i);
				ussg.add(us);
				i--;
			}
		}
		
		return ussg;
	}
	
	
	@Override
	protected Object clone() {
		UnitStackGroup ussg = new UnitStackGroup();
		for (int i=0 ; i< size() ; i++) {
			// Each clone passes through addStack, so zero-count stacks are left out and equal
			// stacks merge.
			ussg.add( (UnitStack)get(i).clone() );
		}
		return ussg;
	}
	
	
	public int getTotalCost() {
		int cost = 0;
		for (int i=0; i< size() ; i++) {
			cost += get(i).getUnit().getCost() * get(i).getCount();
		}
		return cost;
	}
	
	
	public int getMaxLevel() {
		int maxLevel = 0;
		for (int i=0 ; i < size() ; i++) {
			maxLevel = Math.max(maxLevel, get(i).getUnit().getType());
		}
		return maxLevel;
	}
	
	
	/**
	 * Remove the given percentage (as an int. eg put in 30 to get 30%) of units from this group.
	 * If the number or percentage causes a fraction of a unit to be removed then
	 * the units are rounded down, or not taken at all.
	 */
	public void reduceByPercent(int percent) {
		for (int i=0 ; i<size() ; i++) {
			UnitStack u = get(i);
			// Truncates toward zero: 7 units at 30% gives 2.1, so 2 are removed and 5 stay.
			int newCount = (int)( u.getCount() * (percent/100f) );
			u.setCount(u.getCount()-newCount);
		}
		removeEmptyStacks();
	}
	
	
	public void removeEffect(Country country) {
		for (int i=0 ; i<size() ; i++) {
			get(i).removeOriginalCountry(country);
		}
	}
	
	
	/**
	 * An empty group counts as ready.
	 */
	public boolean allReady() {
		for (int i=0 ; i < size() ; i++) {
			if ( get(i).getCount() == 0) {
				return false;
			}
			else if (get(i).isExcited() == true)
				return false;
		}
		
		return true;
	}
	
	
	public boolean hasCastle() {
		for (int i=0 ; i<size() ; i++) {
			if ( get(i).getUnit().isCastle() )
				return true;
		}
		return false;
	}
	
	
	public UnitStack getCastle() {
		for (int i=0 ; i<size() ; i++) {
			if ( get(i).getUnit().isCastle() )
				return get(i);
		}
		return null;
	}
	
	
	public int countSingle() {
		int count = 0;
		for (int i=0 ; i<size() ; i++) {
			if (get(i).getUnit().getMovement() == 1)
				count += get(i).getCount();
		}
		return count;
	}
	
	
	public int countMulti() {
		int count = 0;
		for (int i=0 ; i<size() ; i++) {
			if (get(i).getUnit().getMovement() > 1)
				count += get(i).getCount();
		}
		return count;
	}
	/**
	 * Each unit rolls a ten-sided die and kills one enemy when the roll is within its attack
	 * value (attacking) or its defend value (defending). A knight attacking with 5 hits on half of
	 * its rolls; a castle defending with 10 always hits.
	 */
	public int calculateDiceRollKills(boolean attacking) {
		int kills = 0;
		for (int i=0 ; i<size() ; i++) {
			UnitStack us = get(i);
			int strength = attacking ? us.getUnit().getAttack() : us.getUnit().getDefend();
			for (int u=0 ; u<us.getCount() ; u++) {
				if (VoxWorld.rand.nextInt(10) < strength)
					kills++;
			}
		}
		return kills;
	}
	
	
	/**
	 * Drops the stacks whose units are used up by attacking.
	 */
	public void removeExpireAfterAttackUnits() {
		for (int i=0 ; i<size() ; i++) {
			if (get(i).expiresAfterAttack()) {
				remove(i);
				i--;
			}
		}
	}
	
	
	/**
	 * Every stack of this group will land in the given country after the battle.
	 */
	public void setLandingCountry(Country c) {
		for (int i=0 ; i<size() ; i++) {
			get(i).setLandingCountry(c);
		}
	}
}
