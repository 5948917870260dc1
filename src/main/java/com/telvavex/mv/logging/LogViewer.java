package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.alarm.AlarmInstance;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window listing the logged alarms of one device (all logged alarms when the device is null),
 * newest first.
 */
public final class LogViewer {

    private LogViewer() {
    }

    public static void open(Device2 device) {
        String name = "NMS";
        if (device != null && device.session != null && device.session.sessionName != null) {
            name = device.session.sessionName;
        }
        StringBuffer text = new StringBuffer();
        if (MainMvConf.spareVector != null) {
            for (int i = MainMvConf.spareVector.size() - 1; i >= 0; i--) {
                AlarmInstance alarm = (AlarmInstance) MainMvConf.spareVector.elementAt(i);
                if (alarm != null && (device == null || alarm.trapTarget == device)) {
                    text.append(alarm.content).append('\n');
                }
            }
        }
        JTextArea area = new JTextArea(text.toString(), 25, 100);
        area.setEditable(false);
        JFrame frame = new JFrame(name + " - alarm log");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(new JScrollPane(area));
        frame.pack();
        frame.setLocationRelativeTo(MainMvConf.mainWindow);
        frame.setVisible(true);
    }
}
