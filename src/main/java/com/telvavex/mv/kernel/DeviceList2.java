/*
 * Loads device lines from the devices file and then from the user types file into lines, as a tree
 * of Device entries nested by brace lines. The object itself is a Vector of DeviceDesc
 * descriptors, created on demand from those lines. addDevice reuses a descriptor found by
 * findDevice; otherwise it finds a matching line, builds descriptors for that line's parents
 * first, and appends the new one. The constructor registers the list as MainMvConf.context.config,
 * which deviceForFile calls through. The static counters only tally lookup loop iterations for
 * trace logging.
 */
package com.telvavex.mv.kernel;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.telvavex.mv.kernel.snmp.SnmpManager;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.util.AddressUtils;
import org.apache.log4j.Logger;

public class DeviceList2 extends Vector {

    private static final Logger LOG = Logger.getLogger(DeviceList2.class.getName());

    private static int typeLookups;
    private static int lineLookups;

	public final List lines = new ArrayList();
	public static int insertCount = 0;

    /**
     * Reads the devices file and the user types file and builds the list of device lines.
     */
    public DeviceList2() {
        // Capacity starts at 12 descriptors and grows by 10.
        super(12, 10);
        boolean readingDevices;
        Device parentDevice;
        Device currentDevice;
        long enterpriseArray[];
        readingDevices = true;
        parentDevice = null;
        currentDevice = null;
        enterpriseArray = new long[30];

        // Registration happens before any file is opened, so even when the devices file is missing
        // and the constructor returns at once, context.config refers to this empty list.
        MainMvConf.context.config = this;
        BufferedReader reader, readers[];
        if ((reader = FileUtil.openReader("@devices", "alo", "r", true)) == null)
            return;

        // A one-element holder passed to readContinuedLine; the reader is closed and the slot set
        // to null after each pass.
        readers = new BufferedReader[1];
        readers[0] = reader;
        String fileName = FileUtil.resolvePath("@devices", "alo");

        // root node of the device line list
        try {
            // Root line at index 0; the later check lines.size() < 2 therefore means no line came
            // from the files.
            currentDevice = new Device(null, null);
            lines.add(currentDevice);
        } catch (Exception e) {
            LOG.warn(e);
            return;
        }
        currentDevice.lineText = "1.3.6.1.2.1";

        int length;
        if ((length = AddressUtils.parseNumberList(enterpriseArray, currentDevice.lineText)) > 0) SnmpManager.shutdown();

        // Pass one appends lines from the devices file. Pass two reads the user types file and
        // inserts each line at index 1. Each pass reaches a return unless the user types file
        // opens, so the loop ends after at most two passes.
        for (int iteration = 0; iteration < 2; iteration++) {
            String line;
            while ((line = FileUtil.readContinuedLine(readers, fileName)) != null) {
                if (!line.equals("")) {
                    // An opening brace makes the most recently created device the parent of the
                    // following lines; a closing brace moves back to that parent's own parent.
                    if (line.charAt(0) == '{') {
                        parentDevice = currentDevice;
                        continue;
                    }
                    if (line.charAt(0) == '}') {
                        parentDevice = parentDevice.parent;
                        continue;
                    }
                    try {
                        currentDevice = new Device(line, parentDevice);
                        if (readingDevices) {
                            lines.add(currentDevice);
                        } else {
                            // Inserting at 1 reverses file order: user types A then B end up as
                            // root, B, A, followed by the device lines. It also puts them ahead of
                            // the device lines in every lookup that scans lines from the front.
                            lines.add(1, currentDevice);
                            insertCount ++;
                        }
                    } catch (Exception ex) {
                        // A line that Device rejects leaves currentDevice null, so the enterprise
                        // parsing below is skipped for it.
                        currentDevice = null;
                    }
                    if (currentDevice != null) {
                        if (currentDevice.typeId > 100) {
                            AlarmManager.initialize();
                        }
                        if (currentDevice.lineText != null && !currentDevice.lineText.equals("")) {
                            String enterpriseComps[];
                            // The line text is split on commas into at most 20 fields, and each
                            // field is parsed as a number list.
                            enterpriseComps = AddressUtils.splitFields(',', currentDevice.lineText, 20);
                            int nNumbers = 1;
                            for (int j = 0; j < enterpriseComps.length; j++) {
                                long enterpriseArray2[];
                                int nComps;
                                if ((nComps = AddressUtils.parseNumberList(enterpriseArray2 = new long[30], enterpriseComps[j])) <= 0) {
                                    LOG.warn("error in file " + currentDevice.title + ".ini\n" + "invalid enterprise");
                                    break;
                                }
                                // Copying stops at the 30-slot limit of enterpriseArray. If the
                                // first field gives 6 components, they fill slots 0 to 5 and
                                // nNumbers becomes 6. Each later field is then written from slot
                                // 5, so its first component overwrites the first field's last one.
                                for (int k = nNumbers - 1; k < (nNumbers - 1) + nComps && k < enterpriseArray.length; k++) {
                                    enterpriseArray[k] = enterpriseArray2[k - (nNumbers - 1)];
                                }

                                // Only the first field sets the offset for the later fields.
                                if (j == 0) nNumbers = nComps;
                                SnmpManager.shutdown();
                            }
                        }
                    }
                }
            }
            BufferedReader bufferedreader;
            if ((bufferedreader = readers[0]) != null) {
                FileUtil.closeQuietly(bufferedreader);
                readers[0] = null;
            }

            // Checked after each pass; only the root line is present when neither file produced a
            // device.
            if (lines.size() < 2){
                MainMvConf.context.owner.view.showMessage("Message", "no devices are listed in file \"devices.alo\"");
            }

            if (readingDevices) {
                BufferedReader bufferedreader1;
                // The user types file is optional; without it construction ends after the devices
                // file.
                if ((bufferedreader1 = FileUtil.openReader("@data\\utypes\\utypes", "all", "r", false)) != null) {
                    readers = new BufferedReader[1];
                    readers[0] = bufferedreader1;
                    fileName = FileUtil.resolvePath("@devices", "alo");

                } else {
                    return;
                }

            } else {
                return;
            }

            readingDevices = false;
        }
    }

