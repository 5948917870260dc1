/*
 * Groups the devices that share a type name; Device creates, registers and fills these.
 */
package com.telvavex.mv.kernel;

import java.util.Vector;

public final class DeviceType 
{
    final String   name;
    final Vector devices;

    DeviceType(String s)
    {
      this.name    = s;
      this.devices = new Vector(12, 10);
    }
}
