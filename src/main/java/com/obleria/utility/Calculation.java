/*
 * Evaluates formula strings built from three-letter function codes, |literal| arguments, #ID#
 * references to GroupedCalcInput values and nested calls. calc isolates the first complete call
 * and gathers its argument strings, recursing for nested calls. It hands them to the matching
 * function below, and results return as float text, so a nested result reaches its parent as a
 * number.
 */
package com.obleria.utility;

import android.util.Log;

import java.util.ArrayList;

/*
 * CLASS:  Calculation
 * DESCRIPTION:
 *  This class contains functions to perform the various calculation
 *  routines from the grouped calculations.
 * 
 */
public class Calculation {

	/**
	 * The formula carries one wrapper character at each end: "(add(|2|,|3|))" yields the call
	 * "add(|2|,|3|)", arguments ["2","3"] and "5.0".
	 */
	public static String calc(String calc, GroupedCalcInput[] inputs) {
        int length=0;
		String str=calc.substring(1,calc.length()-1);
		int ind1=0,ind2=0,lev=0;
		do {
			// Counting depth in lev, the scan stops once the first opening bracket closes; a
			// missing bracket is placed past the end, and when both are missing the tie returns
			// "Error".
			if(str.indexOf('(')==-1)ind1=str.length()+1;else ind1=str.indexOf('(');
			if(str.indexOf(')')==-1)ind2=str.length()+1;else ind2=str.indexOf(')');
			if(ind1<ind2) {
				lev++;
				length+=ind1+1;
				str=str.substring(ind1+1);
			} else if(ind2<ind1) {
				lev--;
				length+=ind2+1;
				str=str.substring(ind2+1);
			} else {
				return "Error";
			}
		} while(lev>0 && str.length()>0);
		// f is the function code; arguments are read from index 4 on.
		String c=calc.substring(1,length+1);
		String f=c.substring(0,3);
		int lev2=0;
		ArrayList<String> values = new ArrayList<String>();
		for(int i=4; i<c.length(); i++) {
			if(c.charAt(i)=='#' && lev2 == 0) {
				i++;
				int r = i+1;
				while(c.charAt(r)!='#') r++;
				for(short I=0; I<inputs.length; I++) {
					// A reference without a dot matches the part of an ID before its first dot,
					// one with a dot must equal the whole ID; only the first match is used.
					if((!c.substring(i, r).contains(".") && inputs[I].ID.split("\\.")[0].equals(c.substring(i, r).split("\\.")[0])) || c.substring(i, r).equals(inputs[I].ID)) {
						// Value holds quoted items joined by "," like "a","b", which the split and
						// quote trimming turn into a and b.
						String[] v = inputs[I].Value.split("\\\",\"");
						if(v.length>0) {
							if(v[0].charAt(0)=='"')v[0]=v[0].substring(1);
							if(v.length>1) {
								v[v.length-1]=v[v.length-1].substring(0,v[v.length-1].length()-1);
							} else {
								v[0]=v[0].substring(0,v[0].length()-1);
							}
						}
						for(int I2=0; I2<v.length; I2++) {
							if(v[I2] != null && !inputs[I].Hidden.get(I2)) {
								boolean isNumeric = false;
								for(int a = 0; a < v[I2].length(); a++) {
									if(Character.isDigit(v[I2].charAt(a))) {
										isNumeric = true;
										break;
									}
								}
								// Only visible items are added: sct and ipr keep raw text, while
								// other codes keep only digits, minus signs and dots, so "12.5 kg"
								// becomes "12.5" and a digitless "N/A" becomes "0".
								values.add(f.equals("sct") || f.equals("ipr") ? v[I2] : (isNumeric ? v[I2].replaceAll("[^-.0123456789]","") : (f.equals("sct") || f.equals("ipr") ? v[I2] : "0")));
							}
						}
						break;
					}
				}
				i = r;
			} else if(c.charAt(i)=='|' && lev2 == 0) {
				String value = "";
				i++;
				int r = i;
				while(c.charAt(r)!='|') r++;
				value = c.substring(i, r);
				values.add(value);
				i = r;
			} else if(lev2==1){
				values.add(calc("(" + c.substring(i-4), inputs));
				i += 2;
				int si = 1;
				do {
					i++;
					if(c.charAt(i)=='(') {
						si++;
					} else if(c.charAt(i)==')') {
						si--;
					}
				} while(si>0);
				lev2--;
				i++;
			} else {
				if(c.charAt(i)=='(') {
					lev2++;
				} else if(c.charAt(i)==')') {
					lev2--;
				}
			}
		}
		float ret = 0;	
		String[] g = new String[values.size()];
		values.toArray(g);
		// An unknown code returns "0.0".
		if(f.equals("add")) {
			ret = add(g);
		} else if(f.equals("sub")) {
			ret = sub(g);
		} else if(f.equals("mul")) {
			ret = mul(g);
		} else if(f.equals("div")) {
			ret = div(g);
		} else if(f.equals("mod")) {
			ret = mod(g);
		} else if(f.equals("per")) {
			ret = (float) per(g);
		} else if(f.equals("ipr")) {
			ret = (float) ipr(g);
		} else if(f.equals("bet")) {
			ret = bet(g);
		} else if(f.equals("abv")) {
			ret = abv(g);
		} else if(f.equals("blw")) {
			ret = blw(g);
		} else if(f.equals("eql")) {
			ret = eql(g);
		} else if(f.equals("sct")) {
			ret = sct(g);
		} else if(f.equals("aci")) {
			ret = aci(g);
		}		
		return String.valueOf(ret);
	}
	
