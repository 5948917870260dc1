/*
 * Drives periodic background work from shared static state in MainMvConf. startMonitor starts a
 * one-second Swing Timer that notifies MainMvConf.mainWindow, and it starts a PollThread unless
 * loginLevel is -1. runPeriodicTasks runs a fixed sequence of steps. It polls SNMP when there is
 * no poll thread, releases devices marked for removal while spareT is nonzero, flushes server
 * output, refreshes sessions, devices and the manager, mails log files every ownerFlags * 60
 * calls, and starts trap reception once the GUI is up.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.AppServiceRegistry;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.PlatformMode;
import com.telvavex.mv.kernel.snmp.SnmpManager;
import com.telvavex.mv.kernel.snmp.SnmpTrapReceiver;
import com.telvavex.mv.kernel.snmp.TrapSender;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ScriptCommands;
import com.telvavex.mv.logging.ServerManager;
import com.telvavex.mv.session.WebClient;


import javax.swing.Timer;

import org.apache.log4j.Logger;

public class BackgroundMonitor {
    private static final Logger logger;
    
    static {
        logger = Logger.getLogger(BackgroundMonitor.class.getName());
    }
    
    /**
     * The Swing Timer fires every 1000 ms on the event dispatch thread, so mainWindow must already
     * be set and must act as the timer's ActionListener.
     */
    public static void startMonitor() {
        MainMvConf.idleTimer = new Timer(1000, MainMvConf.mainWindow);
        MainMvConf.idleTimer.start();
        if(MainMvConf.loginLevel != -1) {
            if(BackgroundMonitor.logger.isTraceEnabled()) {
                BackgroundMonitor.logger.trace("Starting background monitor thread back_requests=" + MainMvConf.loginLevel);
            }
            // The instance is not stored, so nothing here can stop or join it later.
            new PollThread();
        }
    }
    
    /**
     * Counts calls since the last mail round and is reset to zero when it reaches ownerFlags * 60.
     */
    private static int tickCount = 0;
    
    /**
     * Requires MainMvConf.context and its device list to be non-null when the 0x20 simFlag is
     * clear or a mail round is due, because those steps dereference them without checks.
     */
    static void runPeriodicTasks() {
        // loginLevel -1 is the case in which startMonitor starts no PollThread, so SNMP requests
        // are polled here instead.
        if(MainMvConf.loginLevel == -1) {
            SnmpManager.pollRequests();
        }
        // release devices marked for removal, making each one current while it is released
        if(MainMvConf.spareT != 0 && MainMvConf.context != null) {
            if(MainMvConf.context.devices != null) {
                // size() is re-read on each pass, so after a removal the next device shifts into
                // the freed slot and is not looked at until a later call.
                for(int i = 1; i <= MainMvConf.context.devices.size(); i++) {
                    Device2 device;
                    if((device = MainMvConf.context.devices.getDevice(i - 1)) != null && device.phase != 0 && device.model != null) {
                        if(device.model.config != null) {
                            String name = device.baseName;
                            // Both saves capture the current listener; if it is the device being
                            // released, each is swapped to MainMvConf.settings so the restore
                            // after the release does not point at a released device.
                            Device2 saveS = MainMvConf.context.listener;
                            Device2 saveO = MainMvConf.context.listener;
                            // saveD is replaced by the settings model under the same condition, so
                            // settings and listener are restored as a matching pair.
                            DeviceDesc saveD = MainMvConf.context.settings;
                            if(saveS == device) {
                                saveS = MainMvConf.settings;
                            }
                            MainMvConf.context.listener = device;
                            if(saveO == device) {
                                saveO = MainMvConf.settings;
                                saveD = MainMvConf.settings.model;
                            }
                            MainMvConf.context.listener = device;
                            // saveD was already switched to the settings model above when saveO
                            // held the device being released.
                            if(saveO == device) {
                                saveD = MainMvConf.settings.model;
                            }
                            MainMvConf.context.settings = device.model;
                            int saveF = device.model.config.flags;
                            // Requires device.session to be non-null, unlike the mail loop below,
                            // which checks it.
                            AlarmManager.clearAlarm(device.session.sessionName, null, null);
                            int j;
                            // deviceNumber is 1-based, so j > 0 means the device sits at index j -
                            // 1, and the selection then moves to index j - 2; for example,
                            // removing number 3 (index 2) selects index 1, and removing number 1
                            // selects -1.
                            if((j = MainMvConf.context.devices.deviceNumber(device)) > 0) {
                                if(device.status == 0) {
                                    MapFrame.removeDevice(device);
                                }
                                MainMvConf.context.devices.removeDevice(j - 1);
                                device.release();
                                MainMvConf.context.devices.selectDevice(j - 2);
                            }
                            else {
                                MainMvConf.context.listener = MainMvConf.settings;
                            }
                            // saveS and saveO always hold the same value, so the listener ends as
                            // it was before, or as settings if it was the released device.
                            MainMvConf.context.listener = saveS;
                            MainMvConf.context.listener = saveO;
                            MainMvConf.context.settings = saveD;
                            // Falls by one for each handled device, whether or not that device was
                            // found in the list.
                            MainMvConf.spareT--;
                        }
                    }
                }
            }
        }
		ServerManager.flushPending();
        if(MainMvConf.runMode == PlatformMode.NONE) {
            WebClient.expireInactive();
            MapTreeRenderer.updateGroupColors();
        }
        // Bit 0x20 of simFlags suspends the cycle counter, device refresh and manager tick; for
        // example, simFlags 0x21 skips them and 0x01 does not.
        if((MainMvConf.simFlags & 0x20) == 0x0) {
            MainMvConf.context.cycle++;
            MainMvConf.context.devices.refresh();
            MainMvConf.manager.tick();
            if(MainMvConf.runMode == PlatformMode.NONE) {
                AppServiceRegistry.pollServices();
            }
        }
        // every ownerFlags * 60 calls, mail the collected log files
        if(MainMvConf.ownerFlags != 0 && ++tickCount >= MainMvConf.ownerFlags * 60) {
            Object o = null;
            tickCount = 0;
            String filename;
            // The log file is mailed (the sender deletes it once sent, so each file is sent only
            // once), the flag is cleared and the role is reset to "NMS".
            if(MainMvConf.spareAi != 0 && (filename = FileUtil.dataFilePath("email", "log", "@data")) != null) {
                ScriptCommands.sendMail(filename, MainMvConf.adminEmail, MainMvConf.appRole);
                MainMvConf.spareAi = 0;
                MainMvConf.appRole = "NMS";
            }
            // Each device's eml file is mailed to its SYSEMAIL session parameter unless that
            // parameter reads "Not Configured" in any case; idleCount is cleared only when a mail
            // is sent, so devices without a usable address keep their count.
            for(int i = 0; i < MainMvConf.context.devices.size(); i++) {
                Device2 device;
                if((device = MainMvConf.context.devices.getDevice(i)) != null && device.idleCount != 0 && device.session != null && device.session.sessionName != null) {
                    String emailAddr;
                    if((emailAddr = device.session.getParam("SYSEMAIL")) != null && !emailAddr.equalsIgnoreCase("Not Configured") && (filename = FileUtil.dataFilePath(device.session.sessionName, "eml", "@data")) != null) {
                        // The third argument takes the place appRole has above, here "NMS,"
                        // followed by the session name, so a session named X gives "NMS,X".
                        ScriptCommands.sendMail(filename, emailAddr, "NMS" + ',' + device.session.sessionName);
                        device.idleCount = 0;
                    }
                }
            }
        }
        // Runs on every call while SnmpTrapReceiver.instance is null, the trap port is nonzero and
        // the GUI is up in neither licensed nor web mode.
        if(SnmpTrapReceiver.instance == null && TrapSender.trapPort != 0 && MainMvConf.guiStarted && !MainMvConf.licensed && !MainMvConf.webMode) {
            SnmpManager.initTraps();
        }
    }
}
