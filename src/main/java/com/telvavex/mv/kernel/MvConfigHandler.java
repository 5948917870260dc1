/*
 * Moves simulation settings between the shared configuration in MainMvConf and the controls of a
 * settings window. pushConfig fills checkboxes, visibility and text fields from
 * MainMvConf.resources and simFlags. processAction handles three commands chosen by the first
 * character of params: 'F' reads the flag checkboxes back, 'T' sends a test alarm or trap built
 * from the window's controls, and 'S' registers and saves a MIB under a name. Both methods share
 * fixed control ids; checkboxes 10 to 25 match bitMasks32 entries 0 to 15.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.kernel.mib.MibFile;
import com.telvavex.mv.kernel.mib.MibRegistry;
import org.apache.log4j.Logger;

public class MvConfigHandler {
    private static final Logger log = Logger.getLogger(MvConfigHandler.class.getName());

    private MvConfigHandler() {
    }

    static int pushConfig(CtrlWindow methodContext, Command item) {
        CtrlWindow methodThread = methodContext;
        // A params value starting with 's' skips the whole refresh.
        if (item.params != null && !item.params.equals("") && item.params.charAt(0) == 's')
            return 1;

        // Non-zero stored flags override simFlags. Only boxes for set bits are checked; boxes for
        // clear bits are left as they were.
        if (MainMvConf.resources.flags != 0) {
            MainMvConf.simFlags = MainMvConf.resources.flags;
        }

        long k;
        for (k = 0; k < 16; k++) {
            if ((MainMvConf.simFlags & MainMvConf.bitMasks32[(int) k]) != 0)
                methodThread.view.setChecked((int) k + 10, 1);
        }

        CtrlWindow methodThread2 = methodThread;
        // Each optional setting follows the same pattern: check its enabling box, show its field
        // with state 3, and fill in the value.
        if (MainMvConf.resources.text != null) {
            methodThread2.view.setChecked(30, 1);
            methodThread2.view.setVisible(31, 3);
            methodThread2.view.setText(31, MainMvConf.resources.text);
        }
        if (MainMvConf.resources.offset != 0) {
            methodThread2.view.setChecked(33, 1);
            // The field shows offset minus one, so a stored offset of 1 appears as 0.
            methodThread2.view.setInt(34, MainMvConf.resources.offset - 1);
            methodThread2.view.setVisible(34, 3);
            if (MainMvConf.resources.offset == 5) {
                methodThread2.view.setVisible(35, 3);
            }
        }
        methodThread2.view.setText(35, MainMvConf.resources.width + "");

        if (MainMvConf.resources.range[0] != 0 || MainMvConf.resources.range[1] != 0)
            methodThread2.view.setChecked(36, 1);

        // Both range fields are filled, but they are shown only when the first bound is non-zero.
        for (int ii = 0; ii < 2; ii++) {
            if (MainMvConf.resources.range[0] != 0) {
                methodThread2.view.setVisible(ii + 37, 3);
            }
            methodThread2.view.setText(ii + 37, MainMvConf.resources.range[ii] + "");
        }

        if (MainMvConf.resources.count != 0) {
            methodThread2.view.setChecked(39, 1);
            methodThread2.view.setVisible(40, 3);
        }

        // count is shown minus one, with zero or negative counts shown as 0; a count of 3 shows 2.
        int i = 0;
        if (MainMvConf.resources.count > 0)
            i = MainMvConf.resources.count - 1;
        methodThread2.view.setText(40, i + "");

        if ((MainMvConf.simFlags & 0x10) != 0)
            methodThread.view.setChecked(101, 1);

        return 1;
    }

    static int processAction(CtrlWindow methodThread, Command item) {
        StringBuffer temp = new StringBuffer("");
        String[] target = null;

        // 'F' rebuilds simFlags from checkboxes 10 to 25 and stores it in resources.flags. Bit
        // 0x10 from checkbox 101 is added only after that store.
        if (item.params.charAt(0) == 'F') {
            int simFlags = MainMvConf.simFlags;
            MainMvConf.simFlags = 0;
            for (long k = 0; k < 16; k++) {
                if (methodThread.view.isChecked((int) k + 10))
                    MainMvConf.simFlags |= MainMvConf.bitMasks32[(int) k];
            }

            ScriptCommands3.loadTrapSettings(methodThread);

            MainMvConf.resources.flags = MainMvConf.simFlags;
            // A change in bit 0x2 resets the listener's hit count, tally and session position, and
            // its first session value when present.
            if ((simFlags & 0x2) != (MainMvConf.simFlags & 0x2)) {
                if (MainMvConf.context.listener != null) {
                    if (MainMvConf.context.listener.session.values != null)
                        MainMvConf.context.listener.session.values[0] = 0;
                    MainMvConf.context.listener.hitCount = 0;
                    MainMvConf.context.listener.tally = 0;
                    MainMvConf.context.listener.session.position = 0;
                }
            }

            if (methodThread.view.isChecked(101))
                MainMvConf.simFlags |= 0x10;
        } else if (item.params.charAt(0) == 'T') {
            String tabIndexStr = null;
            CtrlWindow methodThread2 = methodThread;
            long[] params;
            int format;
            int sendFrom;
            boolean needMib = false;
            AlarmTable t;

            long var;
            MibItem mibItem;
            VariableTable trapVariables;
            Variable value;

            int arrayPos = 10;
            params = new long[arrayPos];
            methodThread2.view.readField(10, temp);
            tabIndexStr = temp.toString();
            // The tab index comes from the text of control 10, parsed with parseNumberDefault.
            int tabIndex = (int) (long) AddressUtils.parseNumberDefault(tabIndexStr);

            if (methodThread2.view.isChecked(19))
                needMib = true;

            // Window variables give the format (2), the item index (3 plus 5) and the sender (4).
            format = (int) methodThread2.variables[2];
            var = methodThread2.variables[3] + methodThread2.variables[5];
            sendFrom = (int) methodThread2.variables[4];
            // Alarm table: the settings' shared state when control 19 is checked, otherwise the
            // window model's shared state if present, otherwise context.store.
            t = MainMvConf.context.store;

            if (needMib) {
                t = MainMvConf.context.settings.sharedState;
            } else if (methodThread2.context != null && methodThread2.context.model != null &&
                    methodThread2.context.model.sharedState != null)
                t = methodThread2.context.model.sharedState;

            // A fresh table with variable 0 receives the described item's values from the
            // controls. It is tagged with the listener's device number as row and the tab index as
            // column.
            trapVariables = new VariableTable();
            value = trapVariables.addNewVariable((int) (long) 0);
            mibItem = methodThread2.description.entryAt((int) var, methodThread2);
            mibItem.applyValues(methodThread2, VarAction.COPY_FROM_CONTROLS_TO_var, value);

            int mode;

            value.row = MainMvConf.context.devices.deviceNumber(MainMvConf.context.listener);
            value.col = tabIndex;

            // Format 0 raises an alarm in the chosen table, using mode 1 when control 19 is
            // checked and 0 otherwise, and stops there.
            if (format == 0) {
                mode = 0;
                if (needMib)
                    mode = 1;
                if (t != null)
                    t.raiseAlarm(
                            MainMvConf.context.listener,
                            trapVariables, 1,
                            mode, sendFrom);

                return 1;
            }

            char[] trapModelVal = methodThread2.context.session.interfaces[0].name.chars;
            MibFile mibTree = null;
            // The MIB is the model's loadId when control 19 is checked, failing with -1 if that id
            // is zero; otherwise it is "mib2", obtained through addMib.
            if (needMib) {
                int mibId = 0;
                if ((mibId = methodThread2.context.model.loadId) == 0) {
                    log.warn("cannot send specific traps to device with no mib");
                    return -1;
                } else
                    mibTree = (MibRegistry.getInstance().getMib(mibId));
            } else
                mibTree = (MibRegistry.getInstance().getMib(MibRegistry.getInstance().addMib("mib2", true)));

            if (mibTree == null) {
                log.warn("cannot load mib");
                return -1;
            }
            // The MIB's parameter values are copied into the ten-slot params array passed to
            // processTrap.
            int cnt = mibTree.paramCount;
            for (long k = 0; k < cnt; k++)
                params[(int) k] = mibTree.paramValues[(int) k];

            String modelName = (int) trapModelVal[0] + "."
                    + (int) trapModelVal[1] + "." + (int) trapModelVal[2] + "." + (int) trapModelVal[3];

            boolean entMib = false;

            if (needMib)
                entMib = true;
            TrapSender.processTrap(sendFrom, entMib, modelName, cnt, params,
                    trapVariables, false, "999.999.999", null, null);

        } else if (item.params.charAt(0) == 'S') {
            // 'S' takes an optional second word, resolved through quoteInto, as the new
            // placeholder name; without it, the previous name is kept. The MIB is saved only when
            // addMib returns a positive id.
            target = AddressUtils.splitFields(' ', item.params, 2);

            if (target.length >= 2) {
                temp.setLength(0);
                methodThread.quoteInto(target[1], temp);
                MainMvConf.placeholder = temp.toString();
            }

            int mibFlags = 0;

            if ((mibFlags = MibRegistry.getInstance().addMib(MainMvConf.placeholder, true)) > 0)
                MibRegistry.getInstance().getMib(mibFlags).save();
        }

        return 1;
    }

}
