/*
 * Simple holder for two strings, both null after construction.
 */
package com.obleria.utility;

public class TextPair {

	public String first;
	public String second;
	
	public TextPair() {
		first = second = null;
	}
}
