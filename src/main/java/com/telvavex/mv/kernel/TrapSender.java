/*
 * Turns incoming trap notifications into alarms, messages and forwarded traps. processTrap finds
 * the sending device, or creates it for one enterprise OID, then works out the MIB id and trap
 * number and hands the result to an alarm table. When no table applies or the sender is
 * unresolved, sendTrap builds a readable message and looks up an alarm rule, with rule 999 as
 * fallback. It then feeds the rule's outcome to ServerManager, AlarmTable and AlarmManager.
 */
package com.telvavex.mv.kernel;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.kernel.alarm.AlarmRule;
import com.telvavex.mv.kernel.alarm.AlarmTable;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.ServerManager;

public final class TrapSender {

   /**
    * Indexed by the specific flag: 0 for generic, 1 for specific.
    */
   private static String[] TRAP_KINDS = new String[]{"generic", "specific"};
   /**
    * Indexed by generic trap numbers 0 to 4, with trap number 41 mapped onto index 5.
    */
   private static String[] TRAP_NAMES = new String[]{"Cold Start", "Warm Start", "Link Down", "Link Up", "Authentication Failure", "egpNeighborLoss"};

   /**
    * Returns without doing anything when varName is null. A specific trap from a device with a
    * model first tries its alarm rule directly and stops there if raiseAlarmFull accepts it.
    */
   public static void sendTrap(String varName, VariableTable value, boolean trapType, Device2 device, int dispatch, String from, int ack, String enterprise, int isEscalated, String address, String level) {
      int kind = 0;
      if(trapType) {
         kind = 1;
      }

      if(varName != null) {
         AlarmTable alarm;
         AlarmRule rule;
         if(trapType && device != null && device.model != null) {
            alarm = MainMvConf.context.store;
            if(device.model.sharedState != null) {
               alarm = device.model.sharedState;
            }

            if(alarm != null) {
               rule = alarm.findAlarmByTrap(dispatch, enterprise);
               if(rule != null && alarm.raiseAlarmFull(device, value, isEscalated, 0, rule.fixedValue, address, rule, null, level, false, false, null, null, null)) {
                  return;
               }
            }
         }

         String message;
         // Example: a generic trap number 2 from an unknown device gives "Link Down : from
         // unregistred device"; other traps name their kind and number instead.
         if(!trapType && (dispatch >= 0 && dispatch <= 4 || dispatch == 41)) {
            int trapId = dispatch;
            if(dispatch == 41) {
               trapId = 5;
            }

            message = TRAP_NAMES[trapId] + " : " + varName;
         } else if(value != null && value.size() != 0) {
            String expressionString = expandVarBinds(value, "", null);
            message = expressionString + TRAP_KINDS[kind] + " trap# " + dispatch + ",oid=" + enterprise;
         } else {
            message = TRAP_KINDS[kind] + " trap# " + dispatch + " : " + varName;
         }

         alarm = MainMvConf.context.store;
         if(device != null && device.model != null && device.model.sharedState != null) {
            alarm = device.model.sharedState;
         }

         // A matching rule's own name and expression replace the message built above; without one,
         // rule 999 of the table is used if present.
         rule = alarm == null ? null : alarm.findAlarmByTrap(dispatch, enterprise);
         if(rule != null) {
            message = expandVarBinds(value, rule.alarmName, rule.expression);
         } else if(alarm != null) {
            rule = alarm.getAlarm(999);
         }

         if(rule != null) {
            boolean decision = rule.matches(value);
            String updateState = message;
            // An inactive rule still raises through AlarmManager, but with null text, and
            // ServerManager also receives that null text.
            if(rule.active == 0) {
               updateState = null;
            }

            if(rule.priority != 0 && decision) {
               ServerManager.sendAlarm(from, rule.threshold, ack, dispatch, value, updateState);
            }

            if(decision) {
               AlarmTable.sendTrap(from, message, rule.threshold, device, rule.comment, value, rule, com.telvavex.mv.kernel.snmp.TrapSender.readCommunity);
            }

            boolean escalate = false;
            // Escalation needs both a nonzero rule limit and a successful rule match.
            if(rule.limit != 0 && decision) {
               escalate = true;
            }

            AlarmManager.raiseAlarm(from, updateState, rule.threshold, rule.threshold, escalate, device, rule.description, 0, null, null);
         }

      }
   }

