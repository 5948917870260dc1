package com.telvavex.mv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script engine's jobs: the code-to-name tables read from the data folder, and the handlers
 * that scripts reach through Command.execute (expressions, variables, strings, bits, loops).
 */
public class ScriptEngineTest {

    @BeforeClass
    public static void loadTables() {
        MainMvConf.dataDir = "run";
        Command.loadDefines();
    }

    private static CtrlWindow window() {
        CtrlWindow w = new CtrlWindow(null, null, null, null, null, 0, null, null, 0, null, null);
        w.variables = new long[20];
        return w;
    }

    private static Command command(String target, String params, int resultIndex) {
        Command c = Command.createEmpty();
        c.targetVar = target;
        c.params = params;
        c.resultIndex = (char) resultIndex;
        return c;
    }

    @Test
    public void defineFilesNameEachCodeAtItsOwnIndex() {
        // Each name must sit at its code: an insert would push every later name one place on.
        assertEquals("continue", MainMvConf.listAa.elementAt(2));
        assertEquals("for", MainMvConf.listAa.elementAt(21));
        assertEquals("continue", MainMvConf.listAb.elementAt(3));
        assertEquals("for", MainMvConf.listAb.elementAt(44));
        assertEquals("login", MainMvConf.listAb.elementAt(239));
        assertEquals("HOST_COUNT", MainMvConf.listAc.elementAt(1));
    }

    @Test
    public void expressionsFollowOperatorPriorityAndReadSlots() {
        CtrlWindow w = window();
        long[] v = new long[1];
        assertTrue(w.parseNumber("2+3*4", v));
        assertEquals(14L, v[0]);
        w.variables[3] = 21;
        assertTrue(w.parseNumber("$3*2-(1+1)", v));
        assertEquals(40L, v[0]);
        assertTrue(w.parseNumber("!$3", v));
        assertEquals(0L, v[0]);
    }

    @Test
    public void forLoopStartsAtLowBoundAndSkipsEmptyRange() {
        CtrlWindow w = window();
        assertEquals(1, ScriptCommands.initForLoop(w, command(null, "2>5", 4)));
        assertEquals(2L, w.variables[4]);
        assertEquals(0, ScriptCommands.initForLoop(w, command(null, "5>2", 4)));
    }

    @Test
    public void subStrCutsFromAOneBasedByte() {
        CtrlWindow w = window();
        w.resolveValue("^1", true, null).setString("network");
        assertEquals(1, ScriptCommands3.subStr2(w, command("^2", "^1 4 3", 2)));
        assertEquals("wor", w.resolveValue("^2", false, null).data.getText());
    }

    @Test
    public void setBitWorksOnBytesWithBitZeroAsTheHighBit() {
        CtrlWindow w = window();
        w.resolveValue("^1", true, null).data.setString("\u0000\u0000", (short) 5);
        assertEquals(1, ScriptCommands3.setBit2(w, command(null, "^1 11 1", 0)));
        assertEquals(0x10, w.resolveValue("^1", false, null).data.charAt(1));
        assertEquals(1, ScriptCommands3.isBit2(w, command(null, "^1 11", 0)));
        assertEquals(0, ScriptCommands3.isBit2(w, command(null, "^1 10", 0)));
    }

    @Test
    public void copyVarArrayWithAConstantAndNoCountFillsTheTarget() {
        CtrlWindow w = window();
        assertEquals(1, CommandHandlers.copyVarArray(w, command(null, "^1 7 0 3", 0)));
        assertEquals(1, CommandHandlers.copyVarArray(w, command(null, "^1,1 9", 0)));
        VariableTable t = w.getVarTable("^1", false);
        assertEquals(3, t.size());
        assertEquals(7L, t.getVariable(0).getLong());
        assertEquals(9L, t.getVariable(2).getLong());
    }

    @Test
    public void typeCastParsesTextAndFormatsNumbers() {
        CtrlWindow w = window();
        w.resolveValue("^1", true, null).data.setString("1234", (short) 4);
        assertEquals(1, ScriptCommands3.typeCast2(w, command("^2", "^1 NUMBER", 2)));
        assertEquals(1234L, w.resolveValue("^2", false, null).getLong());
        assertEquals(1, ScriptCommands3.typeCast2(w, command("^3", "^2 TEXT", 3)));
        assertEquals("1234", w.resolveValue("^3", false, null).data.getText());
        assertEquals(0, ScriptCommands3.typeCast2(w, command("^4", "^1 IPADDR", 4)));
        // the packed form of a 64-bit number: eight base-256 digits
        assertEquals(0x1234L, TypedValue.stringToLong(TypedValue.encodeLong(0x1234L)));
    }
}
