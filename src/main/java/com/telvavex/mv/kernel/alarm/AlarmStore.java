package com.telvavex.mv.kernel.alarm;

import com.telvavex.mv.gui.MouseCursor;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.AlarmRecord;
import com.telvavex.mv.session.WebClient;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.gui.SqlType;
import com.telvavex.mv.gui.AlarmRow;
import com.telvavex.mv.gui.WavePlayer;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.util.AddressUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.util.Vector;

public final class AlarmStore {
    public static final int defaultCapacity;
    public static int maxCount;
    static int count;
    private static long lastSaveTime;

    public static boolean load() {
        boolean ok = true;
        BufferedReader reader = null;
        String lastIdentity = "";
        if (MainMvConf.spareVector != null) return true;
        if (MainMvConf.licensed) {
            maxCount = defaultCapacity;
        } else {
            maxCount = 100;
        }
        MainMvConf.spareVector = new Vector(100, 100);
        count = 0;
        String path = FileUtil.resolvePath("@data\\alarms", "log");
        try {
            try {
                reader = new BufferedReader(new FileReader(path));
                String line = "";
                while (((line = reader.readLine()) != null) && (count < maxCount)) {
                    count++;
                    int idx = line.indexOf("identity=");
                    String identity = null;
                    if (idx != -1) {
                        identity = line.substring(idx);
                        lastIdentity = identity;
                    }
                    AlarmInstance ai = new AlarmInstance(line, null, null, null, identity, -1);
                    MainMvConf.spareVector.addElement(ai);
                }
            } catch (FileNotFoundException e) {
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e3) {
                    }
                }
            } catch (AccessControlException e4) {
                // Ignore
            } catch (IOException e2) {
                ok = false;
                MainMvConf.showMessage("I/O Exception:" + path);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        if ((AlarmManager.identityCounter == 0) && !lastIdentity.equals("")) {
            AlarmManager.identityCounter = Long.parseLong(lastIdentity.substring(9));
            AlarmManager.identityCounter++;
        }
        int loaded = 0;
        int padding = 0;
        if (count >= maxCount) return ok;
        String oldPath = FileUtil.resolvePath("@data\\alarms", "old");
        try {
            try {
                reader = new BufferedReader(new FileReader(oldPath));
                String line;
                while ((line = reader.readLine()) != null) {
                    loaded++;
                    if (loaded <= count) continue;
                    int idx = line.indexOf("identity=");
                    String identity = null;
                    if (idx != -1) {
                        identity = line.substring(idx);
                    }
                    AlarmInstance ai = new AlarmInstance(line, null, null, null, identity, -1);
                    MainMvConf.spareVector.insertElementAt(ai, padding);
                    padding++;
                    if ((count + padding) < maxCount) continue;
                    break;
                }
            } catch (FileNotFoundException e) {
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e5) {
                    }
                }
            } catch (AccessControlException e6) {
                // Ignore
            } catch (IOException e7) {
                ok = false;
                MainMvConf.showMessage("I/O Exception:" + oldPath);
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return ok;
    }

    private static void appendLine(String line) {
        if (!MainMvConf.licensed) {
            save(false);
            return;
        }
        String fullPath = "@data\\alarms.log";
        FileUtil.writeLine(fullPath, line);
        count++;
        if (count >= maxCount) {
            String sourcePath = FileUtil.resolvePath("@data\\alarms", "log");
            String destPath = FileUtil.resolvePath("@data\\alarms", "old");
            FileUtil.copyFile(sourcePath, destPath, false, false);
            count = 0;
            File f = new File(sourcePath);
            if (f.exists()) f.delete();
        }
    }