    /**
     * A type of -1 matches any typeId, and a null name matches any title; titles are compared
     * ignoring case.
     */
    public final DeviceDesc addDevice(int i, String s)
    {
        DeviceDesc devicedesc1 = null;

        if (LOG.isTraceEnabled()) {
            LOG.trace("Add device: " + i + ", " + s);
        }

        DeviceDesc devicedesc;

        // An existing descriptor is returned as is, so repeated calls with the same arguments give
        // the same instance.
        if ((devicedesc = findDevice(i, s)) != null) {
        	if (LOG.isTraceEnabled()) {
                LOG.trace("Using existing: " + devicedesc);
            }
            return devicedesc;
        }

        Device device = null;
        // Takes the first matching line in list order, so the root and user type lines win over
        // device lines of the same type.
        for (Device line : (List<Device>) lines) {
			lineLookups++;
			if ((line != null) && ((line.typeId == i) || (i == -1))
					&& ((s == null) || (s.equalsIgnoreCase(line.title)))) {
				device = line;
				break;
			}
		}

        if (device != null) {
            // Recurses up the parent chain, so ancestor descriptors exist and are appended before
            // the child's descriptor.
            if (device.parent != null) {
                devicedesc1 = addDevice(device.parent.typeId, device.parent.title);
            }
            MainMvConf.spareP = true;

            DeviceDesc d = new DeviceDesc(device, devicedesc1);
            if (!MainMvConf.spareP)
                d = null;
            else {
                this.add(d);
                // The startup file is opened only when not licensed and after initDone is set.
                if (device.startupFile != null && !MainMvConf.licensed && MainMvConf.initDone){
                    MainMvConf.openWindows(device.startupFile);
                   }
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("Created: "+d+", nFindLineIterations="+lineLookups);
            }
            
            return d;
        }
        return null;

    }

    /**
     * lineNo uses the numbering of deviceLine. The lookup is by typeId alone, so the first line of
     * that type is used, which may not be the line at lineNo.
     */
    public final DeviceDesc addDeviceAt(int lineNo) {
        Device line;
        if ((line = deviceLine(lineNo)) == null) {
            return null;
        }
        return addDevice(line.typeId, null);
    }

    /** Same as findDevice, addDevice, deviceAt and lineAt, under the names the callers use. */
    public final DeviceDesc findDesc(int type, String name) { return findDevice(type, name); }

    public final DeviceDesc loadDesc(int type, String name) { return addDevice(type, name); }

    public final DeviceDesc getDevice(int i) { return deviceAt(i); }

    public final Device typeAt(int i) { return lineAt(i); }

