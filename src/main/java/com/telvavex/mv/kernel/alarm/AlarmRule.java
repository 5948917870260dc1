package com.telvavex.mv.kernel.alarm;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.MibItem;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.util.AddressUtils;

import java.util.Calendar;
import java.util.Vector;

// Single alarm rule definition parsed from a line of an .alr file
public final class AlarmRule
{

    public String alarmName;
    public String expression;
    public int threshold;
    int trapNumber;
    int index;
    int maxIndex;
    int matchIndex;
    int objectType;
    public int fixedValue;
    int comparison;
    public int active;
    int persistent;
    public int limit;
    String pathName;
    String subPath;
    private char operator;
    char greaterFlag;
    public String comment;
    public String description;
    public int priority;
    String oidString;
    Vector conditions;
    int startHour;
    int endHour;
    int startDay;
    int endDay;
    AlarmTable owner;
    int delay;
    int minValue;
    int maxValue;
    String rawText;
    int flag;

    AlarmRule(String spec, int lineNo, String fileName, int objectType, String oidString)
    {
        alarmName = null;
        expression = null;
        threshold = 0;
        trapNumber = 0;
        index = 0;
        maxIndex = 0;
        matchIndex = 0;
        this.objectType = 0;
        fixedValue = 0;
        comparison = 0;
        active = 0;
        persistent = 0;
        limit = 0;
        pathName = null;
        subPath = null;
        operator = '\0';
        greaterFlag = '\0';
        comment = null;
        description = null;
        priority = 0;
        this.oidString = null;
        conditions = null;
        startHour = 0;
        endHour = 24;
        startDay = 0;
        endDay = 6;
        owner = null;
        delay = -1;
        minValue = 0;
        maxValue = 0;
        rawText = null;
        flag = -1;
        if (oidString != null)
        {
            this.oidString = oidString;
        }
        String[] parts;
        int count;
        if (((parts = AddressUtils.splitFields(',', spec, 11)) != null) && ((count = parts.length) >= 6))
        {
            this.objectType = objectType;
            fixedValue = -1;
            index = (int) AddressUtils.parseNumberDefault(parts[0]);
            alarmName = parts[1];
            operator = parts[3].charAt(0);
            if ("~=-<>".indexOf(operator) != -1)
            {
                parts[3] = parts[3].substring(1);
            }
            else
            {
                operator = 61;
            }
            AddressUtils.parseNumberDefault(parts[3]);
            threshold = (int) AddressUtils.parseNumberDefault(parts[4]);
            if (parts[5].charAt(0) == 89)
            {
                active = 1;
            }
            else
            {
                active = 0;
            }
            if (count > 6)
            {
                int idx;
                if ((idx = parts[6].indexOf(62)) != -1)
                {
                    if (idx == 0) {
                        count = 5;
                    }
                    idx++;
                    int colon;
                    if ((colon = parts[6].indexOf(58, idx)) != -1)
                    {
                        subPath = parts[6].substring(colon + 1);
                        pathName = parts[6].substring(idx, colon);
                        pathName = AddressUtils.replaceAll(pathName, "\\\\", "\\");
                    }
                    else
                    {
                        pathName = parts[6].substring(idx);
                    }
                    expression = parts[6].substring(0, idx - 1);
                }
                else
                {
                    expression = parts[6];
                }
            }
            if (count <= 6)
            {
                expression = alarmName;
            }
            int idx;
            if ((count > 7) && ((idx = parts[7].indexOf(62)) != -1))
            {
                idx++;
                if (parts[7].charAt(idx) == 62)
                {
                    idx++;
                    greaterFlag = '\u0001';
                }
                int colon;
                if (((colon = parts[7].indexOf(58)) != -1) && (subPath == null)) {
                    subPath = parts[7].substring(colon + 1);
                }
                if (pathName == null) {
                    if (colon != -1)
                    {
                        pathName = parts[7].substring(idx, colon);
                    }
                    else
                    {
                        pathName = parts[7].substring(idx);
                    }
                    pathName = AddressUtils.replaceAll(pathName, "\\\\", "\\");
                }
            }
            if ((count > 8) && (this.oidString == null) && (parts[8].indexOf("1.3.6.1") != -1)) {
                this.oidString = parts[8].trim();
            }
            if (count > 9)
            {
                delay = (int) AddressUtils.parseNumberDefault(parts[9]);
                if (count > 10)
                {
                    String[] pair;
                    if ((pair = AddressUtils.splitFields('-', parts[10], 2)).length <= 1)
                    {
                        maxValue = (int) AddressUtils.parseNumberDefault(pair[0]);
                        if (maxValue == 0) {
                            minValue = 0;
                        } else {
                            minValue = 1;
                        }
                    }
                    else
                    {
                        minValue = (int) AddressUtils.parseNumberDefault(pair[0]);
                        maxValue = (int) AddressUtils.parseNumberDefault(pair[1]);
                    }
                }
            }
            fixedValue = -1;
            if (parts[2].charAt(0) == 45)
            {
                comparison = 0;
            }
            else if (parts[2].charAt(0) == 43)
            {
                comparison = -1;
            }
            else
            {
                comparison = 1;
                fixedValue = (int) AddressUtils.parseNumberDefault(parts[2]);
            }
        }
        else
        {
            MainMvConf.parseOk = false;
            AlarmTable.logger.warn(new StringBuilder("error in file ").append(fileName).
                                   append(".alr line ").append(lineNo).
                                   append(" - not enough parameters").toString());
        }
        if (index <= 0)
        {
            MainMvConf.parseOk = false;
            AlarmTable.logger.warn((new StringBuilder("error in file ")).append(fileName).append(".alr line ").append(lineNo).append(" - index 0 is invalid").toString());
        }
    }

