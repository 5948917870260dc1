package com.telvavex.mv.kernel.alarm;

// Condition on one alarm variable: a numeric range (type 2) or an expected text value
public final class ValueCondition
{
	int varIndex;
	int valueType;
	long minLong;
	long maxLong;
	String minText;
	String maxText;

	ValueCondition(int varIndex, int valueType, String minText, String maxText)
	{
		this.varIndex = varIndex;
		this.valueType = valueType;
		minLong = 0L;
		maxLong = 0L;
		this.minText = minText;
		this.maxText = maxText;
		// Bounds are parsed only for type 2; if either is not a number they stay 0, or the minimum
		// keeps its parsed value when only the maximum fails.
		if(this.valueType == 2)
		{
			try
			{
				minLong = Long.parseLong(this.minText);
				maxLong = Long.parseLong(this.maxText);
			}
			catch(NumberFormatException ignored) { }
		}
	}

}
