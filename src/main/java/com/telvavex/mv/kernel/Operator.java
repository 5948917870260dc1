/*
 * Lists binary operators, each holding its written symbol; copyValues returns them as an array in
 * declaration order.
 */
package com.telvavex.mv.kernel;

enum Operator
{
	DIV("/"),
	MULT("*"),
	MINUS("-"),
	ADD("+"),
	LE("<="),
	GE(">="),
	LT("<"),
	GT(">"),
	EQ("=="),
	NE("!="),
	LAND("&&"),
	LOR("||"),
	BAND("&"),
	BOR("|");

	public final String symbol;

	public static Operator[] copyValues()
	{
		return values().clone();
	}

	private Operator(String symbol)
	{
		this.symbol = symbol;
	}
}
