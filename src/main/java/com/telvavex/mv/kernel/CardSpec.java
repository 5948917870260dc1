/*
 * Parses one space-separated card line into a base name, a slot count, a slot level and up to five
 * optional names. Fields are taken left to right, and once the line runs out every later name is
 * null. A line with fewer than two fields still builds an object, with slot count 0.
 */
package com.telvavex.mv.kernel;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;

public class CardSpec 
{
    static final Logger log;
    public final int slotCount;

    public int slotLevel;

    final String nameOne;
    final String nameTwo;
    final String baseName;
    final String nameThree;
    final String nameFour;
    final String nameFive;

    static
    {
	log = Logger.getLogger(CardSpec.class.getName());
	}
    CardSpec(String line) 
    {
	  String[] cardParts;
	  // a line without a slot count clears spareP, so the caller drops it
	  if ((cardParts = AddressUtils.splitFields(' ', line, 15)).length < 2) MainMvConf.spareP = false;

	  this.baseName = cardParts[0];
	  // A missing count or level field defaults to 0, so "CardA 4" gives slotCount 4 and slotLevel
	  // 0.
	  this.slotCount = cardParts.length > 1 ? (int)AddressUtils.parseNumberDefault(cardParts[1]) : 0;
	  this.slotLevel = cardParts.length > 2 ? (int)AddressUtils.parseNumberDefault(cardParts[2]) : 0;
	  if (cardParts.length <= 3) {
		  this.nameOne = null;
		  this.nameTwo = null;
		  this.nameThree = null;
		  this.nameFour = null;
		  this.nameFive = null;
		  return;
		  }

	  String token3;
	  // A leading '-' leaves the name null and a leading '+' reuses baseName; for example "CardA 4
	  // 1 + -" gives nameOne "CardA" and nameTwo null.
	  if ((token3 = cardParts[3]).charAt(0) == '-')
		  this.nameOne = null;
	  else if (token3.charAt(0) == '+')
		  this.nameOne = this.baseName;
	  else {
	  this.nameOne = token3;
	  }
	  if (cardParts.length <= 4) {
		  this.nameTwo = null;
		  this.nameThree = null;
		  this.nameFour = null;
		  this.nameFive = null;
		  return;
		  }

	  String token4;
	  if ((token4 = cardParts[4]).charAt(0) == '-')
		  this.nameTwo = null;
	  else if (token4.charAt(0) == '+')
		  this.nameTwo = this.baseName;
	  else {
	  this.nameTwo = token4;
	  }
	  if (cardParts.length <= 5) {
		  this.nameThree = null;
		  this.nameFour = null;
		  this.nameFive = null;
		  return;
		  }

	  String token5;
	  if ((token5 = cardParts[5]).charAt(0) == '-')
		  this.nameThree = null;
	  else if (token5.charAt(0) == '+')
		  this.nameThree = this.baseName;
	  else {
	  this.nameThree = token5;
	  }
	  if (cardParts.length <= 6) {
		  this.nameFour = null;
		  this.nameFive = null;
		  return;
		  }

	  String token6;
	  if ((token6 = cardParts[6]).charAt(0) == '-')
		  this.nameFour = null;
	  else if (token6.charAt(0) == '+')
		  this.nameFour = this.baseName;
	  else {
	  this.nameFour = token6;
	  }
	  if (cardParts.length <= 7) {
		  this.nameFive = null;
		  return;
		  }
	  // Unlike the four names before it, the fifth name is stored as written, with no '-' or '+'
	  // handling.
	  this.nameFive = cardParts[7];
	}
}