   /**
    * The from flag marks a specific trap and is passed on as sendTrap's trapType, and as 1 or 0 in
    * isRegistered. When verify is null, it is rebuilt from the enterprise numbers.
    */
   public static void processTrap(int dispatch, boolean from, String address, int ack, long[] enterprise, VariableTable value, boolean isEscalated, String verify, String trace, String level) {
      int[] trapType = new int[1];
      int isRegistered = 0;
      if(from) {
         isRegistered = 1;
      }

      int[] trapNumber = new int[1];
      if(verify == null) {
         StringBuffer buffer = new StringBuffer("");
         AddressUtils.formatLongs(enterprise, buffer, ack, 50);
         verify = buffer.toString();
      }

      char[] addressBytes = new char[16];
      int addressLength = AddressUtils.parseAddressBytes(addressBytes, address);
      Device2 name = null;
      if(MainMvConf.context.devices.size() != 0) {
         name = MainMvConf.context.devices.matchDevice(addressBytes, trapType, -1, addressLength);
         if(name != null && name.parent != null) {
            name = name.parent;
         }
      }

      String sourceName;
      if(name != null) {
         sourceName = name.session.address;
         name.pendingCount = 0;
      } else {
         sourceName = address;
         String unregisteredText = "from unregistred device";
         // Only a specific trap numbered 30 or more with enterprise 1.3.6.1.4.1.33 from an unknown
         // address creates a device; every other unknown sender is reported as unregistered and
         // processing stops.
         if(!verify.equals("1.3.6.1.4.1.33") || !from || dispatch < 30) {
            sendTrap(unregisteredText, value, from, name, dispatch, sourceName, isRegistered, verify, 0, address, trace);
            return;
         }

         if(SimulationCommands.inreachDevice == null) {
            // The INREACH device type is added and looked up only while no such device is known;
            // if it still cannot be found, the trap is reported as unregistered.
            MainMvConf.context.config.addDevice(-1, "INREACH");
            SimulationCommands.findDevice(ack, enterprise);
            if(SimulationCommands.inreachDevice == null) {
               sendTrap(unregisteredText, value, from, name, dispatch, sourceName, isRegistered, verify, 0, address, trace);
               return;
            }
         }

         name = MainMvConf.context.devices.addDevice(SimulationCommands.inreachDevice.typeId, sourceName, MainMvConf.getDefaultMap(), null);
         // A full 16-character address sets the interface name length field to 0, and any shorter
         // address sets it to 1.
         if(addressLength == 16) {
            name.session.interfaces[0].name.length = 0;
         } else {
            name.session.interfaces[0].name.length = 1;
         }

         name.session.mode = 1;
         name.status = 1;
         name.session.interfaces[0].enabled = 1;

         for(int k = 0; k < addressLength; ++k) {
            name.session.interfaces[0].name.chars[k] = addressBytes[k];
         }

         name.session.readCommunity = "public";
         name.session.writeCommunity = "private";
         name.phase = 1;
         ++MainMvConf.newDeviceCount;
      }

      // With no MIB known for the enterprise, the first binding's row is used. With no bindings, a
      // specific trap is reported and dropped, while a generic one uses MIB 1.
      int mibId = MibRegistry.getInstance().findMibByOid(enterprise);
      if(mibId == 0) {
         Variable var;
         if(value != null && value.size() != 0 && (var = value.getVariable(0)) != null) {
            mibId = var.row;
         } else {
            if(from) {
               String fromText = "from " + verify;
               sendTrap(fromText, value, from, name, dispatch, sourceName, isRegistered, verify, 0, address, trace);
               return;
            }

            mibId = 1;
         }
      }

      int escalation;
      // Escalation is the inverse of isEscalated: 0 when it is set, 1 otherwise.
      if(isEscalated) {
         escalation = 0;
      } else {
         escalation = 1;
      }

      if(value == null) {
         value = new VariableTable();
      }

      trapNumber[0] = dispatch;
      int size = value.size();
      // An empty binding list gets one linked variable for the trap; trapNumber[0] is read back
      // afterwards as the trap number, so any value that call leaves there is used.
      if(size == 0) {
         value.addLinkedVariable(mibId, dispatch, 0, trapNumber, null, false);
      }

      int trapId = trapNumber[0];
      AlarmTable alarmTable;
      if(from) {
         // Specific traps use the device model's table, if the model is set; every path that
         // reaches here has set name.
         alarmTable = name.model != null ? name.model.genericState : null;
      } else {
         alarmTable = MainMvConf.context.store;
         if(name != null && name.model != null && name.model.sharedState != null) {
            alarmTable = name.model.sharedState;
         }

         Variable var = value.getVariable(0);
         var.row = mibId;
         var.col = trapId;
         // For generic traps 2 and 3, the first binding's value moves into values[0] (0 when the
         // list started empty), and its data becomes 0 for trap 2 or 1 for trap 3.
         if(trapId == 2 || trapId == 3) {
            var.length = 1;
            if(size > 0) {
               var.values[0] = (int)var.data.getLong();
            } else {
               var.values[0] = 0;
            }

            var.data.setLong((long)(trapId - 2));
         }
      }

      if(alarmTable == null) {
         sendTrap("undefined trap", value, from, name, trapId, sourceName, isRegistered, verify, escalation, address, trace);
      } else {
         alarmTable.raiseAlarmFull(name, value, escalation, isRegistered, trapId, address, null, verify, trace, true, true, null, sourceName, level);
      }

   }