    final String resolveVariables()
    {
        if ((expression != null) && (expression != alarmName))
        {
            int idx = 0;
            // Scan the @<number> references of the expression
            while ((idx = expression.indexOf('@', idx)) != -1)
            {
                idx++;
                int number;
                MibItem item;
                if (((number = (int) AddressUtils.parseNumberAt(expression, (int[]) null, idx)) != 0) && ((item = owner.getAlarmItem(number)) != null))
                {
                    String type;
                    if ((type = item.type).charAt(0) == 'i')
                    {
                        int level = (type.charAt(2) - 48) + 1;
                        if ((comparison != 1) && (level > 2))
                        {
                            return "index too big (>2)";
                        }
                        if (level > maxIndex)
                        {
                            maxIndex = level;
                        }
                        continue;
                    }
                    if (trapNumber == 0)
                    {
                        trapNumber = item.mibIndex;
                        objectType = item.tableIndex;
                    }
                    matchIndex = number;
                }
            }
        }
        if ((trapNumber == 0) && (fixedValue == -1))
            return "alarm without trap# or objid#";
        else
            return null;
    }

    final boolean isNegatedActive()
    {return ((comparison == 0) &&
    		(active != 0));
    }

    final void markChanged()
    {
        AlarmTable table = owner;
        persistent = 1;
        // Offer the alarm to each table up the chain until one accepts it
        while ((table != null) && !table.activateAlarm(this))
        {
            if (table.agent.parent != null)
            {
            	table = table.agent.parent.sharedState;
            } else break;
        }
    }

    public final boolean matches(VariableTable vars)
    {
    	if(MainMvConf.licensed) return true;

            StringBuffer buffer = new StringBuffer("");
            int count = 0;
            ValueCondition cond;
            Variable variable;
            if(conditions != null)
            	count = conditions.size();
            for(int idx = 0; idx < count; idx++)        	
            	if((cond = (ValueCondition) conditions.elementAt(idx)) != null && (variable = vars.getVariable(cond.varIndex - 1)) != null)
            	{
            		if(cond.valueType == 2)
            	    {
            			long value;
            	        if(variable.data.isInteger() && ((value = variable.data.getLong()) < cond.minLong || value > cond.maxLong))
            	            return false;
            	    } else
            	    if(cond.minText != null)
            	    {
            	        variable.data.formatValue(buffer, variable.data.getType());
            	        if(!cond.minText.equals(buffer.toString()))
            	            return false;
            	    }
            	}
            Calendar calendar;
            int hour;
            if((hour = (calendar = Calendar.getInstance()).get(11)) < startHour || hour >= endHour)
                return false;
            int day;
            if((day = calendar.get(7) - 1) < startDay || day > endDay)
            	return false;
            else
                return true;
    	}
    }