	// CALCULATION FUNCTIONS
	public static float add(String[] items) {
		// Blank items count as zero; no items give 0.
		if(items.length > 0) {
			float total = 0;
			if(!items[0].trim().equals("")) total = Float.parseFloat(items[0]);
			for(int i=1; i<items.length; i++) {
				String value = "0";
				if(items[i]!=null && !items[i].trim().equals(""))value=items[i];
				total += Float.parseFloat(value);
			}
			return total;
		} else {
			return 0;
		}
	}
	
	public static float sub(String[] items) {
		float total = 0;
		if(!items[0].trim().equals(""))total = Float.parseFloat(items[0]);
		for(int i=1; i<items.length; i++) {
			String value = "0";
			if(items[i]!=null && !items[i].trim().equals(""))value=items[i];
			total -= Float.parseFloat(value);
		}
		return total;
	}
	
	/**
	 * Fewer than two items or any blank factor give 0.
	 */
	public static float mul(String[] items) {
		float total = 0;
		if(items.length > 1) {
			if(!items[0].trim().equals(""))total = Float.parseFloat(items[0]);
			for(int i=1; i<items.length; i++) {
				if(items[i]!=null) {
					if(items[i].trim().equals("")) {
						return 0;
					} else {
						total *= Float.parseFloat(items[i]);
					}
				}
			}
		}
		return total;
	}
	
	/**
	 * ["10","4"] gives 2.5; fewer than two items, or a blank or zero divisor, give 0.
	 */
	public static float div(String[] items) {
		float total = 0;
		if(!items[0].trim().equals(""))total = Float.parseFloat(items[0]);
		if(items.length > 1) {
			for(int i=1; i<items.length; i++) {
				if(items[i].trim().equals("")) {
					return 0;
				}
				if(Float.parseFloat(items[i]) == 0) {
					return 0;
				}
				total /= Float.parseFloat(items[i]);
			}
		} else {
			return 0;
		}
		
		return total;
	}
	
	/**
	 * ["17","5","2"] gives 17%5=2, then 2%2=0.
	 */
	public static float mod(String[] items) {
		float result = 0;
		if(!items[0].trim().equals("")) result = Float.parseFloat(items[0]);
		for(int i=1; i<items.length; i++) {
			if(items[i] != null && !items[i].trim().equals(""))result = result%Float.parseFloat(items[i]);
		}
		return result;
	}
	
