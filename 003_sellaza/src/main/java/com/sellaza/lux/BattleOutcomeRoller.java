/*
 * Turns one uniform draw from a twister generator into the losses of a single dice exchange, for 1
 * to 3 attackers against 1 or 2 defenders. The constructor seeds the generator once from
 * SecureRandom. simulateBattle then picks the branch for the (att, def) pair, compares the draw
 * with that pair's thresholds, writes two loss counts into the caller's array and passes them to
 * recordResult.
 */
package com.sellaza.lux;

import random.twister.TwisterRandom;

import java.security.SecureRandom;

/**
 * Decides the losses of a battle from a single random draw
 * against fixed outcome probabilities.
 */
public class BattleOutcomeRoller extends DiceBattleSimulator
{
	/**
	 * Pairings with two losses split [0,1) into three bands: a draw below LOW gives {2,0}, a draw
	 * above HIGH gives {0,2}, and anything between gives {1,1}.
	 */
	private static final double ATTACK3_DEFEND2_LOW  = 0.2925668724279835;
	private static final double ATTACK3_DEFEND2_HIGH = 0.6283436213991769;
	private static final double ATTACK2_DEFEND2_LOW  = 0.44830246913580246;
	private static final double ATTACK2_DEFEND2_HIGH = 0.7723765432098766;
	/**
	 * Pairings with one loss use a single split: a draw below it gives {1,0}, otherwise {0,1}.
	 */
	private static final double ATTACK1_DEFEND2_SPLIT = 0.7453703703703703;
	private static final double ATTACK3_DEFEND1_SPLIT = 0.3402777777777778;
	private static final double ATTACK2_DEFEND1_SPLIT = 0.4212962962962963; // from 91/216
	private static final double ATTACK1_DEFEND1_SPLIT = 0.5833333333333334; // from 7/12
	
	private SecureRandom secureRandom;
	private TwisterRandom twister;
	private int[] initialSeed;
	
	public BattleOutcomeRoller() {
		secureRandom = new SecureRandom();
		twister = new TwisterRandom();
		// A full 624-int seed drawn from SecureRandom gives each instance its own starting twister
		// state.
		initialSeed = new int[624];
		for (int i=0; i<initialSeed.length; i++) {
			initialSeed[i] = secureRandom.nextInt();
		}
		twister.setSeed(initialSeed);
	}
	
	/**
	 * result must have at least two slots, and its first two are overwritten. Only att 1 to 3 with
	 * def 1 or 2 is handled; any other pair takes no draw and throws.
	 */
	@Override
	public void simulateBattle(int att, int def, int[] result) {
				
		if (att==3 && def==2) {
			double roll = twister.nextDouble();
			// Example: a draw of 0.5 is neither below 0.2926 nor above 0.6283, so both slots get
			// 1.
			if (roll < ATTACK3_DEFEND2_LOW) {
				result[0] = 2;
				result[1] = 0;
			} else if (roll > ATTACK3_DEFEND2_HIGH) {
				result[0] = 0;
				result[1] = 2;
			} else {
				result[0] = 1;
				result[1] = 1;
			}
			recordResult(att, def, result[0], result[1]);
			return;
		}
		if (att==2 && def==2) {
			double roll = twister.nextDouble();
			if (roll < ATTACK2_DEFEND2_LOW) {
				result[0] = 2;
				result[1] = 0;
			} else if (roll > ATTACK2_DEFEND2_HIGH) {
				result[0] = 0;
				result[1] = 2;
			} else {
				result[0] = 1;
				result[1] = 1;
			}
			recordResult(att, def, result[0], result[1]);
			return;
		}
		if (att==1 && def==2) {			
			if (twister.nextDouble() < ATTACK1_DEFEND2_SPLIT){
				result[0]=1;
				result[1]=0;
			} else {
				result[0]=0;
				result[1]=1;
			}
			recordResult(att, def, result[0], result[1]);
			return;
		}
	
		if (att==3 && def==1) {
			if (twister.nextDouble() < ATTACK3_DEFEND1_SPLIT) {
				result[0]=1;
				result[1]=0;
			} else {
				result[0]=0;
				result[1]=1;
			}
			recordResult(att, def, result[0], result[1]);
			return;
		}
		if (att==2 && def==1) {
			if (twister.nextDouble() < ATTACK2_DEFEND1_SPLIT) {
				result[0]=1;
				result[1]=0;
			} else {
				result[0]=0;
				result[1]=1;
			}
			recordResult(att, def, result[0], result[1]);
			return;
		}
		if (att==1 && def==1) {			
			if (twister.nextDouble() < ATTACK1_DEFEND1_SPLIT){
				result[0]=1;
				result[1]=0;
			} else {
				result[0]=0;
				result[1]=1;
			}
			recordResult(att, def, result[0], result[1]);
			return;
		}
		throw new UnsupportedOperationException();
	}
		
}
