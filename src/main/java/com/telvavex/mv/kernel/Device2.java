package com.telvavex.mv.kernel;

import java.util.Vector;

import org.apache.log4j.Logger;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServiceRouter;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.kernel.alarm.AlarmInstance;
import com.telvavex.mv.kernel.alarm.AlarmStore;
import com.telvavex.mv.session.WebClient;

public class Device2
{
    // region Session / identity
    public Session2 session;
    public String   name;
    public String   overrideName;
    public String   baseName;
    // endregion

    // region Timing / scheduling
    public int    waitCounter;
    public int    startOffset;
    public long   requestStart;
    /** SNMP requests sent to the device and answers received from it (Device Availability Statistics) */
    public int    requestCount, responseCount;
    public long   responseEnd;
    public long   lastPollTime;
    public long   lastPollSecond;
    public int    pollInterval;
    public int    minResponse;
    public int    maxResponse;
    public int    avgResponse;
    public long   upSeconds;
    public long   idleTicks;
    public byte   tcpMode;
    // endregion

    // region Graphics / display
    public CtrlWindow       primaryWindow;
    public CtrlWindow       window;
    public CtrlWindow       policyWindow;
    public char[]           markers;
    private static final Logger LOG = Logger.getLogger(Device2.class.getName());
    // endregion

    // region Polling state
    public byte   mode;
    public byte   phase;
    public byte   status;
    public byte   pendingFlag;
    public byte   reserved;
    public int    pendingCount;
    public byte   priority;
    /** Number of windows still using the device */
    public int    count;
    /** SET requests answered, busy while in use, poll state after save, alarm severity mode */
    public int    backupVars, busy, pollState, severityMode;
    /** Interface statistics mode */
    public byte   statsMode;
    /** Timestamped history lines of the device */
    public Vector history;
    /** Last interface index looked up (-1 after the interface list changed) */
    public int    lastIfIndex = -1;
    /** Nonzero while the device's name is being edited */
    public int    editState;
    // endregion

    // region Device descriptor reference
    public DeviceDesc               model;
    public DeviceDesc               profile;
    public byte                     networkType;
    // endregion

    // region Query / hit tracking
    public int    hitCount;
    public int    altCount;
    public int    errorCount;
    public int    idleCount;
    public int    tally;
    public int    logLevel;
    public int    resetFlag;
    public int    scheduleIndex;
    public byte   dirty;
    public byte   format;
    public byte   copyFlag;
    // endregion

    // region Card/interface tables
    public byte[] cardStates = new byte[10];
    public byte[] cardLevels = new byte[10];
    public int[]  cardValues = new int[10];
    public int[]  cardCounts = new int[10];
    public int[]  cardIndices;

    public Vector                 interfaces;
    public int                    maxTifs;
    public VariableTable          counterSet;
    // endregion

    // region Schedules
    public Vector schedules;
    // endregion

    // region Composition / alarm rows
    public Vector              clones;
    public Device2             parent;
    public Device2             cloneSource;
    public com.telvavex.mv.gui.AlarmRow view;
    public long                lastAlarm;

    // Private slot machinery
    private Vector slots;
    private byte[] slotBitmap;
    private int    rotation;
    // endregion

    // region Maintenance
    private boolean sysMaintain;
    // endregion

    // region Access helpers

    public final String deviceName;

    /** Returns the card type of the selected interface, 3 by default. */
    public final int getCardType()
    {
        int idx;
        short cardType = 3;
        if (this.session != null) {
            // findInterface returns a 1-based position, 0 meaning none selected; the first
            // interface is the fallback, and the default applies only when there is none.
            if ((idx = this.session.findInterface(0, 0, true)) > 0) {
                cardType = this.session.interfaces[idx - 1].kind;
            } else if (this.session.interfaceCount > 0) {
                cardType = this.session.interfaces[0].kind;
            }
        }
        return cardType;
    }

    /** Returns the port of the selected interface. */
    public final int getPort()
    {
        int val = 0;
        // The first interface's port is used only when selectedPort reports -1; with no session
        // the result is 0.
        if (this.session != null
            && (val = this.session.selectedPort()) == -1
            && this.session.interfaceCount != 0) {
            val = this.session.interfaces[0].port;
        }
        return val;
    }

    /** Returns the rate/owner of the selected interface. */
    public final int getRate()
    {
        int rate;
        short val = 0;
        if (this.session != null) {
            if ((rate = this.session.findInterface(0, 0, true)) > 0) {
                val = this.session.interfaces[rate - 1].flags;
            } else if (this.session.interfaceCount > 0) {
                val = this.session.interfaces[0].flags;
            }
        }
        return val;
    }

    /** Returns the address of the selected interface. */
    public final PackedName getAddress()
    {
        PackedName val = null;
        if (this.session != null) {
            int num = this.session.findInterface(0, 0, true);
            if (num > 0) {
                val = this.session.interfaces[num - 1].name;
            } else if (this.session.interfaceCount > 0) {
                val = this.session.interfaces[0].name;
            }
        }
        return val;
    }

    /**
     * Removes InterfaceStats entries with index == 0 and kind == 0 and
     * clears the index of the remaining ones.
     * Updates "ifstab" views if any entries were removed.
     */
    public final int purgeEntries()
    {
        int cnt = 0;
        if (this.interfaces == null || this.interfaces.size() == 0) return 0;
        // The walk runs backwards so that removing an element does not shift the positions still
        // to be visited.
        for (int i = this.interfaces.size() - 1; i >= 0; i--) {
            InterfaceStats elementAt = (InterfaceStats)this.interfaces.elementAt(i);
            if (elementAt != null) {
                // Entries whose index and kind are both zero are dropped; every other entry keeps
                // its place but has its index reset to zero.
                if (elementAt.index == 0 && elementAt.kind == 0) {
                    this.interfaces.removeElementAt(i);
                    elementAt.dispose();
                    cnt++;
                } else {
                    elementAt.index = 0;
                }
            }
        }
        // Open "ifstab" windows of this device get value 999 only when something was removed, and
        // the reset flag is raised at the same point.
        if (cnt != 0) {
            this.resetFlag = 1;
            for (int j = 0; j <= MainMvConf.manager.lastIndex(); j++) {
                CtrlWindow elementAt2 = (CtrlWindow)MainMvConf.manager.elementAt(j);
                if (elementAt2 != MainMvConf.auxWindow
                    && elementAt2 != null
                    && elementAt2 != MainMvConf.context.owner
                    && elementAt2.context == this
                    && elementAt2.description != null
                    && elementAt2.description.getName() != null) {
                    if (elementAt2.description.getName().equalsIgnoreCase("ifstab")) {
                        elementAt2.view.sendCommand(999, 1);
                    }
                }
            }
        }
        return cnt;
    }