	public static double per(String[] items) {
		float top = 0;
		float bottom = 0;
		int decimals = 0;
		if(!items[0].trim().equals(""))top = Float.parseFloat(items[0]);
		if(!items[1].trim().equals(""))bottom = Float.parseFloat(items[1]);
		if(!items[2].trim().equals(""))decimals = Integer.parseInt(items[2]);
		
		double total = 0;
		if(bottom != 0) {
			if(decimals > 0) {
				double x = (top / bottom) * 100;
		        // v is about 10^decimals: 1 of 3 at 2 decimals gives round(3333.33)/100 = 33.33; a
		        // zero base gives 0.
		        double v = Math.pow(Math.sqrt(10),2 * decimals);
		        total = (double) Math.round(x * v) / v;
			} else {
				total = (top / bottom) * 100;
			}
		}
		return total;
	}
	
	/**
	 * Takes raw arguments: blanks count unless values[0] is "0", values[1] is the fraction,
	 * values[2] asks for flooring unless it is "0", and scores start at index 3;
	 * ["0","1","1","2","","3"] counts two scores, sums them to 5 and gives 250.
	 */
	public static double ipr(String[] values) {
		boolean inc = !values[0].equals("0");
		float perc = !values[1].trim().equals("") ? Float.parseFloat(values[1]) : 0;
		int length = 0;
		for(int x = 3; x < values.length; x++) {
			if((values[x] != null && !values[x].equals("N/A") && !values[x].trim().equals("")) || (values[x] != null && values[x].trim().equals("") && inc))length++;
		}
		int items = (int) (length * perc);
		double total = 0;
		// A non-numeric first score only logs and leaves the total at 0.
		try {
			total = Double.parseDouble(values[3]);
		} catch(NumberFormatException ex) {
			Log.e("Intelligent Percentage Method - total", "The First Item is empty and can't be processed");
		}
		for(int x = 4; x < values.length; x++) {
			if(values[x] != null && !values[x].trim().equals("") && !values[x].equals("N/A")) {
				total += Double.parseDouble(values[x]);
			}
		}
		boolean nonexc = !values[2].equals("0");
		if(total != 0 && items != 0) {
			return nonexc ? Math.floor(((float) total / (float) items)*100) : ((float) total / (float) items)*100;
		} else {
			return 0;
		}
	}
	
	/**
	 * Inclusive range test returning 1 or 0; here, as in abv, blw and eql, a blank first item
	 * counts as 0.
	 */
	public static float bet(String[] items) {
		float A = 0;
		if(!items[0].trim().equals(""))A = Float.parseFloat(items[0]);
		float B = Float.parseFloat(items[1]);
		float C = Float.parseFloat(items[2]);
		return A>=B && A<=C ? 1 : 0;
	}
	
	public static float abv(String[] items) {
		float A = 0;
		if(!items[0].trim().equals(""))A = Float.parseFloat(items[0]);
		return A>Float.parseFloat(items[1]) ? 1 : 0;
	}
	
	public static float blw(String[] items) {
		float A = 0;
		if(!items[0].trim().equals(""))A = Float.parseFloat(items[0]);
		return A<Float.parseFloat(items[1]) ? 1 : 0;
	}
	
	public static float eql(String[] items) {
		float A = 0;
		if(!items[0].trim().equals(""))A = Float.parseFloat(items[0]);
		return A==Float.parseFloat(items[1]) ? 1 : 0;
	}	
	
	/**
	 * Counts later items equal to the first, comparing the raw text that calc passes.
	 */
	public static float sct(String[] items) {
		String value = items[0];
		float total = 0;
		for(int i=1; i<items.length; i++) {
			if(items[i].equals(value))total++;
		}
		return total;
	}
	
	/**
	 * Number of arguments gathered, with hidden items excluded.
	 */
	public static float aci(String[] items) {
		return items.length;
	}
}
