package com.sellaza.vox;

import com.sellaza.tools.Debug;
import com.sellaza.tools.Encodable;
import com.sellaza.tools.Joiner;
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
public class UnitStackGroup implements Encodable {
	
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
	 * Reads the form written by encode(): the first "vunits" entry, then entries 1, 2, ... until
	 * Joiner returns null.
	 */
	public UnitStackGroup(String code, Board aBoard) {
		units = new ArrayList();
		String data;
		int i = 1;
		
		
		data = Joiner.getFirst("vunits", code);
		while (data != null) {
			UnitStack us = new UnitStack(data, aBoard);
			units.add(us);
			data = Joiner.get("vunits", code, i);
			i++;
		}
	}
	
	
	public UnitStack getStack(int i) {
		if (i>units.size())
			Debug.log("UnitStackGroup.get with an index too high. USG contains: "+this);
		
		return (UnitStack)units.get(i);
	}
	
	
	public UnitStack removeStackAt(int i) {
		if (units.size() == 0) {
			Debug.log("UnitStackGroup.remove(int i) called while EMPTY - "+i);
			return null;
		}
			
		return (UnitStack)units.remove(i);
	}
	
	
	public boolean removeStack(UnitStack u) {
		return units.remove(u);
	}
	
	
	public void removeEmptyStacks() {
		for (int i=0 ; i<size() ; i++) {
			UnitStack temp = getStack(i);
			if (temp.getCount() == 0) {
				removeStackAt(i);
				// Step back so the stack that shifted into slot i is checked too.
				i--;
			}
		}
	}
	
	
	@Override
	public String encode() {
		return Joiner.join(units, "vunits");
	}
	
	
	/**
	 * removes duplicate units and merges them by adding their counts together.
	 */
	public void mergeDuplicates() {
		// Stacks match on owner plus unit name ignoring case. After each merge the scan restarts
		// from the top because removal shifts indexes, so recursion depth grows with the number of
		// merges.
		for (int j=0 ; j<size() ; j++) {
			for (int i=0 ; i<size() ; i++) {
				if (i != j) {
					UnitStack us1 = getStack(j);
					UnitStack us2 = getStack(i);
					if (us1.getOwner().equals(us2.getOwner()) && us1.getUnit().getName().equalsIgnoreCase(us2.getUnit().getName())) {
						us1.setCount(us1.getCount() + us2.getCount());
						us1.addOrigins(us2.getOrigins());
						units.remove(us2);
						mergeDuplicates();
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
	public void sortByRank() {
		// Bubble sort that repeats passes until one makes no move. Only a strictly higher rank
		// moves, so stacks of equal rank keep their order.
		boolean keepGoing = true;
		
		while (keepGoing) {
			keepGoing = false;
			for (int i=0 ; i < size()-1 ; i++) {
				UnitStack u1 = getStack(i);
				UnitStack u2 = getStack(i+1);
				if (u1.getUnit().getRank() > u2.getUnit().getRank()) {
					keepGoing = true;
					UnitStack temp = getStack(i);
					removeStack(temp);
					units.add(i+1,temp);
				}
			}
		}
	}
	
	
	public int size() {
		return units.size();
	}
	
	
	public int getTotalCount() {
		int count=0;
		for (int i=0 ; i<units.size() ; i++) {
			UnitStack temp = getStack(i);
			count+=temp.getCount();
		}
		return count;
	}
	
	
	public boolean contains(UnitStack aStack) {
		return units.contains(aStack);
	}
	
	
	public boolean moveToBack(UnitStack aStack) {
		if (units.remove(aStack)) {
			units.add(aStack);
			return true;
		}
		else
			return false;
	}
	
	
	public boolean moveToFront(UnitStack aStack) {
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
	public void addStack(UnitStack stack) {
		// Just ignore attempts to add null/empty stacks.
		if (stack == null || stack.getCount() == 0)
			return;
		
		// If we already have a stack of these units then just add to that and we are done.
		for (int i=0 ; i<units.size() ; i++) {
			if (stack.equals(units.get(i))) {
				UnitStack temp = (UnitStack)units.get(i);
				temp.setCount(stack.getCount()+temp.getCount());
				temp.addOrigins(stack.getOrigins());
				return;
			}
		}
		
		// Add a new stack
		UnitStack newStack = new UnitStack(stack.getUnit(),stack.getCount(),stack.getBoard(),stack.getOrigins(), stack.getMovement(), stack.getStatus());
		newStack.setOrders(stack.getOrders());
		newStack.setTarget(stack.getTarget());
		units.add(newStack);
	}
	
	
	/**
	 * Add all the units from that USG into this USG.
	 * @param that The USG to take the units from
	 */
	public void addAll(UnitStackGroup that) {
		if (that==null)
			return;
		
		for (int i=0 ; i<that.size() ; i++) {
			UnitStack temp = that.getStack(i);
			addStack(temp);
		}
	}
	
	
	public Element getMajorityOwner() {
		return findMajorityOwner().getElement();
	}
	
	
	/**
	 * Sums unit counts per owner. Returns null for an empty group or when every count is zero, and
	 * getMajorityOwner needs a non-null result. Ties go to whichever owner the HashMap iterates
	 * first.
	 */
	public Player findMajorityOwner() {
		Map owners = new HashMap();
		
		for (int i=0 ; i < size() ; i++) {
			Player temp = getStack(i).getOwner();
			Integer count = (Integer)owners.get(temp);
			if (count == null)
				owners.put(temp, new Integer(getStack(i).getCount()));
			else
				owners.put(temp, new Integer(getStack(i).getCount() + count.intValue()));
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
	
	
	public void applyEffect(Country3 aCountry) {
		for (int i=0 ; i < size() ; i++) {
			getStack(i).applyEffect(aCountry);
		}
	}
	
	
	public boolean hasCapacityUnits() {
		for (int i=0 ; i < size() ; i++) {
			if ( (getStack(i).getUnit().getCapacity() > 0) && (getStack(i).getCargoCount() > 0) )
				return true;
		}
		return false;
	}
	
	
	public int getTotalWeight() {
		int weight = 0;
		for (int i=0 ; i<size() ; i++) {
			weight += getStack(i).getUnit().getWeight()*getStack(i).getCount();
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
			UnitStack u = getStack(i);
			// Integer division: with weight 3 and totalWeight 10, 3 units are taken and 1 weight
			// is left unused. A source stack can be left at count 0 here and stays in this group.
			int unitsCanCarry = totalWeight/u.getUnit().getWeight();
			int unitsToCarry = Math.min(unitsCanCarry, u.getCount());
			u.setCount( u.getCount() - unitsToCarry );
			UnitStack stack = new UnitStack(u.getUnit(), unitsToCarry, u.getBoard() );
			ussg.addStack(stack);
			totalWeight -= unitsToCarry * u.getUnit().getWeight();
			// Only an exact zero stops early; otherwise every stack is visited.
			if (totalWeight == 0)
				break;
		}
		
		return ussg;
	}
	
	
	public int countFlagged(boolean flag) {
		int count = 0;
		for (int i=0 ; i<size() ; i++) {
			UnitStack temp = getStack(i);
			count += temp.countFlagged(flag);
		}
		return count;
	}
	
	
	public int countUnflagged(boolean flag) {
		int count = 0;
		for (int i=0 ; i<size() ; i++) {
			UnitStack temp = getStack(i);
			count += temp.countUnflagged(flag);
		}
		return count;
	}
	
	
	/**
	 * Removes one unit at a time from the cheapest stack, recursing howMuch times. On equal cost
	 * the earliest stack wins.
	 */
	public void removeCheapest(int howMuch) {
		if (howMuch == 0)
			return; // Nothing to do.
		
		// If we are removing more than we have then say we are removing all we have.
		if (howMuch > getTotalCount()) {
			howMuch = getTotalCount();
			if (howMuch == 0)
				return; // Nothing to do.
		}
		
		// Find the cheapest unit
		int leastCost = 1000000;
		UnitStack leastCostGroup = null;
		for (int i=0 ; i<size() ; i++) {
			if (getStack(i).getUnit().getCost() < leastCost) {
				leastCost = getStack(i).getUnit().getCost();
				leastCostGroup = getStack(i);
			}
				
		}
		if (leastCostGroup == null) {
			Debug.log("leastCostGroup == null in "+this);
			return;
		}
		
		// Move it to the back of the list and then remove one of them.
		leastCostGroup.removeOne();
		removeStack(leastCostGroup);
		// Re-adding goes through addStack, so the stack may merge into an equal one. If its count
		// is now zero it is dropped, not re-added.
		addStack(leastCostGroup);
		
		// We might have just removed the ONLY unit of this type, which would remove this stack.
		// So lets see if we should remove again.
		removeEmptyStacks();
		
		// Continue until we remove enough
		if (howMuch == 1)
			return;
		removeCheapest(howMuch-1);
	}
	
	
	@Override
	public String toString() {
		String out = "<UnitStackGroup: ";
		for (int i=0 ; i<size() ; i++) {
			out += getStack(i);
		}
		return out + ">";
	}
	
	
	public UnitStackGroup takeWaterborne() {
		UnitStackGroup ussg = new UnitStackGroup();
		for (int i=0 ; i<size() ; i++) {
			UnitStack u = getStack(i);
			if ( u.getUnit().isWaterborne() ) {
				UnitStack us = removeStackAt(i);
				ussg.addStack(us);
				i--;
			}
		}
		
		return ussg;
	}
	
	
	public UnitStackGroup takeAirborne() {
		UnitStackGroup ussg = new UnitStackGroup();
		for (int i=0 ; i<size() ; i++) {
			UnitStack u = getStack(i);
			if ( u.getUnit().isAirborne() ) {
				UnitStack us = removeStackAt(i);
				ussg.addStack(us);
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
			ussg.addStack( (UnitStack)getStack(i).clone() );
		}
		return ussg;
	}
	
	
	public int getTotalCost() {
		int cost = 0;
		for (int i=0; i< size() ; i++) {
			cost += getStack(i).getUnit().getCost() * getStack(i).getCount();
		}
		return cost;
	}
	
	
	public int getMaxLevel() {
		int maxLevel = 0;
		for (int i=0 ; i < size() ; i++) {
			maxLevel = Math.max(maxLevel, getStack(i).getUnit().getLevel());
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
			UnitStack u = getStack(i);
			// Truncates toward zero: 7 units at 30% gives 2.1, so 2 are removed and 5 stay.
			int newCount = (int)( u.getCount() * (percent/100f) );
			u.setCount(u.getCount()-newCount);
		}
		removeEmptyStacks();
	}
	
	
	public void removeEffect(Country3 country) {
		for (int i=0 ; i<size() ; i++) {
			getStack(i).removeEffect(country);
		}
	}
	
	
	/**
	 * An empty group counts as ready.
	 */
	public boolean allReady() {
		for (int i=0 ; i < size() ; i++) {
			if ( getStack(i).isReady() == false) {
				return false;
			}
			else if (getStack(i).isBusy() == true)
				return false;
		}
		
		return true;
	}
	
	
	public boolean hasLeader() {
		for (int i=0 ; i<size() ; i++) {
			if ( getStack(i).getUnit().isLeader() )
				return true;
		}
		return false;
	}
	
	
	public UnitStack findLeader() {
		for (int i=0 ; i<size() ; i++) {
			if ( getStack(i).getUnit().isLeader() )
				return getStack(i);
		}
		return null;
	}
	
	
	public int countSingle() {
		int count = 0;
		for (int i=0 ; i<size() ; i++) {
			if (getStack(i).getUnit().getAttackCount() == 1)
				count += getStack(i).getCount();
		}
		return count;
	}
	
	
	public int countMulti() {
		int count = 0;
		for (int i=0 ; i<size() ; i++) {
			if (getStack(i).getUnit().getAttackCount() > 1)
				count += getStack(i).getCount();
		}
		return count;
	}
}
