package com.obleria.utility;

import java.util.ArrayList;

/*
 * CLASS:  GroupedCalcInput
 * DESCRIPTION:
 *  Custom class for obtaining key information
 *  relating to multiple calculations
 * 
 */
public class GroupedCalcInput {

	/**
	 * Starts with one Hidden flag. Calculation.calc reads one flag per value item, so multi-item
	 * values need more flags added.
	 */
	public GroupedCalcInput(String ID,String v, boolean hidden) {
		this.ID = ID;
		this.Value = v;
		this.Hidden = new ArrayList<Boolean>();
		this.Hidden.add(hidden);
	}

	public String ID;
	/**
	 * Quoted items joined by commas, e.g. "\"3\",\"4\"".
	 */
	public String Value;
	public ArrayList<Boolean> Hidden;
}
