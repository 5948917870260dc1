/*
 * Carries one alarm from queueSqlAlarm, through a posted UI task, to sendQueuedAlarm; deviceName
 * holds the formatted line and message holds the identity string or null.
 */
package com.telvavex.mv.logging;

import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.alarm.AlarmRule;

public final class AlarmRequest {
    String deviceName;
    String message;
    Device2 device;
    VariableTable data;
    AlarmRule context;
    int severity;

    AlarmRequest(String deviceName, String message, Device2 device, VariableTable data, AlarmRule context, int severity) {
        this.deviceName = deviceName;
        this.message = message;
        this.device = device;
        this.data = data;
        this.context = context;
        this.severity = severity;
    }
}