    /**
     * Finds an InterfaceStats entry by its dotted interface index string
     * (e.g. "1.0.3").  Splits on '.' and compares against each entry's address[].
     */
    public final InterfaceStats findEntry(String idxStr)
    {
        // At most 100 dotted fields are kept; findEntryByIndex reads model.indexCount of them, and
        // slots past the parsed count stay zero.
        int[]    array      = new int[100];
        String[] fields;
        int      nfields    = (fields = AddressUtils.splitFields('.', idxStr, 100)).length;
        try {
            for (int i = 0; i < nfields; i++) {
                array[i] = Integer.parseInt(fields[i], 10);
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return this.findEntryByIndex(array, null);
    }

    /**
     * Finds an InterfaceStats entry whose address[] matches idxVals[].
     * If found, returns it and sets pos[0] to the list position.
     * If not found, sets pos[0] to the insertion position (or -1 if append).
     * Returns null if not found.
     */
    public final InterfaceStats findEntryByIndex(int[] idxVals, int[] pos)
    {
        // The list is taken to be sorted by address in ascending order; the first entry whose
        // address is greater than the key ends the search.
        if (this.interfaces == null || this.interfaces.size() == 0) return null;
        int n = -1;
        for (int i = 0; i < this.interfaces.size(); i++) {
            InterfaceStats elementAt = (InterfaceStats)this.interfaces.elementAt(i);
            if (elementAt != null) {
                int j;
                for (j = 0; j < this.model.indexCount; j++) {
                    // The key is smaller at this position, so the entry is past the key's place
                    // and i is where the key would be inserted.
                    if (idxVals[j] < elementAt.address[j]) {
                        n = i;
                        break;
                    }
                    // The key is larger at this position, so the search moves on to the next
                    // entry.
                    if (idxVals[j] > elementAt.address[j]) break;
                }
                // All model.indexCount components matched, so this is an exact hit.
                if (j == this.model.indexCount) {
                    if (pos != null) pos[0] = i;
                    return elementAt;
                }
                if (n != -1) {
                    if (pos != null) pos[0] = n;
                    return null;
                }
            }
        }
        // Reaching the end means the key is larger than every entry, and pos[0] stays -1 to mean
        // append.
        if (pos != null) pos[0] = n;
        return null;
    }

    /**
     * Releases all resources held by this Device2 and unhooks it from the
     * kernel and GUI.
     */
    public final synchronized void release()
    {
        // The policy window is disposed only when the manager actually held it, but the reference
        // is dropped either way.
        if (this.policyWindow != null
            && MainMvConf.manager != null
            && MainMvConf.manager.remove(this.policyWindow)) {
            this.policyWindow.dispose();
        }
        this.policyWindow = null;
        if (this.slots != null) {
            this.slots = null;
        }
        if (this.session != null) {
            this.session.destroy();
            this.session = null;
        }
        if (this.slotBitmap != null) {
            this.slotBitmap = null;
        }
        // The auxiliary window is shared and is never disposed here; for the GUI window only its
        // view is disposed.
        if (this.window != null && this.window != MainMvConf.auxWindow) {
            this.window.view.destroy();
        }
        if (this.primaryWindow != null && this.primaryWindow != MainMvConf.auxWindow) {
            this.primaryWindow.dispose();
            this.primaryWindow = null;
        }
        if (this.markers != null) {
            this.markers = null;
        }
        if (this.schedules != null) {
            this.schedules = null;
        }
        if (this.counterSet != null) {
            this.counterSet.dispose();
            this.counterSet = null;
        }
        if (this.interfaces != null) {
            this.interfaces = null;
        }
        if (this.cardIndices != null) {
            this.cardIndices = null;
        }
        if (this.overrideName != null) {
            this.overrideName = null;
        }
        // Every managed window and every device in the list has its references to this device
        // cleared, so a released device is not reached through them.
        for (int i = 0; i <= MainMvConf.manager.lastIndex(); i++) {
            CtrlWindow elementAt = (CtrlWindow)MainMvConf.manager.elementAt(i);
            if (elementAt != null) {
                if (elementAt.context == this) {
                    elementAt.context = null;
                }
                if (elementAt.originalContext == this) {
                    elementAt.originalContext = null;
                }
            }
        }
        MapFrame.removeDevice(this);
        // The settings device takes over as current device so that the context never points at a
        // released one.
        if (MainMvConf.context.listener == this) {
            MainMvConf.context.listener = MainMvConf.settings;
        }
        for (Device2 device2 : (Iterable<Device2>)MainMvConf.context.devices) {
            if (device2 != null) {
                if (device2.parent == this) {
                    device2.parent = null;
                }
                if (device2.cloneSource == this) {
                    device2.cloneSource = null;
                }
            }
        }
        DeviceList.clearReferences(this);
        // tick and runSchedules compare against primarySettings so they never restore a released
        // device as current; the constructor sets it back to null.
        MainMvConf.primarySettings = this;
    }

    /**
     * Updates the response-time and down-time statistics; {@code event} 1
     * marks a received response.
     */
    public final void recordPoll(int event)
    {
        if (event == 1) {
            this.responseCount++;
            this.responseEnd = System.currentTimeMillis();
            // Elapsed time is in milliseconds and is truncated to int.
            int elapsed = (int)(this.responseEnd - this.requestStart);
            // -1 marks an empty statistic, so the first response fills min, max and average.
            if (this.minResponse == -1 || this.minResponse > elapsed) {
                this.minResponse = elapsed;
            }
            if (this.maxResponse == -1 || this.maxResponse < elapsed) {
                this.maxResponse = elapsed;
            }
            if (this.avgResponse == -1) {
                this.avgResponse = elapsed;
            } else {
                // A running halving average rather than a true mean: an average of 100 followed by
                // a response of 300 gives 200.
                this.avgResponse = (this.avgResponse + elapsed) / 2;
            }
            // For network-type devices mode 0 counts as down; for others no selected interface
            // does, and the time since the last poll is added to down time in whole seconds.
            if (this.networkType != 0) {
                if (this.mode == 0) {
                    this.upSeconds += (this.responseEnd - this.lastPollTime) / 1000L;
                    return;
                }
            } else if (this.session.findInterface(0, 0, true) == 0) {
                this.upSeconds += (this.responseEnd - this.lastPollTime) / 1000L;
            }
            return;
        }
        // A lost response starts the down-time clock only on the transition into the down state.
        if (this.networkType != 0) {
            if (this.mode == 1) {
                this.lastPollTime = System.currentTimeMillis();
                return;
            }
        } else if (this.session.findInterface(0, 0, true) != 0) {
            this.lastPollTime = System.currentTimeMillis();
        }
    }

    // endregion

    // region Constructor

    /**
     * Constructs a new Device2.
     *
     * @param deviceDesc  device descriptor (model)
     * @param deviceName  session name
     * @param wName       window title (device name for display)
     * @param from        source session to clone parameters from (null = none)
     */
    public Device2(DeviceDesc deviceDesc, String deviceName, String wName, Session2 from)
    {
        // waitCounter and startOffset start negative, and tick holds off polling until waitCounter
        // reaches zero unless the program is licensed.
        this.startOffset = -(int)MainMvConf.randomUpTo(10);
        this.minResponse = -1;
        this.maxResponse = -1;
        this.avgResponse = -1;
        this.lastPollTime   = System.currentTimeMillis();
        this.lastPollSecond = this.lastPollTime / 1000L;
        this.maxTifs     = 300;
        // -99 marks that no alarm has been raised yet; clearAlerts sets it back to this.
        this.lastAlarm   = -99L;
        this.scheduleIndex = -1;
        this.format      = 1;

        this.deviceName = deviceName;

        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Creating: ").append(this).toString());
        }

        MainMvConf.primarySettings = null;
        this.overrideName = null;
        this.name = wName;
        this.mode = 2;
        this.phase = 0;
        this.status = 0;
        this.pollInterval = 4;
        this.waitCounter  = -(int)MainMvConf.randomUpTo(10);
        this.pendingFlag  = 0;
        this.reserved     = 0;

        for (int i = 0; i < 10; i++) {
            this.cardStates[i] = 2;
            this.cardLevels[i] = 2;
            this.cardValues[i] = 0;
            this.cardCounts[i] = 0;
        }

        this.model        = deviceDesc;
        this.networkType  = 0;
        // Map-level models are network-type devices whose up/down state comes from mode instead of
        // the interface table.
        if (this.model.name.equalsIgnoreCase("TCPIP")
            || this.model.name.equalsIgnoreCase("SUBNET")
            || this.model.name.equalsIgnoreCase("SUBMAP")) {
            this.networkType = 1;
        }

        this.policyWindow = null;
        this.dirty        = 0;
        MainMvConf.context.settings    = deviceDesc;
        MainMvConf.context.listener = this;

        // --- Build the primary counter variable table ---
        final int[] zeroDeltas = new int[this.model.indexCount];
        // The zero deltas have the model's width, so the variables line up with the model's index
        // components.
        for (int k = 0; k < this.model.indexCount; k++) zeroDeltas[k] = 0;

        this.counterSet = new VariableTable();
        this.counterSet.addVariable(this.model.baseX, this.model.baseY, this.model.indexCount, zeroDeltas, true);
        // A baseZ of -1 means there is no second counter variable.
        if (this.model.baseZ != -1) {
            this.counterSet.addVariable(this.model.baseX, this.model.baseZ, this.model.indexCount, zeroDeltas, true);
        }
        this.counterSet.count = 3;

        // --- Session / parameters ---
        this.session = new Session2(deviceName, this);

        // Models with no address length start with active index 0.
        if (this.model.config.typeId == 0) {
            this.session.activeIndex = 0;
        }

        this.errorCount = 0;
        this.altCount   = 0;
        this.logLevel   = 0;

        String param;
        if ((param = this.session.getParam("log")) != null) {
            this.logLevel = (int)AddressUtils.parseNumberDefault(param);
        }

        if (this.model.config.title.equalsIgnoreCase("TCPIP")
            || this.model.config.title.equalsIgnoreCase("GENERIC")
            || this.model.config.title.equalsIgnoreCase("ROUTER")
            || this.model.config.title.equalsIgnoreCase("WINDOWS")) {
            this.tcpMode = 1;
        }

        String param2;
        if ((param2 = this.session.getParam("tcp")) != null) {
            // The "tcp" parameter overrides the typeName default, including setting it back to 0.
            this.tcpMode = (byte)(int)AddressUtils.parseNumberDefault(param2);
        }

        // Only the exact value "1" turns maintenance on, which stops all ticking.
        this.sysMaintain = "1".equals(this.session.getParam("SYSMAINTAIN"));

        // --- Primary window (holds Describer) ---
        this.primaryWindow = new CtrlWindow(null, null, MainMvConf.context.owner,
                                            this, null, 0, null, null, 0, null, null);
        if (this.primaryWindow.dialogName != null) {
            this.primaryWindow.dialogName = null;
        }
        this.primaryWindow.dialogName  = deviceName;
        this.primaryWindow.description = this.model.data;
        MainMvConf.primaryPresent  = true;
        this.markers = null;

        int size;
        if (this.model.store != null && (size = this.model.store.size()) > 0) {
            this.markers = new char[size + 1];
            for (int n = 0; n < size + 1; n++) {
                this.markers[n] = '\uFFFF';
            }
        }

        this.slots = null;

        // --- Clone parameters from source session ---
        if (from != null) {
            // Parameters are copied before the initial dispatch, so the describes run with the
            // source session's settings.
            for (int j = 0; j < from.params.size(); j++) {
                KeyValue keyValue = (KeyValue)from.params.elementAt(j);
                this.session.setParam(keyValue.key, keyValue.value, false);
            }
            for (int k = 0; k < from.extraParams.size(); k++) {
                KeyValue keyValue2 = (KeyValue)from.extraParams.elementAt(k);
                this.session.setExtra(keyValue2.key, keyValue2.value);
            }
        }

        // --- Run initialisation describes ---
        if (this.model.data != null) {
            int activeIndex         = this.session.activeIndex;
            this.model.data.dispatch(this.primaryWindow, -1, 1, 0);
            // An activeIndex of -1 is kept through the initial dispatch when the session name is
            // empty.
            if (activeIndex == -1
                && this.session.sessionName != null
                && this.session.sessionName.length() == 0) {
                this.session.activeIndex = -1;
            }
        }

        this.policyWindow = null;
        String param3;
        if ((param3 = this.session.getParam("SYSPOL")) != null) {
            // "NO" turns the policy window off; any other value is used as its group name.
            if (!param3.equalsIgnoreCase("NO")) {
                this.policyWindow = new CtrlWindow(null, param3,
                                                   MainMvConf.context.owner,
                                                   this, null, 0, null, null, 0, null, null);
            }
        }

        this.cardIndices = null;

        ServiceRouter.loadServices(this);

        String param4;
        if ((param4 = this.session.getParam("SYSDEVMAXTIFS")) != null) {
            // This throws NumberFormatException for a non-numeric SYSDEVMAXTIFS.
            this.maxTifs = Integer.parseInt(param4);
        } else {
            this.maxTifs = MainMvConf.timeoutSeconds;
        }

        this.resetFlag = 0;
    }

    // endregion

    /** Builds the poll slots for the device's cards. */
    private void initCards()
    {
        final int n = this.model.config.cardCount + 1;
        this.slots = new Vector(n, 1);
        // One bit for each of cardCount + 1 slots, rounded up to whole bytes: 10 slots need 2
        // bytes.
        this.slotBitmap = new byte[(n + 7) / 8];
        for (int i = 0; i < (n + 7) / 8; i++) {
            this.slotBitmap[i] = 0;
        }
        int   n2 = 0;
        int[] array;
        if ((array = this.model.config.defaultCards) == null) {
            n2 = 0;
        } else {
            // cardTypes[0] holds how many type ids follow; slots past that count get type 0.
            n2 = array[0];
        }
        int n3 = 1;
        for (int l = 0; l < this.model.config.cardCount; l++) {
            int n4 = 0;
            if (l < n2) {
                n4 = array[n3++];
            }

            // Look up the card descriptor
            final int typeId = n4;
            final int slotNo = l;
            Device2 device = this;
            ScriptCommands3 entry;
            // Slots whose type is not in the cards list are skipped, so slot positions no longer
            // match card numbers after a gap.
            if ((entry = device.model.findEntry(typeId)) == null) {
                LOG.warn(new StringBuilder("card type ").append(typeId)
                    .append(" (device ").append(device.model.config.title)
                    .append(", slot ").append(slotNo)
                    .append(")\nis not in the cards list\n").toString());
            } else {
                MainMvConf.primaryPresent = true;
                Alarm alarm = new Alarm(device, slotNo, typeId, entry);
                // primaryPresent can be cleared while the Alarm is built, and then the slot is not
                // added.
                if (!MainMvConf.primaryPresent) {
                    alarm = null;
                } else {
                    device.slots.add(alarm);
                }
                if (MainMvConf.primaryPresent) {
                    final Alarm obj = alarm;
                }
            }
        }
    }

    /**
     * Returns the IP address as a dotted-decimal string, or "0.0.0.0" when
     * unavailable.
     */
    public final String getIp()
    {
        if (this.session == null) return "0.0.0.0";
        PackedName address = this.getAddress();
        if (address == null) return "0.0.0.0";
        return address.render();
    }

    /** Marks poll slot {@code idx} (1-based) as pending. */
    public final void markSlot(int idx)
    {
        idx--;
        // Slot numbers are 1-based, so slot 1 maps to bit 0 of byte 0 and slot 9 to bit 0 of byte
        // 1; passing 0 gives index -1 and a negative array index.
        int n  = idx / 8;
        int n2 = idx % 8;
        if ((this.slotBitmap[n] & MainMvConf.bitMasks32[n2]) == 0x0) {
            this.slotBitmap[n] |= (byte)MainMvConf.bitMasks32[n2];
        }
    }

    /**
     * Polls one pending slot (rotating from a stored offset).
     * Returns {@code true} when a GET was actually issued.
     */
    public final boolean pollNextSlot()
    {
        Alarm elementAt = null;
        int   size;
        // With no cards or before the slots are built on first open, nothing is polled.
        if ((size = this.model.config.cardCount) == 0 || this.slots == null) {
            return false;
        }
        if (this.model.parent != null && this.model.parent.name != null
            && this.model.parent.name.equals("CMMC")) {
            return false;
        }
        for (int n = 0; n < size; n++) {
            int n2, n3, n4;
            // The scan starts at the slot after the one last polled and wraps modulo the card
            // count, so with 5 cards and rotation 3 the order is 3, 4, 0, 1, 2.
            n2 = (n3 = (this.rotation + n) % size) / 8;
            n4 = n3 % 8;
            // A slot with a deferred count uses up one pending tick and is not polled this time,
            // even when its bit is set.
            if ((elementAt = this.getSlot(n3)) != null && elementAt.frame.savedState > 0) {
                // Slot frame holds a deferred count: consume it instead of polling
                this.pendingCount--;
                elementAt.frame.savedState--;
            } else if ((this.slotBitmap[n2] & MainMvConf.bitMasks32[n4]) != 0x0) {
                // The pending bit is cleared before polling, so a slot whose poll returns 0 loses
                // its bit and is not retried until marked again.
                this.slotBitmap[n2] &= (byte)~MainMvConf.bitMasks32[n4];
                if ((elementAt = this.getSlot(n3)) != null && elementAt.poll() != 0) {
                    // Only a poll that actually issued a request moves the rotation, so the next
                    // call starts just after this slot.
                    this.rotation = n3 + 1;
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns the poll slot at {@code idx}, or null if invalid. */
    public final Alarm getSlot(int idx)
    {
        Alarm elementAt = null;
        if (this.slots == null) return null;
        if (idx >= 0 && idx < this.slots.size()
            && (elementAt = (Alarm)this.slots.elementAt(idx)) != null) {
            return elementAt;
        }
        return null;
    }

    /** Gives the session back the device's name from before an edit. */
    public final void revertName()
    {
        this.session.sessionName = this.baseName;
        this.editState = 0;
    }

    /** Appends a timestamped line to the device's history. */
    public final void addHistory(String text)
    {
        if (this.history == null) {
            this.history = new Vector();
        }
        this.history.add(MainMvConf.timestampNow() + " " + text);
        LOG.info(this.name + ": " + text);
    }

    /** Makes this device the current context device. */
    public final void activate()
    {
        MainMvConf.context.listener = this;
        MainMvConf.context.settings    = this.model;
    }

    /**
     * Clears all alarm alerts for this device from the session alarm store,
     * any open alert consoles, and raises a fresh alarm for the prevailing
     * link state.
     *
     * @param sessionId  passed on to the alarm raised for the device
     */
    public final void clearAlerts(String sessionId)
    {
        this.lastAlarm = -99L;
        boolean b = true;

        // Remove all spareVector entries belonging to this session
        while (b) {
            String content;
            int    indexOf;
            b = false;
            for (int n = 0; n < MainMvConf.spareVector.size(); n++) {
                if ((indexOf = (content = ((AlarmInstance)MainMvConf.spareVector.elementAt(n)).content).indexOf(this.session.sessionName + ":")) != -1) {
                    int indexOf2;
                    // Only entries not yet acknowledged are acknowledged before removal.
                    if ((indexOf2 = content.indexOf("identity=")) != -1
                        && content.indexOf("acknowledgedBy=") == -1) {
                        int i;
                        // The identity value runs from after "identity=" (9 characters) up to the
                        // next space (char 32) or the end of the string.
                        if ((i = content.indexOf(32, indexOf2 + 9)) == -1) {
                            i = content.length();
                        }
                        AlarmStore.acknowledge(Long.parseLong(content.substring(indexOf2 + 9, i)),
                                               "group acknowledge",
                                               MainMvConf.context.owner,
                                               false, n, null, true);
                    }
                    b = true;
                    AlarmStore.removeAt(n);
                    break;
                }
            }
        }

        AlarmStore.save(true);

        // Remove matching entries from open alert console views
        if (MainMvConf.manager != null) {
            final StringBuffer sb = new StringBuffer("");
            for (int n2 = 0; n2 <= MainMvConf.manager.lastIndex(); n2++) {
                CtrlWindow elementAt;
                WebClient  linked;
                if ((elementAt = (CtrlWindow)MainMvConf.manager.elementAt(n2)) != null
                    && elementAt != MainMvConf.auxWindow
                    && elementAt.description != null
                    && (elementAt.description.getName().equalsIgnoreCase("alarmlog")
                        || (this == elementAt.context
                            && elementAt.description.getName().equalsIgnoreCase("alarmdev")))
                    && ((linked = elementAt.linked) == null || !linked.closing)) {
                    if (elementAt.description.getName().equalsIgnoreCase("alarmdev")) {
                        if (linked != null) {
                            elementAt.dispatchEvent(997, 1, 0);
                        } else {
                            elementAt.view.clearList(10);
                        }
                    } else {
                        int    lineCount = elementAt.view.getRowCount(10);
                        int    indexOf3;
                        for (int m = 0; m < lineCount; m++) {
                            elementAt.view.getLine(10, m, sb);
                            // Lines are matched on "sessionName:"; after a removal m and lineCount
                            // step back so the shifted next line is read.
                            if ((indexOf3 = sb.indexOf(this.session.sessionName + ":")) != -1) {
                                elementAt.view.removeLine(10, m);
                                m--;
                                lineCount--;
                                if (linked != null && linked.closing || elementAt == MainMvConf.auxWindow) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Raise a new alarm for the prevailing state
        AlarmManager.raiseAlarm(this.session.sessionName, sessionId, -1, 2, false, this,
                                null, 0, null, null);

        // Only subnets and submaps with tcpMode 0 raise the severity-4 alarm and clear their
        // members' dirty flags; others raise 3 when up and 0 when down.
        if (this.networkType != 0 && this.tcpMode == 0) {
            if (this.model.name.equalsIgnoreCase("SUBNET")
                || this.model.name.equalsIgnoreCase("SUBMAP")) {
                AlarmManager.raiseAlarm(this.session.sessionName, null, 4, 4, false, this,
                                        null, 0, null, null);
                MapPage map;
                if ((map = MainMvConf.findMap(this.session.sessionName)) != null) {
                    for (int n3 = 0; n3 < map.shapes.size(); n3++) {
                        com.telvavex.mv.gui.AlarmRow elementAt2;
                        if ((elementAt2 = (com.telvavex.mv.gui.AlarmRow)map.shapes.elementAt(n3)) != null
                            && elementAt2.device != null) {
                            elementAt2.device.dirty = 0;
                        }
                    }
                }
            }
        } else {
            int n4;
            if ((this.networkType == 0 && this.session.findInterface(0, 0, true) != 0)
                || (this.networkType != 0 && this.mode == 1)) {
                n4 = 3;
            } else {
                n4 = 0;
            }
            AlarmManager.raiseAlarm(this.session.sessionName, null, n4, n4, false, this,
                                    null, 0, null, null);
        }
        this.dirty = 0;
    }

    /**
     * Computes the utilisation percentage for this device since the last call
     * to {@link #resetStats()}.
     *
     * @return utilisation 0.0–100.0; 0.0 if no time has elapsed, 100.0 for a
     *         submap without member devices
     */
    public final double getUtilization(long[] array)
    {
        // array[0] carries the down seconds out to the caller; for submaps the member calls keep
        // overwriting it.
        array[0] = this.upSeconds;
        long n = System.currentTimeMillis() / 1000L;
        com.telvavex.mv.gui.MapPage map = null;
        long n2;
        if (this.networkType != 0) {
            if (this.model.config.title.equals("SUBMAP")
                && (map = MainMvConf.findMap(this.session.sessionName)) != null) {
                int n3 = 0;
                double n4 = 0.0;
                for (int i = 0; i < map.shapes.size(); i++) {
                    com.telvavex.mv.gui.AlarmRow elementAt;
                    if ((elementAt = (com.telvavex.mv.gui.AlarmRow)map.shapes.elementAt(i)).device != null
                        && !elementAt.device.model.config.title.equals("SUBMAP")) {
                        n4 += elementAt.device.getUtilization(array);
                        n3++;
                    }
                }
                // A submap with no non-submap members reports 100%.
                if (n3 == 0) {
                    return 100.0;
                }
                return n4 / n3;
            } else if (this.mode == 0) {
                array[0] += n - this.lastPollTime / 1000L;
            }
        } else if (this.session.findInterface(0, 0, true) == 0) {
            array[0] += n - this.lastPollTime / 1000L;
        }
        n2 = n - this.lastPollSecond;
        // A clock that moved backwards, or down time longer than the period, resets the statistics
        // and returns 0.
        if (n2 < 0L) {
            this.resetStats();
            return 0.0;
        }
        long n5 = n2 - array[0];
        if (n5 < 0L) {
            this.resetStats();
            return 0.0;
        }
        if (n2 == 0L) {
            return 0.0;
        }
        // The percentage of up seconds: 100 s elapsed with 25 s down gives 75.0.
        return n5 * 100.0 / n2;
    }

    /** The device's window takes over a deferred-poll count (savedState), as a slot's frame keeps one. */
    public final void restoreState(int state)
    {
        if (this.primaryWindow != null)
            this.primaryWindow.savedState = state;
    }

    /** Resets all poll-timing statistics to zero. */
    public final void resetStats()
    {
        this.minResponse     = -1;
        this.maxResponse     = -1;
        this.avgResponse     = -1;
        this.responseEnd     = 0L;
        this.requestStart    = 0L;
        this.upSeconds       = 0L;
        this.lastPollTime    = System.currentTimeMillis();
        this.lastPollSecond  = this.lastPollTime / 1000L;
    }

    /** Advances the poll tick counter and fires scheduling logic. */
    public final void tick()
    {
        if (this.primaryWindow == null
            || this.primaryWindow == MainMvConf.auxWindow) {
            return;
        }
        if (this.primaryWindow.description == null) {
            return;
        }
        if (this.sysMaintain) {
            return;
        }

        ++this.idleTicks;
        // Schedules run only after more than 10 ticks and then on every tick, since idleTicks is
        // never reset here.
        if (this.idleTicks > 10L) {
            this.runSchedules();
        }

        if (this.tcpMode == 0) {
            this.waitCounter++;
        }
        // Unlicensed devices wait until the negative start counter climbs to zero; with tcpMode
        // set it never climbs.
        if (this.waitCounter < 0 && !MainMvConf.licensed) {
            return;
        }

        final Describer data = this.primaryWindow.description;
        this.pendingCount++;

        // pendingCount counts ticks since the last dispatch; the session decides when it is due.
        if (!this.session.isDue(this.pendingCount)) {
            return;
        }

        final Device2 currentDevice = MainMvConf.context.listener;
        this.activate();

        int otherIndex;
        if ((otherIndex = data.getOtherIndex()) > 0) {
            this.pollNextSlot();
            // A deferred count on the primary window uses up one tick instead of dispatching.
            if (this.primaryWindow.savedState > 0) {
                // Consume a deferred count instead of dispatching
                this.pendingCount--;
                this.primaryWindow.savedState--;
            } else {
                data.dispatch(this.primaryWindow, -2, 1, otherIndex);
            }
        }

        // The previous current device is restored unless it is the released device stored in
        // primarySettings.
        if (currentDevice != null && currentDevice != MainMvConf.primarySettings) {
            MainMvConf.context.listener = currentDevice;
            MainMvConf.context.settings    = currentDevice.model;
        }
        return;
    }

    /**
     * Opens a GUI window for this device.  Creates the Describer, renders
     * the initial page, and registers the window with the manager.
     *
     * @param parent  parent window for modal positioning (may be NULL)
     * @param linked  web client to send output to, or NULL for swing
     * @return the opened CtrlWindow, or NULL if already open or on error
     */
    public final CtrlWindow open(CtrlWindow parent, WebClient linked)
    {
        return this.openWithSource(parent, linked, null);
    }

    /**
     * Opens a GUI window for this device using an HTML page writer or null.
     * Handles clone routing, window creation, the first render and the
     * managed-elsewhere warning.
     *
     * @param parent   parent window
     * @param linked   linked WebClient or null
     * @param source   HtmlPageWriter pull page or null
     * @return the opened CtrlWindow, or null on failure / already open
     */
    public final CtrlWindow openWithSource(CtrlWindow parent, WebClient linked,
                                            final com.telvavex.mv.session.HtmlPageWriter source)
    {
        Device2 parent3 = null;

        // If the current GUI window is the transient auxiliary window, discard it
        if (this.window == MainMvConf.auxWindow) {
            this.window = null;
        }

        // Special-case: MIBAPP launcher session opens a MIB runner dialog
        String param;
        if (this.session != null && (param = this.session.getParam("SYSEXEC")) != null
            && param.equals("MIBAPP")) {
            return new CtrlWindow("DLG_MIBRUN", "@local\\mibrun",
                                  MainMvConf.context.owner, this, linked,
                                  0, null, source, 0, null, null);
        }

        // Window already open: bring it (or a clone's) to the front, or open a clone
        if (this.window != null) {
            if (this.parent != null) {
                // This device is a clone: just bring its window to the front
                if (LOG.isTraceEnabled()) {
                    LOG.trace(new StringBuilder("Bringing to top (sourceForClone): ").append(this).toString());
                }
                this.window.view.bringToFront();
                return null;
            }
            // A request from a different client is served by a clone: an existing clone for that
            // client is brought forward, otherwise an idle clone or a new one is opened.
            if (this.window.linked != linked) {
                if (linked != null && !WebClient.isRegistered(linked)) {
                    return null;
                }
                int i = 0;
                if (this.clones != null) {
                    for (i = 0; i < this.clones.size(); i++) {
                        Device2 elementAt;
                        if ((elementAt = (Device2)this.clones.elementAt(i)).window != null) {
                            if (elementAt.window.linked == linked) {
                                if (LOG.isTraceEnabled()) {
                                    LOG.trace(new StringBuilder("Bringing to top (clone): ").append(this).toString());
                                }
                                elementAt.window.view.bringToFront();
                                return null;
                            }
                        } else {
                            // Reuse an idle (window == null) clone slot
                            parent3 = elementAt;
                        }
                    }
                }
                if ((parent3 = parent3) == null) {
                    parent3 = this.cloneDevice(null);
                }
                if (parent3 == null) return null;
                if (LOG.isInfoEnabled()) {
                    LOG.info(new StringBuilder("Clone open : ")
                                .append(parent3)
                                .toString());
                }
                final CtrlWindow openWithSource = parent3.openWithSource(parent, linked, source);
                showManagedWarning(this.window, linked);
                return openWithSource;
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(new StringBuilder("Bringing to top (webclient): ").append(this).toString());
                }
                this.window.view.bringToFront();
                return null;
            }
        } else {
            // Build the card poll slots on first open
            if (this.model.config.cardCount > 0 && this.slots == null) {
                this.initCards();
            }

            // Devices without a window name fall back to the generic one
            if (this.model.windowName == null) {
                // The generic window is used only once, for root models that are not auto-named
                // and have an address length from 16 to 256.
                if (this.model.parent != null
                        || this.model.config.autoNamed
                        || this.model.config.typeId < 16
                        || this.model.config.typeId > 256) {
                    return null;
                }
                this.model.windowName = "GEN";
                this.model.config.autoNamed  = true;
            }

            // Describer mode 0 gets its own window; otherwise the primary window is reused
            if (this.model.data != null && this.model.data.getMode() == 0) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(new StringBuilder("Creating window: ").append(this).toString());
                }
                this.window = new CtrlWindow(this.model.windowName, null,
                                             parent, this, linked, 0, null, source, 0, null, null);
                if (this.window == null) {
                    return null;
                }
                this.primaryWindow.frame = this.window.frame;
            } else {
                String windowName;
                if (this.overrideName == null) {
                    windowName = this.model.windowName;
                } else {
                    windowName = this.overrideName;
                }
                if (this.primaryWindow == null
                        || !this.primaryWindow.findDialog(windowName, parent, false,
                                                    this.model, null, linked)) {
                    return null;
                }
                this.window = this.primaryWindow;

                boolean b = MainMvConf.webMode;
                if (b) this.window.view.bringToFront();
                MainMvConf.manager.add(this.window);
            }

            // Apply optional extra-view title override
            if (this.model.extraView != null && this.window != null) {
                this.window.view.setCaption(this.model.extraView, null);
            }

            // Create any extra indexed slot entries declared in the descriptor
            int cardStart;
            if ((cardStart = this.model.config.extraStart) > 0
                    && this.model.extraName != null
                    && this.window != null) {
                this.window.view.showLed(cardStart, this.model.extraName,
                                         this.model.store,
                                         this.markers, this.model.name, -1);
            }

            int cardCount;
            if ((cardCount = this.model.config.extraCount) > 0) {
                this.updateSlotIndices(cardCount);
            }

            // Begin automatic polling and render the first frame
            this.pendingCount = 0;
            this.startOffset   = 0;
            this.session.activate(0);

            Describer data;
            if ((data = this.model.data) != null && this.window != null) {
                this.window.description = data;
                data.dispatch(this.window, 0, 0, 0);
            }
            this.pendingCount = 0;

            if (this.clones != null) {
                for (int i = 0; i < this.clones.size(); i++) {
                    Device2 elementAt2;
                    if ((elementAt2 = (Device2)this.clones.elementAt(i)).window != null) {
                        showManagedWarning(elementAt2.window, linked);
                        break;
                    }
                }
            }

            return this.window;
        }
    }

    /**
     * Sets the poll-slot index {@code value} on slot {@code slot}.
     *
     * @param slot   0-based slot number
     * @param value  new index value
     * @return true if the value was valid and changed
     */
    public final boolean setSlotValue(int slot, int value)
    {
        if (this.slots == null) return false;
        if (slot < this.slots.size()) {
            Alarm elementAt;
            if ((elementAt = (Alarm)this.slots.elementAt(slot)) != null
                    && elementAt != null
                    && value != elementAt.index) {
                elementAt.reset(value);
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the cards[] table and updates the poll-slot index of each card
     * by adding {@code base} to the card's array position.
     *
     * @param base  base offset to add
     */
    private void updateSlotIndices(int base)
    {
        int cardCount;
        if ((cardCount = this.model.config.cardCount) > 0 && this.slots != null) {
            for (int i = 0; i < cardCount; i++) {
                Alarm elementAt;
                if ((elementAt = this.getSlot(i)) != null && elementAt != null) {
                    // Card i gets index base + i.
                    elementAt.last = base + i;
                    elementAt.trigger(this.window);
                }
            }
        }
    }

    /**
     * Returns the execution of the poll slot at {@code conditions} for the
     * given window.
     *
     * @param data         window handed to the slot
     * @param conditions   0-based slot number
     * @return the slot's execution, or null
     */
    public final ChildSession getSlotView(CtrlWindow data, int conditions)
    {
        if (this.slots == null) return null;
        Alarm elementAt;
        ScriptCommands3 card;
        if ((elementAt = this.getSlot(conditions)) != null && (card = elementAt.descriptor) != null
                && card.bitmapCache != null
                && card.config.baseName != null) {
            return elementAt.getExecution(data);
        }
        return null;
    }

    /**
     * Removes the named schedule.
     *
     * @param name  schedule title to remove
     * @return true if found and removed
     */
    public final boolean removeSchedule(String name)
    {
        for (int i = 0; i < this.schedules.size(); i++) {
            Schedule elementAt = (Schedule)this.schedules.elementAt(i);
            if (name.equals(elementAt.title)) {
                this.schedules.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds or replaces a named schedule configuration.
     *
     * @param title   schedule title key
     * @param rawVal  colon-delimited schedule fields, the first one being
     *                "action[,number]"
     * @return 1 on success
     */
    public final int addSchedule(String title, String rawVal)
    {
        String[] values;
        Schedule sched;
        int      len;
        String   notifyParam = null;
        // Fields nine and ten are joined back with ':' because the notify value may itself contain
        // a colon.
        if ((values = AddressUtils.splitFields(':', rawVal, 10)).length >= 9) {
            notifyParam = values[8];
        }
        if (values.length >= 10) {
            notifyParam = notifyParam + ":" + values[9];
        }

        String[] actionFields = AddressUtils.splitFields(',', values[0], 2);
        String action = actionFields[0];
        long repeatVal;
        if ((len = actionFields.length) >= 2) {
            repeatVal = Integer.parseInt(actionFields[1]);
        } else {
            repeatVal = 0L;
        }

        sched = new Schedule(title, action, Long.parseLong(values[1]),
                             Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                             Integer.parseInt(values[4]), Integer.parseInt(values[5]),
                             Integer.parseInt(values[6]), Long.parseLong(values[7]),
                             notifyParam, repeatVal);

        if (this.schedules == null) {
            this.schedules = new Vector(10, 10);
        }

        for (int i = 0; i < this.schedules.size(); i++) {
            Schedule elementAt;
            if ((elementAt = (Schedule)this.schedules.elementAt(i)).title.equals(sched.title)) {
                this.schedules.setElementAt(sched, i);
                return 1;
            }
        }
        this.schedules.add(sched);
        return 1;
    }

    /**
     * Evaluates all due schedules and executes their action groups.
     * Also handles expiry of timed schedules.
     */
    public final void runSchedules()
    {
        Schedule elementAt = null;
        if (this.schedules == null || this.schedules.size() <= 0) {
            return;
        }
        long n = System.currentTimeMillis() / 1000L;
        for (int n2 = 0; n2 < this.schedules.size(); n2++) {
            if ((elementAt = (Schedule)this.schedules.elementAt(n2)) != null) {
                if (elementAt.timeout != 0L && n >= elementAt.timeout && this.session != null) {
                    String string = "SYSSCHED" + elementAt.title;
                    this.session.removeParam(string, true);
                    // The index steps back on the assumption that removeParam drops this schedule
                    // from the list; otherwise the loop would skip the next one.
                    --n2;
                } else if (n >= elementAt.nextTime) {
                    Device2 currentDevice = null;
                    elementAt.computeNextTime(n);
                    this.scheduleIndex = n2;
                    if (this != MainMvConf.settings) {
                        currentDevice = MainMvConf.context.listener;
                        MainMvConf.context.listener = this;
                        MainMvConf.context.settings    = this.model;
                    }
                    // Run the schedule's action group
                    new CtrlWindow(null, elementAt.group, MainMvConf.context.owner,
                                   this, null, 0, null, null, 0, null, null);
                    if (currentDevice != null && currentDevice != MainMvConf.primarySettings) {
                        MainMvConf.context.listener = currentDevice;
                        MainMvConf.context.settings    = currentDevice.model;
                    }
                    // One-shot schedules with no repeat are removed after they run.
                    if (elementAt.repeatSeconds == 0L) {
                        this.session.removeParam("SYSSCHED" + elementAt.title, true);
                    }
                }
            }
        }
    }

    /**
     * Creates a clone device working on a single interface, inheriting the
     * selected interface's metadata from this parent device.
     *
     * @param suffix  unused
     * @return the newly created clone Device2, or null on failure
     */
    private Device2 cloneDevice(String suffix)
    {
        int clones = 0;
        if (this.clones != null) {
            clones = this.clones.size();
        }
        int j = clones + 1;

        String text = this.baseName + "_cln" + j;
        // Names run baseName_clnN starting at the clone count + 1 and going up until no clone
        // already has the name.
        j = clones + 2;

        // Advance the name counter until no existing clone has this name
        while (this.clones != null) {
            int i;
            for (i = 0; i < clones; i++) {
                Device2 elementAt = (Device2)this.clones.elementAt(i);
                if (elementAt.session != null && elementAt.session.sessionName != null
                    && elementAt.session.sessionName.equals(text)) {
                    break;
                }
            }
            if (i >= clones) break;
            text = this.baseName + "_cln" + j;
            j++;
        }

        Device2 addDevice;
        if ((addDevice = MainMvConf.context.devices.addDevice(this.model.config.typeId, text, this.name, this.session)) == null) {
            return null;
        }

        if (this.clones == null) {
            this.clones = new Vector(10, 10);
        }
        this.clones.add(addDevice);
        addDevice.parent = this;

        // The clone works on a single interface
        addDevice.session.interfaceCount = 1;
        addDevice.status = 1;
        addDevice.session.interfaces[0].offset = 0;

        MainMvConf.context.settings    = addDevice.model;
        MainMvConf.context.listener = addDevice;

        // Copy the parent's selected interface into the clone's first one
        int n;
        // findInterface is 1-based; with none selected the first interface, index 0, is copied.
        if ((n = this.session.findInterface(0, 0, true)) > 0) {
            n--;
        }

        addDevice.session.interfaces[0].name.chars  = this.session.interfaces[n].name.chars;
        addDevice.session.interfaces[0].name.length = this.session.interfaces[n].name.length;
        addDevice.session.interfaces[0].kind   = this.session.interfaces[n].kind;
        addDevice.session.interfaces[0].flags        = this.session.interfaces[n].flags;
        addDevice.session.interfaces[0].name         = this.session.interfaces[n].name;
        addDevice.session.interfaces[0].port         = this.session.interfaces[n].port;

        addDevice.session.options   = this.session.options;
        addDevice.session.flags     = this.session.flags;
        addDevice.session.rawConfig = this.session.rawConfig;

        // Remove any inherited interface list
        if (addDevice.interfaces != null) {
            addDevice.interfaces = null;
        }

        // Pre-populate interfaceStats from the parent's list
        int  n2 = 0;
        int  n3 = this.interfaces != null ? this.interfaces.size() : 0;

        for (int i = 0; i < n3; i++) {
            InterfaceStats elementAt;
            if ((elementAt = (InterfaceStats)this.interfaces.elementAt(i)) != null) {
                if (addDevice.interfaces == null) {
                    addDevice.interfaces = new Vector(this.interfaces.size(), 1);
                }
                // Clone stats copy the parent's addresses and names but are renumbered from 0.
                InterfaceStats interfaceStats = new InterfaceStats(addDevice, elementAt.address, elementAt.name, n2);
                n2++;
                addDevice.interfaces.add(interfaceStats);
            }
        }

        addDevice.copyFlag = this.copyFlag;
        return addDevice;
    }

    /**
     * Warns the requesting client (or the main window) that the device is
     * already managed from the client of another window.
     *
     * @param managed window whose client manages the device
     * @param linked  web client requesting the clone, or null for swing
     */
    private static void showManagedWarning(CtrlWindow managed, WebClient linked)
    {
        String s2 = "Unknown IP";
        String str = "Unknown";
        if (managed.linked != null) {
            WebClient clone;
            if (WebClient.isRegistered(clone = managed.linked)) {
                s2 = clone.ip;
                if (clone.user != null && clone.user.userName != null) {
                    str = clone.user.userName;
                }
            }
        } else {
            s2 = "Main Server";
            if (UserAuthManager.currentUser != null && UserAuthManager.currentUser.userName != null) {
                str = UserAuthManager.currentUser.userName;
            }
        }
        String text = "Warning: this device is managed on " + s2 + " by " + str + "!\n"
                    + "It is recommended that you avoid any SET operations.";
        if (linked != null) {
            linked.showMessage(text);
        } else {
            MainMvConf.context.owner.view.showMessage("Message", text);
        }
    }

    public final boolean isMaintained() { return sysMaintain; }

    public final void setMaintained(boolean flag) { this.sysMaintain = flag; }

    @Override
    public String toString()
    {
        return new StringBuilder("Device: ").append(deviceName).toString();
    }

}
