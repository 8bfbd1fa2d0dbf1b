/*
 * Plain data holder for a dictionary's ID, added time and account number.
 */
package com.obleria.code;

import java.util.Date;

class DictionaryHeader
{
	public int DictionaryID;
	public Date AddedDateTime;
	int AccountNo;
}