    /**
     * Linear scan of the descriptors; -1 and null act as wildcards, as in addDevice.
     */
    public final DeviceDesc findDevice(int type, String name) {
        DeviceDesc devicedesc = null;
        int nDevices = size();

        for (int i = 0; i < nDevices; i++) {
            typeLookups++;
            DeviceDesc device;
            if (((device = deviceAt(i)) != null)
                    && ((type == -1) || (type == device.config.typeId))
                    && ((name == null) || (name.equalsIgnoreCase(device.name)))) {
                devicedesc = device;
                break;
            }
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("FindType: " + devicedesc + " - " + typeLookups);
        }

        return devicedesc;
    }

    /**
     * Indexes at or past size() give null rather than an exception.
     */
    public final DeviceDesc deviceAt(int i)
    {
        if (i >= size()) {
            return null;
        }
        DeviceDesc devicedesc;
        if ((devicedesc = (DeviceDesc) elementAt(i)) != null) {
            return devicedesc;
        }
        return null;
    }

    /**
     * Convenience method, synonymous to findLine.
     */
    public final Device lookupLine(String deviceName)
    {
    	return findLine(deviceName);
    }
    
    /**
     * Compares titles ignoring case, so deviceName must not be null; returns the first match in
     * list order.
     */
    public final Device findLine(String deviceName)
    {
        Device device = null;
        for (Device line : (List<Device>) lines) {
			lineLookups++;
			if ((line != null) && (deviceName.equalsIgnoreCase(line.title))) {
				device = line;
				break;
			}
		}
        if (LOG.isTraceEnabled()) {
            LOG.trace("findLine: " + device + " - " + lineLookups);
        }
        return device;
    }

    public final Device lineAt(int i)
    {
        if ((i < 0) || (i >= lines.size()))
            return null;
        else
        return (Device) lines.get(i);
    }

    /**
     * Counts from 1 over lines whose typeId is positive and differs from the parent's typeId.
     * Example: with root typeId 0, A type 5, its child B type 5, and C type 7, i = 1 gives A, i =
     * 2 gives C, and B is skipped. Indexes of 0 or less, or at or past the number of lines, give
     * null.
     */
    public final Device deviceLine(int i)
    {
        Device device;
        if (i >= lines.size())
            return null;
        int j = 0;
        if (i <= 0)
            return null;
        for (int k = 0; k < lines.size(); k++) {
            if (((device = lineAt(k)) != null)
                    && (device.typeId > 0)
                    && ((device.parent == null) || (device.typeId != device.parent.typeId)))
                j++;
            if (j == i) return device;
        }

        return null;
    }

    /**
     * Builds the path as base.path + "/" + title + path. For example, base.path "/r", title "x"
     * and path "/y" give "/r/x/y", whose last segment "y" is used to create a new line under base
     * when no descriptor already has that path.
     */
    public final DeviceDesc resolveDevice(DeviceDesc deviceDesc, String path) {
        Device base = deviceDesc.config;
        String title = base.title;
        String fullPath = base.path + '/' + title + path;

        if (base.path.equalsIgnoreCase(fullPath))
            return deviceDesc;

        int nDevices = size();
        // The search starts at descriptor index 1, so the first descriptor is never returned here.
        for (int i = 1; i < nDevices; i++) {
            DeviceDesc iter;
            if (((iter = deviceAt(i)) != null)
                    && (iter.config.path.equalsIgnoreCase(fullPath))) {
                return iter;
            }
        }

        String fileName = fullPath.substring(fullPath.lastIndexOf('/') + 1);

        Device newDevice;
        try {
            newDevice = new Device(fileName, base);
            lines.add(newDevice);
        } catch (Exception e) {
            LOG.warn(e);
            return null;
        }

        if ((deviceDesc = addDevice(newDevice.typeId, newDevice.title)) == null)
            return null;

        // The new line takes the base device's title, and the descriptor's name follows it.
        newDevice.title = title;
        deviceDesc.name = newDevice.title;

        return deviceDesc;
    }
    
    public static DeviceDesc deviceForFile (String fileName)
    {
        int length;
        int newPath;
        String dir;
        DeviceDesc device = null;

        if ((length = fileName.lastIndexOf(File.separatorChar)) != -1)
        {
            newPath = (dir = fileName.substring(0, length)).lastIndexOf(File.separatorChar);
            if (newPath != -1) {
                newPath++;
            } else newPath = 0;

            // Only one leading '@' is skipped.
            if (dir.charAt(newPath) == '@') newPath++;
            
            dir = dir.substring(newPath);
            
            KernelContext cx = MainMvConf.context;
            // The listener is set before the lookup, whereas the settings are replaced only when a
            // descriptor is found.
            cx.listener = MainMvConf.settings;
            device = cx.config.addDevice(-1, dir);
            if (device != null)
                cx.settings = device;
        }
        return device;
    }  

}