   /**
    * Without bindings, alarmName comes back unchanged. With an expression that is non-empty and
    * differs from alarmName, the result is alarmName, a space, then the expression with each $n
    * replaced by binding n. Otherwise each binding is appended as [value].
    */
   public static String expandVarBinds(VariableTable value, String alarmName, String expression) {
      String newname = alarmName;
      if(value != null && value.size() != 0) {
         StringBuffer buf = new StringBuffer("");
         if(expression != null && !expression.equals("") && !expression.equals(alarmName)) {
            newname = newname + " ";
            int[] unit = new int[1];
            int start = newname.length();
            newname = newname + expression;
            int i;

            // Replace each "$n" with the value of the n-th variable binding
            while((i = newname.indexOf(36, start)) != -1) {
               // Example: alarmName "Link", expression "port $1 down" and a first binding of 3
               // give "Link port 3 down". With $0 or a missing binding, the text is left as is and
               // scanning continues after the number.
               int index = (int)AddressUtils.parseNumberAt(newname, unit, i + 1);
               int end = unit[0];
               start = end;
               if(index > 0) {
                  Variable variable = value.getVariable(index - 1);
                  if(variable != null) {
                     // Type 67 values are divided by 100 and formatted as a duration; other types
                     // are formatted by their own data.
                     if(variable.data.getType() == 67) {
                        buf.setLength(0);
                        buf.append(AddressUtils.formatDuration(variable.data.getLong() / 100L, true));
                     } else {
                        variable.data.formatValue(buf, variable.data.getType());
                     }

                     newname = newname.substring(0, i) + buf.toString() + newname.substring(end);
                     // Scanning resumes after the inserted text, so a $ inside a binding's value
                     // is not expanded.
                     start = i + buf.length();
                  }
               }
            }
         } else {
            for(int k = 0; k < value.size(); ++k) {
               Variable variable = value.getVariable(k);
               if(variable != null) {
                  if(variable.data.getType() == 67) {
                     buf.setLength(0);
                     buf.append(AddressUtils.formatDuration(variable.data.getLong() / 100L, true));
                  } else {
                     variable.data.formatValue(buf, variable.data.getType());
                  }

                  newname = newname + "[" + buf.toString() + "]";
                  // Once a binding at index 30 or higher is appended, the loop stops, so at most
                  // 31 bindings appear.
                  if(k >= 30) {
                     break;
                  }
               }
            }
         }

         return newname;
      } else {
         return newname;
      }
   }
}