    public static void save(boolean force) {
        if (!MainMvConf.licensed) {
            long now = (new java.util.Date()).getTime() / 1000;
            if ((now - lastSaveTime) < 300 && !force) return;
            lastSaveTime = now;
        }
        String path = FileUtil.resolvePath("@data\\alarms.log");
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            fos = new FileOutputStream(path);
            try {
                pw = new PrintWriter(fos, false);
                for (int i = 0; i < MainMvConf.spareVector.size(); i++) {
                    AlarmInstance ai = (AlarmInstance) MainMvConf.spareVector.elementAt(i);
                    pw.println(ai.content);
                }
                count = MainMvConf.spareVector.size();
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        } catch (IOException e) {
            MainMvConf.showMessage("I/O Exception writing to" + path);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    public static void addAlarm(String message, String identity, Device2 device, VariableTable vars, AlarmRule rule, int severity) {
        AlarmInstance sourceAlarm = null;
        AlarmInstance matchAlarm = null;
        boolean update = true;
        String[] msgHolder = new String[]{message};
        if (!MainMvConf.licensed && MainMvConf.settings != null) {
            String corr = MainMvConf.settings.session.getParam("SYSUSEALRCORR");
            if (corr != null && corr.equalsIgnoreCase("NO")) {
                update = true;
            } else {
                boolean deleteCleared = true;
                String dateKey = "";
                String del = MainMvConf.settings.session.getParam("SYSDELCLEARED");
                if (del != null && del.equalsIgnoreCase("NO")) {
                    deleteCleared = false;
                }
                if (!deleteCleared) {
                    java.util.Date now = new java.util.Date();
                    String current = MainMvConf.formatDate(now);
                    dateKey = current.substring(0, 19);
                }
                int eraseIndex = -1;
                boolean checkCorr = false;
                boolean checkEqual = false;
                boolean checkCurrent = false;
                if (rule != null && rule.delay != -1 && device != null && device.session != null && device.session.sessionName != null) {
                    checkCorr = true;
                    if (severity == 3) checkEqual = true;
                    if ((rule.owner.fileName.indexOf("generic") != -1) && ((rule.index == 6 && device.pollInterval == 3) || rule.index == 7)) {
                        checkEqual = true;
                        checkCurrent = true;
                    }
                    if (rule.index == rule.delay) checkCurrent = true;
                }
                for (int i = 0; i < MainMvConf.spareVector.size(); i++) {
                    AlarmInstance candidate = (AlarmInstance) MainMvConf.spareVector.elementAt((MainMvConf.spareVector.size() - i) - 1);
                    if (checkCorr && candidate.rule != null && (candidate.rule.owner == rule.owner) && ((candidate.rule.index == rule.delay) || (candidate.rule.delay == rule.index) || (rule == candidate.rule)) && (device == candidate.trapTarget)) {
                        if (rule.minValue == 0) {
                            if (checkEqual && (rule != candidate.rule || checkCurrent)
                                    && (rule != candidate.rule || !checkCurrent || rule.index != 6 || vars.getLong(0) != candidate.bindings.getLong(0))
                                    && rule.index != 7) {
                                update = false;
                            }
                            if (!deleteCleared) {
                                // Mark the matching alarm as cleared in its blank slot
                                int clearPos;
                                if (checkEqual && (clearPos = candidate.content.indexOf("                         ")) != -1) {
                                    update = false;
                                    candidate.content = candidate.content.substring(0, clearPos) + "clearedAt=" + dateKey.substring(4) + candidate.content.substring(clearPos + 25);
                                    candidate.cleared = true;
                                    sourceAlarm = candidate;
                                }
                                break;
                            }
                            eraseIndex = ((MainMvConf.spareVector.size() - i) - 1);
                            matchAlarm = candidate;
                            break;
                        }
                        if (vars != null && candidate.bindings != null) {
                            int j;
                            Variable newVar;
                            Variable oldVar;
                            for (j = rule.maxValue - 1; j < rule.minValue && j < vars.size() && j < candidate.bindings.size()
                                    && (newVar = vars.getVariable(j)) != null && (oldVar = candidate.bindings.getVariable(j)) != null
                                    && newVar.data.equalsValue(oldVar.data); j++) {
                            }
                            if (j == rule.minValue) {
                                if (checkEqual && (rule != candidate.rule || checkCurrent && rule.owner == candidate.rule.owner)) {
                                    update = false;
                                }
                                if (!deleteCleared) {
                                    int clearPos;
                                    if (checkEqual && (clearPos = candidate.content.indexOf("                         ")) != -1) {
                                        update = false;
                                        candidate.content = candidate.content.substring(0, clearPos) + "clearedAt=" + dateKey.substring(4) + candidate.content.substring(clearPos + 25);
                                        candidate.cleared = true;
                                        sourceAlarm = candidate;
                                    }
                                    break;
                                }
                                eraseIndex = ((MainMvConf.spareVector.size() - i) - 1);
                                matchAlarm = candidate;
                                break;
                            }
                        }
                    }
                    if (!msgHolder[0].regionMatches(20, candidate.content, 20, msgHolder[0].length() - 20)) continue;
                    eraseIndex = ((MainMvConf.spareVector.size() - i) - 1);
                    matchAlarm = candidate;
                    // Repeated alarm: bump the three-digit repeat counter at the start of the line
                    if (candidate.content.charAt(0) >= '0' && candidate.content.charAt(0) <= '9') {
                        int num = (int) AddressUtils.parseNumberDefault(candidate.content);
                        num++;
                        if (num >= 1000) num = 2;
                        String nums = "" + num;
                        while (nums.length() < 3) nums = "0" + nums;
                        msgHolder[0] = nums + msgHolder[0].substring(3);
                    } else {
                        msgHolder[0] = "002" + msgHolder[0].substring(3);
                    }
                }
                if (eraseIndex == -1 && sourceAlarm == null) {
                    update = true;
                } else {
                    if (MainMvConf.manager != null && ((matchAlarm != null && matchAlarm.key != null) || (sourceAlarm != null && sourceAlarm.key != null))) {
                        StringBuffer line = new StringBuffer("");
                        for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
                            CtrlWindow aw;
                            WebClient wc;
                            if ((aw = (CtrlWindow) MainMvConf.manager.elementAt(i)) == null || aw == MainMvConf.auxWindow || aw.description == null) continue;
                            if (!aw.description.getName().equalsIgnoreCase("alarmlog") && (device == null || aw.context == null || (device != aw.context && aw.context.parent != device) || !aw.description.getName().equalsIgnoreCase("alarmdev"))) continue;
                            wc = aw.linked;
                            if (wc != null && wc.closing) continue;
                            if (wc == null || !aw.description.getName().equalsIgnoreCase("alarmdev")) {
                                int count2 = aw.view.getLineCount(10);
                                for (int j = 0; j < count2; j++) {
                                    aw.view.getLine(10, j, line);
                                    if (matchAlarm != null && line.indexOf(matchAlarm.key) != -1) {
                                        aw.view.removeLine(10, j);
                                        break;
                                    }
                                    if (sourceAlarm != null && line.indexOf(sourceAlarm.key) != -1) {
                                        aw.view.replaceLine(10, sourceAlarm.content, j);
                                        break;
                                    }
                                }
                                continue;
                            }
                            if (matchAlarm != null) {
                                wc.encoding = matchAlarm.key;
                                aw.dispatchEvent(998, 1, 0);
                            } else if (sourceAlarm != null) {
                                wc.encoding = sourceAlarm.key;
                                aw.dispatchEvent(995, 1, 0);
                            }
                        }
                    }
                    if (matchAlarm != null) {
                        matchAlarm = null;
                        MainMvConf.spareVector.remove(eraseIndex);
                        MainMvConf.statusW--;
                    }
                    if (matchAlarm != null || sourceAlarm != null) save(false);
                }
                if (device != null) {
                    int best = severity;
                    if (device.severityMode == 0) best = device.pollInterval;
                    for (int x = 0; x < MainMvConf.spareVector.size(); x++) {
                        AlarmInstance searchAlarm = (AlarmInstance) MainMvConf.spareVector.elementAt((MainMvConf.spareVector.size() - x) - 1);
                        if (searchAlarm.cleared || searchAlarm.rule == null || searchAlarm.trapTarget != device || AlarmManager.severityIndexMap[searchAlarm.ordinal] >= AlarmManager.severityIndexMap[best]) continue;
                        best = searchAlarm.ordinal;
                    }
                    if (device.pollInterval != best) {
                        device.pollInterval = best;
                        if (device.view != null) {
                            device.view.setSeverity(best, true);
                        } else {
                            for (int g = 0; g < MainMvConf.mapList.size(); g++) {
                                MapPage mp = (MapPage) MainMvConf.mapList.elementAt(g);
                                for (int h = 0; h < mp.shapes.size(); h++) {
                                    AlarmRow row = (AlarmRow) mp.shapes.elementAt(h);
                                    if (!row.name.equalsIgnoreCase(device.session.sessionName)) continue;
                                    if (device == null || row.device == null || device == row.device) row.setSeverity(best, true);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (msgHolder[0].length() > 397) msgHolder[0] = msgHolder[0].substring(0, 397);
        if (identity != null) {
            int pad = 397 - identity.length();
            StringBuffer buf = new StringBuffer(msgHolder[0]);
            buf.setLength(pad);
            String tmp = buf.toString() + identity;
            msgHolder[0] = tmp.replace('\u0000', ' ');
        }
        if (update) {
            MainMvConf.statusW++;
            if (MainMvConf.spareVector.size() < maxCount) {
                MainMvConf.spareVector.addElement(new AlarmInstance(msgHolder[0], rule, device, vars, identity, severity));
            } else {
                MainMvConf.spareVector.remove(0);
                MainMvConf.spareVector.addElement(new AlarmInstance(msgHolder[0], rule, device, vars, identity, severity));
            }
            // The stored alarm now owns the bindings, so they are not disposed below
            vars = null;
            appendLine(msgHolder[0]);
            if (MainMvConf.manager != null) {
                for (int i = 0; i < MainMvConf.manager.size(); i++) {
                    CtrlWindow aw2 = (CtrlWindow) MainMvConf.manager.elementAt(i);
                    if (aw2 == null || aw2 == MainMvConf.auxWindow || aw2.description == null || !aw2.description.getName().equalsIgnoreCase("alarmlog")) continue;
                    WebClient wc2 = aw2.linked;
                    if (wc2 != null && wc2.closing) continue;
                    boolean follow = aw2.view.isChecked(902);
                    if (!follow) continue;
                    if ((wc2 != null && wc2.closing) || aw2 == null || aw2 == MainMvConf.auxWindow) continue;
                    if (aw2.variables[0] != 0) continue;
                    int count3 = aw2.view.getRowCount(10);
                    if (count3 >= maxCount) {
                        aw2.view.removeLine(10, count3 - 1);
                        if ((wc2 != null && wc2.closing) || aw2 == null || aw2 == MainMvConf.auxWindow) continue;
                    }
                    aw2.view.addLine(10, msgHolder[0], 0, true);
                }
                for (int i = 0; i < MainMvConf.manager.size(); i++) {
                    CtrlWindow aw3 = (CtrlWindow) MainMvConf.manager.elementAt(i);
                    if (aw3 == null || aw3 == MainMvConf.auxWindow || aw3.description == null || !aw3.description.getName().equalsIgnoreCase("alarmdev") || aw3.context == null) continue;
                    WebClient wc3 = aw3.linked;
                    if (wc3 != null && wc3.closing) continue;
                    String baseName = aw3.context.baseName;
                    int idx2 = baseName.indexOf("_cln");
                    if (idx2 != -1) baseName = baseName.substring(0, idx2);
                    if (msgHolder[0].indexOf(baseName) == -1) continue;
                    if (wc3 != null) {
                        wc3.encoding = msgHolder[0];
                        wc3.encoding = wc3.encoding.replace('\t', ' ');
                        aw3.dispatchEvent(999, 1, 0);
                        continue;
                    }
                    int count4 = aw3.view.getRowCount(10);
                    if (count4 >= maxCount) aw3.view.removeLine(10, count4 - 1);
                    aw3.view.addLine(10, msgHolder[0], 0, true);
                }
            }
        }
        if (identity != null && MainMvConf.manager != null) {
            for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
                CtrlWindow aw4 = (CtrlWindow) MainMvConf.manager.elementAt(i);
                if (aw4 == null || aw4 == MainMvConf.auxWindow || aw4.description == null || !aw4.description.getName().equalsIgnoreCase("alarmhis")) continue;
                WebClient wc4 = aw4.linked;
                if (wc4 != null && wc4.closing) continue;
                aw4.variables[0] = Long.parseLong(identity.substring(9));
                aw4.dispatchEvent(999, 1, 0);
            }
        }
        if (vars != null) vars.dispose();
    }

    public static void removeAt(int index) {
        if (index >= 0 && index < MainMvConf.spareVector.size()) {
            MainMvConf.spareVector.remove(index);
            MainMvConf.statusW--;
        }
    }

    public static void clear() {
        MainMvConf.spareVector = new Vector(100, 100);
        save(true);
        String oldPath = FileUtil.resolvePath("@data\\alarms", "old");
        File f = new File(oldPath);
        if (f.exists()) f.delete();
    }

    public static void refreshViews() {
        for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
            CtrlWindow aw = (CtrlWindow) MainMvConf.manager.elementAt(i);
            if (aw == null || aw == MainMvConf.auxWindow || aw.description == null || aw.description.getName() == null || aw.linked != null || aw == MainMvConf.context.owner) continue;
            if (aw.description.getName().equalsIgnoreCase("alarmlog")) {
                aw.view.setChecked(13, 1);
            } else if (aw.description.getName().equalsIgnoreCase("alarmdev")) {
                aw.view.setChecked(5, 1);
            }
        }
    }

    public static void acknowledgeGroup(String group, CtrlWindow aw) {
        if (MainMvConf.licensed || MainMvConf.spareU) return;
        MouseCursor.setWaitCursor();
        for (int i = 0; i < MainMvConf.spareVector.size(); i++) {
            int idx;
            AlarmInstance ai = (AlarmInstance) MainMvConf.spareVector.elementAt(i);
            if (group != null && (idx = ai.content.indexOf(group + ":")) == -1) continue;
            if ((idx = ai.content.indexOf("identity=")) == -1) continue;
            // Skip already acknowledged alarms in the group
            if (ai.content.indexOf("acknowledgedBy=") != -1) continue;
            long id = Long.parseLong(ai.content.substring(idx + 9));
            MainMvConf.showMessageDialog("Please wait, acknowledging alarm " + i + " of " + MainMvConf.spareVector.size() + "...", null, false, MainMvConf.context.owner);
            acknowledge(id, "group acknowledge", aw, false, i, null, true);
        }
        save(true);
        MainMvConf.closeMessage();
        MouseCursor.resetCursor();
    }

    public static void acknowledge(long id, String comment, CtrlWindow aw, boolean reload, int index, String[] indices, boolean full) {
        AlarmInstance ai = null;
        String newData = null;
        if (WavePlayer.current != null) WavePlayer.current.looping = false;
        if (MainMvConf.licensed) return;
        int idx = -1;
        if (comment == null) comment = "";
        String findString = "identity=" + id;
        int min = 0;
        int max = MainMvConf.spareVector.size();
        if (index >= 0) {
            min = index;
            max = index + 1;
        }
        for (int i = max - 1; i >= min; i--) {
            ai = (AlarmInstance) MainMvConf.spareVector.elementAt(i);
            idx = ai.content.indexOf(findString);
            if (idx != -1) {
                break;
            }
        }
        java.util.Date now = new java.util.Date();
        String current = MainMvConf.formatDate(now);
        current = current.substring(0, 19);
        String userName = "unknown user";
        if (aw != null) {
            userName = UserAuthManager.resolveUser(aw).userName;
        }
        String ack = "whenAck=" + current.substring(4) + " acknowledgedBy=" + userName + " comment=" + comment + " ";
        if (indices != null) indices[0] = ack;
        if (idx != -1) {
            if (!full) {
                int ackPos = ai.content.indexOf("whenAck=");
                if (ackPos != -1) {
                    ai.content = ai.content.substring(0, ackPos) + AddressUtils.repeatChar(' ', idx - ackPos) + ai.content.substring(idx);
                }
            } else {
                idx -= ack.length();
                ai.content = ai.content.substring(0, idx) + ack + ai.content.substring(idx + ack.length());
            }
            if (reload) save(false);
        }
        if (MainMvConf.sqlMode != SqlType.SQL_NONE) {
            if (idx == -1) {
                AlarmRecord alarm = new AlarmRecord(id, -1, null, null, null, null, ack, 2, null, null, null, full);
                if (!MainMvConf.spareU && AlarmManager.alarmQueue != null) {
                    AlarmManager.alarmQueue.enqueue(alarm);
                } else {
                    AlarmRecord.decrementPending();
                }
            } else {
                newData = ai.content.substring(67);
            }
            if (idx != -1 || newData != null) {
                if (newData != null) {
                    newData += AddressUtils.repeatChar(' ', 431 - newData.length());
                } else {
                    newData = (ai.content + AddressUtils.repeatChar(' ', 431 - ai.content.length())).substring(0, 431);
                }
                String match = "identity=" + id;
                String iString = ack + match;
                idx = newData.indexOf("whenAck=");
                if (idx == -1) idx = newData.indexOf(match);
                newData = newData.substring(0, idx) + AddressUtils.repeatChar(' ', newData.length() - idx);
                if (full) {
                    int idx2 = 431 - iString.length();
                    newData = newData.substring(0, idx2) + iString;
                } else {
                    int idx2 = 431 - match.length();
                    newData = newData.substring(0, idx2) + match;
                }
                newData = newData.replace('\'', '/');
                newData = newData.replace('\\', '/');
                newData = "UPDATE nmsSQL.alarmslog SET alrstr='" + newData + "' WHERE uniqueid=" + id;
                AlarmRecord updateRecord = new AlarmRecord(0, 0, null, null, null, null, newData, 1, null, null, null, full);
                if (!MainMvConf.spareU && AlarmManager.alarmQueue != null) {
                    AlarmManager.alarmQueue.enqueue(updateRecord);
                } else {
                    AlarmRecord.decrementPending();
                }
            }
        }
    }

    static {
        defaultCapacity = 1000;
        maxCount = defaultCapacity;
        count = 0;
        lastSaveTime = 0;
    }
}
