package com.telvavex.mv.kernel.alarm;

import com.telvavex.util.AddressUtils;
import com.telvavex.mv.gui.ActionType;
import com.telvavex.mv.gui.WavePlayer;
import com.telvavex.mv.gui.AlarmRow;
import com.telvavex.mv.gui.GuiTask;
import com.telvavex.mv.gui.MapFrame;
import com.telvavex.mv.gui.MapPage;
import com.telvavex.mv.gui.ActionContext;
import com.telvavex.mv.gui.PollThread;
import com.telvavex.mv.gui.SqlManager;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.DeviceDesc;
import com.telvavex.mv.kernel.DeviceList;
import com.telvavex.mv.kernel.FileUtil;
import com.telvavex.mv.kernel.InterfaceStats;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.PlatformMode;
import com.telvavex.mv.kernel.RequestProcessor;
import com.telvavex.mv.kernel.Session2;
import com.telvavex.mv.kernel.SimulationCommands;
import com.telvavex.mv.kernel.SnmpUtil;
import com.telvavex.mv.kernel.TypedValue;
import com.telvavex.mv.kernel.UserAccount;
import com.telvavex.mv.kernel.UserAuthManager;
import com.telvavex.mv.kernel.UserGroup;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.kernel.mib.MibEntry;
import com.telvavex.mv.kernel.mib.MibFile;
import com.telvavex.mv.kernel.mib.MibObject;
import com.telvavex.mv.kernel.mib.MibRegistry;
import com.telvavex.mv.kernel.snmp.TrapSender;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.mv.logging.EntryRegistry;
import com.telvavex.mv.logging.LogViewer;
import com.telvavex.mv.session.WebClient;

import b.a.a.a.e.Snmp4jStack;

import java.io.BufferedReader;
import java.io.File;
import java.util.Vector;

public final class NmsVarOps
{
	private static int mibIndex;
	private static int varIndex;
	private static int varCount;
	private static int rangeStart;
	private static int rangeEnd;
	private static int currentOffset;
	private static MibFile currentMib;
	private static MibObject currentNode;
	private static MibEntry currentEntry;
	private static Variable currentCondition;
	private static VariableTable currentTable;
	private static int maxEvents;
	private static int maxPeakA;
	private static int maxPeakB;
	private static int maxPeakC;
	private static int maxAlarms;
	private static int maxSnmpSocks;
	private static int maxDbs;
	private static int maxPollTime;

	public static int processVariable(int operation, long[] args, int[] input, TypedValue output, StringBuffer text, CtrlWindow window)
	{
		int operationCode;
		if ((operationCode = (int)args[ 0]) > 6)
		{
			return 2;
		}
		int argLength;
		long[] adjusted = new long[argLength = args.length - 1];
		for (int i = 0; i < argLength; i++)
		{
			adjusted[i] = args[ i + 1];
		}
		switch (operationCode)
		{
		case 1:
		{
			CtrlWindow win = window;
			TypedValue outVal = output;
			int[] input2 = input;
			long[] vals = adjusted;
			int opType = operation;
			int tableId = input2[ 0];
			int alarmIndex = input2[ 1];
			int var = (int)vals[ 0];
			String value = null;
			if (outVal.isString())
			{
				value = outVal.getBuffer().toString();
			}
			AlarmRule alarm = null;
			AlarmTable table = null;
			int clearIndex = 0;
			// variable 10 works on the table of the current device descriptor
			if (var == 10)
			{
				clearIndex = tableId;
				tableId = MainMvConf.context.settings.config.typeId;
			}
			if (var <= 10 || var == 29 || var == 30 || var == 36 || var == 39 || var == 44 || var == 45 || var == 46
					|| var >= 41 && var <= 43 || var >= 50 && var <= 53)
			{
				if (tableId == 0)
				{
					table = MainMvConf.context.store;
					if (MainMvConf.context.settings != null && MainMvConf.context.settings.genericState != null)
					{
						table = MainMvConf.context.settings.genericState;
					}
				}
				else
				{
					table = MainMvConf.context.settings.sharedState;
				}
				if (table == null)
				{
					if (var != 9)
					{
						return 7;
					}
					return 0;
				}
				if ((var < 9 || var == 29 || var == 30 || var == 36 || var >= 41 && var <= 43 || var >= 50 && var <= 53)
						&& (alarm = table.getAlarm(alarmIndex)) == null)
				{
					return 7;
				}
			}
			if (opType == 1)
			{
				switch (var)
				{
				case 1:
					outVal.setString(alarm.alarmName);
					break;
				case 2:
					outVal.setLong((long)alarm.threshold);
					break;
				case 3:
					outVal.setLong((long)alarm.active);
					break;
				case 4:
					outVal.setLong((long)alarm.comparison);
					break;
				case 5:
					outVal.setLong((long)alarm.objectType);
					break;
				case 6:
					outVal.setLong((long)alarm.maxIndex);
					break;
				case 7:
					outVal.setLong((long)alarm.fixedValue);
					break;
				case 8:
					outVal.setLong((long)alarm.limit);
					break;
				case 10:
					table.sendAlarmRequests(clearIndex);
					break;
				case 12:
					outVal.setLong((long)MainMvConf.alarmLimit);
					break;
				case 13:
				case 14:
				case 16:
					break;
				case 15:
					AlarmStore.refreshViews();
					break;
				case 17:
					if (tableId < MainMvConf.spareVector.size() && tableId >= 0)
					{
						outVal.setString(((AlarmInstance)MainMvConf.spareVector.elementAt(MainMvConf.spareVector.size() - tableId - 1)).content);
						break;
					}
					return 7;
				case 24:
					outVal.setLong((long)(MainMvConf.spareVector.size() - 1));
					break;
				case 26:
					outVal.setLong((long)AlarmStore.count);
					break;
				case 29:
					if (alarm.rawText != null)
					{
						outVal.setString(alarm.rawText);
						break;
					}
					outVal.setString("0.0.0.0");
					break;
				case 30:
					if (alarm.description != null)
					{
						outVal.setString(alarm.description);
						break;
					}
					outVal.setString("NO");
					break;
				case 33:
					if (MainMvConf.context.settings != null && MainMvConf.context.settings.genericState != null)
					{
						outVal.setLong(1L);
						break;
					}
					outVal.setLong(0L);
					break;
				case 35:
					outVal.setString(UserAuthManager.getSqlUsername(MainMvConf.sqlMode));
					break;
				case 36:
					outVal.setLong((long)alarm.priority);
					break;
				case 41:
					if (alarm.oidString != null)
					{
						outVal.setString(alarm.oidString);
						break;
					}
					outVal.setString("N/A");
					break;
				case 42:
					if (alarm.expression != null)
					{
						outVal.setString(alarm.expression);
						break;
					}
					outVal.setString("N/A");
					break;
				case 43:
					outVal.setLong((long)alarm.index);
					break;
				case 45:
					if (win != null && win != MainMvConf.auxWindow)
					{
						outVal.setLong(0L);
						StringBuffer idText = new StringBuffer("");
						StringBuffer nameText = new StringBuffer("");
						win.view.readField(17, nameText);
						win.view.readField(18, idText);
						AlarmRule found;
						if ((found = table.findAlarm(Integer.parseInt(idText.toString()), nameText.toString())) == null)
						{
							found = table.findAlarm(alarmIndex);
						}
						int condCount = 0;
						if (found != null && found.conditions != null)
						{
							condCount = found.conditions.size();
						}
						int varPos = 0;
						VariableTable vars;
						if (found != null && condCount != 0 && (vars = win.getTable("^1", true)) != null)
						{
							for (int n = 0; n < condCount; n++)
							{
								ValueCondition condition;
								if ((condition = (ValueCondition)found.conditions.elementAt(n)) != null)
								{
									// every condition fills four consecutive variables
									for (int part = 0; part < 4; part++)
									{
										Variable v;
										if ((v = vars.getVariable(varPos++)) == null)
										{
											v = vars.createVariableAt(varPos - 1);
										}
										switch (part)
										{
										case 0:
											v.data.setLong(condition.varIndex, (short)2);
											break;
										case 1:
											v.data.setType((short)condition.valueType);
											if (v.data.isInteger())
											{
												v.data.setLong(0L, (short)2);
												break;
											}
											v.data.setLong(1L, (short)2);
											break;
										case 2:
											v.data.setString(condition.minText, (short)4);
											break;
										case 3:
											v.data.setString(condition.maxText, (short)4);
											break;
										default:
											break;
										}
									}
								}
							}
							outVal.setLong((long)condCount);
						}
						if (found != null)
						{
							if (found.expression != null)
							{
								win.view.setText(14, found.expression);
							}
							if (found.alarmName != null)
							{
								win.view.setText(10, found.alarmName);
							}
							win.view.setInt(15, found.threshold);
							win.view.setInt(16, found.startHour);
							win.view.setInt(19, found.endHour - 1);
							win.view.setInt(29, found.startDay);
							win.view.setInt(30, found.endDay);
						}
					}
					break;
				case 47:
					outVal.setLong(0L);
					break;
				case 48:
					outVal.setLong((long)SqlManager.idleTimeout);
					break;
				case 49:
					if (AlarmManager.cleanupStarted)
					{
						outVal.setLong(1L);
						break;
					}
					outVal.setLong(0L);
					break;
				case 50:
					outVal.setLong((long)alarm.delay);
					break;
				case 51:
					outVal.setLong((long)alarm.minValue);
					break;
				case 52:
					outVal.setLong((long)alarm.maxValue);
					break;
				case 53:
					if (alarm.comment != null)
					{
						outVal.setString(alarm.comment);
						break;
					}
					outVal.setString("0.0.0.0");
					break;
				case 54:
				{
					String days;
					if ((days = MainMvConf.settings.session.getSetting("SYSALARMDELNDAYS")) != null)
					{
						outVal.setLong((long)Integer.parseInt(days));
						break;
					}
					outVal.setLong(90L);
					break;
				}
				default:
					return 2;
				}
			}
			else
			{
				switch (var)
				{
				case 2:
					if (alarm.threshold != (int)outVal.getLong())
					{
						alarm.threshold = (int)outVal.getLong();
						alarm.markChanged();
					}
					break;
				case 3:
				{
					int flag;
					if (outVal.getLong() == 0L)
					{
						flag = 0;
					}
					else
					{
						flag = 1;
					}
					if (alarm.active != flag)
					{
						alarm.active = flag;
						alarm.markChanged();
					}
					break;
				}
				case 8:
				{
					int flag;
					if (outVal.getLong() == 0L)
					{
						flag = 0;
					}
					else
					{
						flag = 1;
					}
					if (alarm.limit != flag)
					{
						alarm.limit = flag;
						alarm.markChanged();
					}
					break;
				}
				case 9:
					// save this table and the tables of all parent descriptors
					if (outVal.getLong() == 1L)
					{
						DeviceDesc parent;
						for (; table != null; table = parent.sharedState)
						{
							table.save();
							DeviceDesc owner;
							if ((owner = table.agent) == null || (parent = owner.parent) == null)
							{
								break;
							}
						}
					}
					break;
				case 11:
					MainMvConf.context.settings.reloadFiles(tableId);
					break;
				case 16:
				case 20:
				case 21:
				case 22:
				case 23:
				case 25:
				case 26:
				case 28:
				case 47:
					break;
				case 18:
				{
					WebClient client = win.linked;
					int rowCount;
					if ((rowCount = win.view.getRowCount(10)) > 0)
					{
						for (int row = 0; row < rowCount; row++)
						{
							if (win.view.isLineSelected(10, row))
							{
								win.view.removeLine(10, row);
								AlarmStore.removeAt(MainMvConf.spareVector.size() - 1 - row); // the sheet lists the newest alarm first
								rowCount--;
								row--;
								if (client != null && client.singleRow || win == MainMvConf.auxWindow)
								{
									break;
								}
							}
						}
						AlarmStore.save(true);
					}
					break;
				}
				case 19:
					if (win != null && win != MainMvConf.auxWindow && win.context != null)
					{
						String userName;
						if ((userName = UserAuthManager.resolveUser(win).userName) != null)
						{
							win.context.addHistory("'Clear Alarms' issued by " + userName);
						}
						else
						{
							win.context.addHistory("Clear Alarms");
						}
						win.context.dirty = 0;
						if (WavePlayer.current != null)
						{
							WavePlayer.current.looping = false;
						}
					}
					break;
				case 27:
				{
					AlarmStore.acknowledgeGroup(null, win);
					AlarmStore.clear();
					String userName;
					String message;
					if (win != null && win != MainMvConf.auxWindow && (userName = UserAuthManager.resolveUser(win).userName) != null)
					{
						message = "Current Alarms Log Cleared by '" + userName + "'";
					}
					else
					{
						message = "Current Alarms Log Cleared";
					}
					AlarmManager.logEvent(null, 0, message, 2, 2);
					MapFrame frame = (MapFrame)MainMvConf.context.owner.frame;
					if (frame.mapPanel != null && frame.mapPanel.detailPanel != null)
					{
						frame.clearAlarmFlags();
					}
					frame.updateIconStates();
					break;
				}
				case 29:
					if (value != null)
					{
						alarm.rawText = value;
						alarm.markChanged();
					}
					break;
				case 30:
					if (value != null)
					{
						alarm.description = value.replace(' ', '_');
						alarm.markChanged();
					}
					break;
				case 31:
					FileUtil.loadConfig();
					break;
				case 32:
					UserAuthManager.selectUser(value, (UserAccount)null);
					break;
				case 34:
					LogViewer.open(win.context);
					break;
				case 35:
					UserAuthManager.selectUserFor(value, win);
					break;
				case 36:
					alarm.priority = (int)outVal.getLong();
					alarm.markChanged();
					break;
				case 37:
				{
					String userName;
					String message;
					if (win != null && win != MainMvConf.auxWindow && (userName = UserAuthManager.resolveUser(win).userName) != null)
					{
						message = "All alarms are Acknowledged by '" + userName + "'";
					}
					else
					{
						message = "All alarms are Acknowledged";
					}
					AlarmManager.logEvent(null, 0, message, 2, 2);
					((MapFrame)MainMvConf.context.owner.frame).clearAlarmFlags();
					AlarmStore.acknowledgeGroup(null, win);
					break;
				}
				case 38:
					if (win != null && win != MainMvConf.auxWindow && win.context != null)
					{
						String userName;
						String message;
						if ((userName = UserAuthManager.resolveUser(win).userName) != null)
						{
							message = "Device Alarms are acknowledged by '" + userName + "'";
						}
						else
						{
							message = "Device Alarms are acknowledged";
						}
						AlarmManager.logEvent(null, 0, message, 2, 2);
						AlarmStore.acknowledgeGroup(win.context.session.sessionName, win);
						win.context.dirty = 0;
						MapFrame frame = (MapFrame)MainMvConf.context.owner.frame;
						AlarmRow icon;
						MapPage submap;
						if ((icon = frame.findIconByName(win.context.session.sessionName)) != null
								&& icon.type.equals("SUBMAP") && (submap = MainMvConf.findMap(icon.name)) != null)
						{
							for (int n = 0; n < submap.shapes.size(); n++)
							{
								((AlarmRow)submap.shapes.elementAt(n)).device.dirty = 0;
							}
						}
						if (WavePlayer.current != null)
						{
							WavePlayer.current.looping = false;
						}
					}
					break;
				case 39:
					if (win != null && win != MainMvConf.auxWindow)
					{
						StringBuffer idText = new StringBuffer("");
						StringBuffer nameText = new StringBuffer("");
						StringBuffer descText = new StringBuffer("");
						StringBuffer numText = new StringBuffer("");
						win.view.readField(17, nameText);
						win.view.readField(18, idText);
						int id = Integer.parseInt(idText.toString());
						int severity = win.view.getInt(15);
						win.view.readField(10, idText);
						win.view.readField(14, descText);
						String description = descText.toString().replace(',', ' ');
						AlarmRule[] result = new AlarmRule[1];
						result[0] = alarm;
						AlarmTable.addConfTrap(table, severity, id, nameText, description, alarmIndex, idText, result, false);
						AlarmRule updated = result[0];
						int condCount = (int)outVal.getLong();
						if (updated.conditions != null)
						{
							updated.conditions = null;
						}
						VariableTable vars;
						if (condCount != 0 && (vars = win.getTable("^1", false)) != null)
						{
							updated.conditions = new Vector<>(10, 12);
							int varPos = 0;
							for (int n = 0; n < condCount; n++)
							{
								int variable = 1;
								int type = 0;
								String low = null;
								String high = null;
								int part;
								for (part = 0; part < 4; part++)
								{
									Variable v;
									if ((v = vars.getVariable(varPos++)) == null)
									{
										win.view.showMessage("Something wrong with condvar");
										break;
									}
									switch (part)
									{
									case 0:
										variable = (int)v.data.getLong();
										break;
									case 1:
										if (v.data.getLong() == 0L)
										{
											type = 2;
											break;
										}
										type = 4;
										break;
									case 2:
										low = v.data.getString();
										break;
									case 3:
										high = v.data.getString();
										break;
									default:
										break;
									}
								}
								if (part < 4)
								{
									break;
								}
								ValueCondition condition = new ValueCondition(variable, type, low, high);
								updated.conditions.add(condition);
							}
						}
						updated.startHour = win.view.getInt(16);
						updated.endHour = win.view.getInt(19) + 1;
						updated.startDay = win.view.getInt(29);
						updated.endDay = win.view.getInt(30);
						win.view.readField(20, numText);
						updated.delay = (int)AddressUtils.parseNumberDefault(numText.toString());
						win.view.readField(38, numText);
						updated.minValue = (int)AddressUtils.parseNumberDefault(numText.toString());
						win.view.readField(39, numText);
						updated.maxValue = (int)AddressUtils.parseNumberDefault(numText.toString());
						table.dirty = true;
						updated.persistent = 1;
						table.save();
					}
					break;
				case 40:
					if (win != null && win != MainMvConf.auxWindow)
					{
						long identity = input2[ 0];
						int ackMode = 1;
						String[] ackText = new String[1];
						if (value.equals("UNACK"))
						{
							ackMode = 0;
							AlarmStore.acknowledge(identity, null, win, true, -1, ackText, false);
						}
						else
						{
							AlarmStore.acknowledge(identity, value, win, true, -1, ackText, true);
						}
						String ackString = ackText[0];
						StringBuffer row = new StringBuffer("");
						String key = "identity=" + identity;
						if (MainMvConf.manager != null)
						{
							// update the matching row in every open alarm window
							windows: for (int w = 0; w <= MainMvConf.manager.lastIndex(); w++)
							{
								CtrlWindow other;
								if ((other = (CtrlWindow)MainMvConf.manager.elementAt(w)) != null
										&& other != MainMvConf.auxWindow && other.description != null && (other.description.getName()
										.equalsIgnoreCase("alarmhis")
										|| other.description.getName().equalsIgnoreCase("alarmlog")
										|| other.description.getName().equalsIgnoreCase("alarmdev")))
								{
									if (other.linked == null || other.description.getName().equalsIgnoreCase("alarmlog"))
									{
										int rowCount = other.view.getRowCount(10);
										int r = 0;
										while (true)
										{
											if (r >= rowCount)
											{
												continue windows;
											}
											other.view.getLine(10, r, row);
											int pos;
											if (row.length() > 0 && (pos = row.indexOf(key)) != -1)
											{
												if (ackMode == 0)
												{
													int ackPos;
													if ((ackPos = row.indexOf("whenAck=")) != -1)
													{
														for (; ackPos < pos; ackPos++)
														{
															row.setCharAt(ackPos, ' ');
														}
													}
												}
												else
												{
													row.replace(pos - ackString.length(), pos, ackString);
												}
												other.view.replaceLine(10, row.toString(), r);
												continue windows;
											}
											r++;
										}
									}
									other.linked.encoding = key;
									other.dispatchEvent(996, 1, 0);
								}
							}
						}
					}
					break;
				case 41:
					if (value != null)
					{
						alarm.oidString = value;
						alarm.markChanged();
					}
					break;
				case 42:
					if (value != null)
					{
						alarm.expression = value;
						alarm.markChanged();
					}
					break;
				case 44:
				{
					StringBuffer idText = new StringBuffer();
					StringBuffer nameText = new StringBuffer();
					win.view.readField(17, nameText);
					win.view.readField(18, idText);
					AlarmRule found;
					if ((found = table.findAlarm(Integer.parseInt(idText.toString()), nameText.toString())) == null)
					{
						found = table.findAlarm(alarmIndex);
					}
					if (found != null)
					{
						if (table.maxIndex == found.index)
						{
							table.maxIndex--;
						}
						table.setElementAt(null, found.index);
						table.dirty = true;
						table.save();
					}
					break;
				}
				case 46:
				{
					String path = FileUtil.resolvePath(table.fileName, "trp", "@data");
					File file;
					if ((file = new File(path)).exists())
					{
						file.delete();
					}
					MainMvConf.context.settings.reloadFiles((int)outVal.getLong());
					break;
				}
				case 48:
					SqlManager.idleTimeout = (int)outVal.getLong();
					MainMvConf.saveBridgeSettings(MainMvConf.serialNumber, MainMvConf.listenPort);
					break;
				case 49:
					if (outVal.getLong() == 0L)
					{
						AlarmManager.cleanupStarted = false;
						SqlManager.alarmCount = 0;
						break;
					}
					AlarmManager.cleanupStarted = true;
					break;
				case 50:
					alarm.delay = (int)outVal.getLong();
					alarm.markChanged();
					break;
				case 51:
					alarm.minValue = (int)outVal.getLong();
					alarm.markChanged();
					break;
				case 52:
					alarm.maxValue = (int)outVal.getLong();
					alarm.markChanged();
					break;
				case 53:
					if (value != null)
					{
						alarm.comment = value;
						alarm.markChanged();
					}
					break;
				case 54:
					MainMvConf.settings.session.putSetting("SYSALARMDELNDAYS", "" + outVal.getLong(), true);
					break;
				default:
					return 2;
				}
			}
			return 0;
		}
		case 2:
			return 0;
		case 3:
			return processMibOperation(operation, adjusted, input, output, text, window);
		case 4:
			return processDeviceVariable(operation, adjusted, input, output, window);
		case 5:
		{
			TypedValue outVal = output;
			long[] vals = adjusted;
			int opType = operation;
			int metric = (int)vals[ 0];
			if (opType == 1)
			{
				switch (metric)
				{
				case 2:
					if (MainMvConf.statAlarms > maxPeakC) maxPeakC = MainMvConf.statAlarms;
					outVal.setString(MainMvConf.statAlarms + " peak=" + maxPeakC);
					break;
				case 3:
					outVal.setLong((long)MainMvConf.statUsers);
					break;
				case 4:
					if (MainMvConf.statZones > maxPeakB) maxPeakB = MainMvConf.statZones;
					outVal.setString(MainMvConf.statZones + " peak=" + maxPeakB);
					break;
				case 5:
				{
					int tc1;
					if ((tc1 = EntryRegistry.getInstance().getPrimaryCount()) > maxPeakA) maxPeakA = tc1;
					int tc2;
					if ((tc2 = EntryRegistry.getInstance().getSecondaryCount()) > maxPeakA) maxPeakA = tc2;
					outVal.setString(tc1 + "," + tc2 + " peak=" + maxPeakA);
					break;
				}
				case 8:
					outVal.setLong((long)MainMvConf.statSqlOps);
					break;
				case 9:
					outVal.setLong(0L);
					break;
				case 13:
					if (AlarmManager.alarmQueue != null && AlarmManager.alarmQueue.queue != null)
					{
						if (AlarmManager.getPendingAlarms() > maxDbs) maxDbs = AlarmManager.getPendingAlarms();
						outVal.setString("=" + AlarmManager.getPendingAlarms() + ", peak=" + maxDbs + " adbs.size=" + AlarmManager.alarmQueue.queue.size());
						break;
					}
					outVal.setString("No db");
					break;
				case 15:
				{
					int qcount;
					if ((qcount = MainMvConf.ui.queue.size()) > maxEvents) maxEvents = qcount;
					if (Snmp4jStack.openSockets() > maxSnmpSocks) maxSnmpSocks = Snmp4jStack.openSockets();
					outVal.setString("polltook=" + PollThread.lastLoopMillis + "ms EventsQueueSize=" + qcount + ", peak=" + maxEvents + " *** snmpsocks=" + Snmp4jStack.openSockets() + ",peak=" + maxSnmpSocks + " ***");
					break;
				}
				case 16:
					if (PollThread.processed > maxPollTime) maxPollTime = PollThread.processed;
					outVal.setString(PollThread.processed + " peak=" + maxPollTime);
					break;
				case 20:
					outVal.setString(Integer.toString(MainMvConf.statRequests));
					break;
				case 21:
					outVal.setString(Integer.toString(WebClient.sessions.size()));
					break;
				case 22:
					if (MainMvConf.spareVector.size() > maxAlarms) maxAlarms = MainMvConf.spareVector.size();
					outVal.setString(MainMvConf.spareVector.size() + " peak=" + maxAlarms);
					break;
				default:
					break;
				}
			}
			return 0;
		}
		case 6:
		{
			CtrlWindow win = window;
			TypedValue outVal = output;
			int[] input2 = input;
			long[] vals = adjusted;
			int opType = operation;
			int var;
			switch (var = (int)vals[ 0])
			{
			case 1:
				if (win != null && win.description != null && win.description.getName() != null && win.description.getName().equalsIgnoreCase("debload"))
				{
					SnmpUtil.resetFor((TypedValue)null);
					break;
				}
				SnmpUtil.resetFor(outVal);
				break;
			case 2:
				if (opType != 4)
				{
					outVal.setString(MainMvConf.editorCommand, (short)4);
					break;
				}
				MainMvConf.editorCommand = outVal.getBuffer().toString();
				break;
			case 3:
				if (opType == 4 && win != null && win.context != null)
				{
					win.context.resetStats();
				}
				break;
			case 4:
				if (opType != 4)
				{
					outVal.setString(MainMvConf.telnetCommand);
					break;
				}
				MainMvConf.telnetCommand = outVal.getBuffer().toString();
				break;
			case 5:
				if (opType != 4)
				{
					outVal.setString(MainMvConf.sshCommand);
					break;
				}
				MainMvConf.sshCommand = outVal.getBuffer().toString();
				break;
			case 6:
			{
				MapFrame frame = (MapFrame)MainMvConf.context.owner.frame;
				if (!frame.resetAll(win))
				{
					return 7;
				}
				break;
			}
			case 7:
				if (opType != 4)
				{
					outVal.setString(MainMvConf.browserCommand);
					break;
				}
				MainMvConf.browserCommand = outVal.getBuffer().toString();
				break;
			case 8:
				break;
			case 9:
			{
				UserAccount ua;
				if ((ua = UserAuthManager.resolveUser(win)) == null)
				{
					return 7;
				}
				if (opType == 4)
				{
					if (ua.changePassword(outVal.getBuffer().toString(), false) <= 0)
					{
						return 7;
					}
					break;
				}
				ua.changePassword(null, true);
				break;
			}
			case 10:
				if (opType == 4)
				{
					UserAccount ua2;
					if ((ua2 = UserAuthManager.findAccount(outVal.getBuffer().toString())) == null)
					{
						return 7;
					}
					ua2.inactivityCounter = 0;
					ua2.lastCheckIndex = -1;
					break;
				}
				return 7;
			case 11:
				if (opType == 4)
				{
					if ((UserAuthManager.windowsAuthMode = (byte)(int)outVal.getLong()) != 0)
					{
						UserAuthManager.reset();
					}
					UserAuthManager.savePasswordFile();
					break;
				}
				outVal.setLong((long)UserAuthManager.windowsAuthMode);
				break;
			case 12:
				if (opType == 4)
				{
					UserAuthManager.domain = outVal.getBuffer().toString();
					UserAuthManager.savePasswordFile();
					break;
				}
				outVal.setString(UserAuthManager.domain, (short)4);
				break;
			case 13:
			case 14:
			{
				UserGroup devGroup;
				if ((devGroup = UserAuthManager.findGroup(outVal.getBuffer().toString())) == null)
				{
					return 7;
				}
				devGroup.state = (byte)(var - 13);
				UserAuthManager.savePasswordFile();
				break;
			}
			case 15:
			{
				if (opType != 4)
				{
					return 7;
				}
				UserAccount ua2;
				if ((ua2 = UserAuthManager.findAccount(outVal.getBuffer().toString())) == null)
				{
					return 7;
				}
				ua2.slot = input2[ 0];
				ua2.level = 1;
				UserAuthManager.savePasswordFile();
				break;
			}
			case 16:
				if (opType == 4)
				{
					return 7;
				}
				outVal.setLong((long)MainMvConf.sqlMode.ordinal());
				break;
			case 17:
			{
				String dir = FileUtil.resolvePath("@telnetssl\\telnet", "exe", null);
				new File(dir).exists();
				break;
			}
			case 18:
				if (opType != 4)
				{
					outVal.setLong(0L);
				}
				break;
			case 19:
				SqlManager.stopSql();
				break;
			case 20:
				SqlManager.startSql();
				break;
			case 21:
			{
				int layoutType;
				if ((layoutType = (int)outVal.getLong()) != 9999 && layoutType != 10000)
				{
					if (layoutType == 9993 && MainMvConf.runMode == PlatformMode.NONE && MainMvConf.mapList.size() != 0)
					{
						MapPage map;
						if (win.linked != null)
						{
							map = win.linked.map;
						}
						else
						{
							map = MainMvConf.mainWindow.currentMap;
						}
						if (map != null)
						{
							MapFrame.saveMap(map);
						}
						break;
					}
					if (layoutType != 9989 && layoutType != 9988 && layoutType != 9987)
					{
						if (layoutType != 9986 && layoutType != 9985 && layoutType != 9984)
						{
							if (layoutType == 9976)
							{
								MapFrame.toggleFreeze(win.linked);
							}
							break;
						}
						Device2 dev;
						if (win.noParentName != null && (dev = MainMvConf.context.devices.getDevice(Integer.parseInt(win.noParentName))) != null
								&& dev.view != null)
						{
							MainMvConf.mainWindow.resizeIcon(dev.view, layoutType, win.linked);
						}
						break;
					}
					MainMvConf.mainWindow.resizeMapIcons(win.linked, layoutType);
					break;
				}
				MainMvConf.mainWindow.arrangeIcons(win.linked, layoutType);
				break;
			}
			default:
				return 2;
			}
			return 0;
		}
		default:
			return 2;
		}
	}

	private static int reportInvalidValue(VariableTable currentTable, StringBuffer text)
	{
		text.append("invalid value");
		currentTable.dispose();
		return 8;
	}

	private static int processMibOperation(int operation, long[] args, int[] input, TypedValue output, StringBuffer text, CtrlWindow window)
	{
		int operationCode = (int)args[ 0];
		String str = output.getText();
		int subOp = 0;
		int[] oidBuffer = new int[500];
		long[] longBuffer = new long[500];
		text.setLength(0);
		if (operationCode == 6)
		{
			subOp = operation;
			operation = 1;
		}
		switch (operationCode)
		{
		case 1:
		{
			int ptr;
			if ((ptr = str.indexOf('.')) != -1) str = str.substring(0, ptr);
			if (str.charAt( 0) != '@') str = "@" + str;
			SimulationCommands.simText = str;
			if ((mibIndex = MibRegistry.getInstance().addMib(str, true)) == 0) return 7;
			output.setLong(mibIndex, (short)2);
			break;
		}
		case 2:
		{
			if ((currentMib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			String prefix = AddressUtils.joinLongs(currentMib.paramCount, currentMib.paramValues);
			output.setString(prefix + ".", (short)4);
			break;
		}
		case 3:
			if (operation == 4)
			{
				return SimulationCommands.runSimulation(output, input[ 0], input[ 1], 1, window);
			}
			if ((currentMib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			if ((currentNode = currentMib.getObject(input[ 1])) == null) return 7;
			output.setString(currentNode.name, (short)4);
			currentOffset = input[ 1];
			break;
		case 4:
		{
			if ((currentMib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			if ((currentNode = currentMib.getObject(input[ 1])) == null) return 7;
			output.setString(currentNode.name, (short)4);
			String name = currentNode.name;
			int zeroPos = 0;
			char limit = currentNode.length;
			for (int node = 0; node < limit; node++)
			{
				oidBuffer[ node] = (int)currentNode.values[ node];
				if (oidBuffer[ node] == -1)
				{
					oidBuffer[ node] = 0;
					if (zeroPos == 0) zeroPos = node;
				}
			}
			if (zeroPos != 0)
			{
				for (int node = 0; node < limit - zeroPos; node++)
				{
					longBuffer[ node] = oidBuffer[ zeroPos + node];
				}
				name = name + "." + AddressUtils.joinLongs(limit - zeroPos, longBuffer);
			}
			output.setString(name, (short)4);
			break;
		}
		case 5:
		{
			mibIndex = input[ 0];
			if ((currentMib = MibRegistry.getInstance().getMib(mibIndex)) == null) return 7;
			if ((currentNode = currentMib.getObject(input[ 1])) == null) return 7;
			if ((MainMvConf.options & 2) != 0 && currentMib.paramCount != 0 && !currentMib.tablesLoaded) currentMib.loadScopes(false);
			currentTable = new VariableTable();
			int dotIndex;
			int index;
			if ((dotIndex = str.indexOf('.')) != -1)
			{
				index = AddressUtils.parseTokens('.', str.substring(dotIndex + 1), longBuffer, 100);
				for (int i = 0; i < index; i++)
				{
					oidBuffer[ i] = (int)longBuffer[ i];
				}
			}
			else
			{
				index = 0;
			}
			currentCondition = currentTable.addLinkedVariable(mibIndex, input[ 1], index, oidBuffer, null, false);
			currentCondition.data.setType((short)currentNode.type);
			int count = currentMib.paramCount;
			int[] oid = new int[100];
			for (int i = 0; i < count; i++)
			{
				oid[ i] = (int)currentMib.paramValues[ i];
			}
			int i;
			for (i = 0; i < currentNode.length; i++)
			{
				int part = (int)currentNode.values[ i];
				oid[ i + count] = part;
				if (part == -1) break;
			}
			output.setString(AddressUtils.joinInts(i + count, oid), (short)4);
			break;
		}
		case 6:
			if (currentTable == null) return 0;
			if (subOp == 4)
			{
				String scopeString;
				if (currentNode.type == '\u0002' && (scopeString = MibRegistry.getInstance().getObjectSuffix(currentCondition.row, currentCondition.col)) != null)
				{
					window.view.readField(70, output.getBuffer());
					String value;
					int terminator;
					if ((terminator = (value = output.getString()).indexOf(' ')) != -1) value = value.substring(0, terminator);
					int code = AddressUtils.matchTemplate(value, scopeString, 1);
					output.setString(value, (short)4);
					if (code == 0)
					{
						return reportInvalidValue(currentTable, text);
					}
					currentCondition.data.setLong(code, (short)2);
				}
				else if (currentCondition.data.getType() == 4)
				{
					currentCondition.data.setString(str);
				}
				else
				{
					int[] errorParams = new int[1];
					if (!currentCondition.data.parseValue(str, currentCondition.data.getType(), input[ 0], input[ 1], errorParams))
					{
						return reportInvalidValue(currentTable, text);
					}
				}
				window.view.setVisible(14, 0);
				window.view.setVisible(70, 0);
				window.view.setText(14, " ");
			}
			currentTable.count = 4;
			RequestProcessor.processRequest(MainMvConf.context.handler, window, subOp, currentTable, window.context.session);
			if ((MainMvConf.options & 2) != 0 && subOp == 4)
			{
				window.context.primaryWindow.variables[ 0] = 0L;
			}
			return -1;
		case 7:
		{
			StringBuffer scopeBuffer = new StringBuffer();
			if (!currentNode.writable)
			{
				window.view.setVisible(87, 2);
			}
			String scopeString;
			if (currentNode.type == '\u0002' && (scopeString = MibRegistry.getInstance().getObjectSuffix(currentCondition.row, currentCondition.col)) != null)
			{
				String member = null;
				String[] entries = new String[500];
				int select = -1;
				int code = 0;
				int next = 0;
				int value = (int)currentCondition.data.getLong();
				String[] scopeList;
				int length = (scopeList = AddressUtils.splitFields(',', scopeString, 500)).length;
				for (int i = 0; i < length; i++)
				{
					String[] parts;
					if ((parts = AddressUtils.splitFields('=', scopeList[ i], 2)).length > 0)
					{
						member = parts[ 0];
					}
					if (parts.length >= 2)
					{
						code = (int)AddressUtils.parseNumberDefault(parts[ 1]);
					}
					// entries without an explicit number continue from the previous one
					int k;
					if (parts.length < 2)
					{
						k = next++;
					}
					else
					{
						k = code;
						next = code + 1;
					}
					String label = member + " (" + k + ")";
					if (k == value) select = i;
					entries[ i] = label;
				}
				window.view.fillCombo(70, entries, length, true);
				window.view.setVisible(14, 0);
				window.view.setVisible(70, 1);
				scopeBuffer.setLength(0);
				if (input[ 0] != 0)
				{
					if (select >= 0)
					{
						scopeBuffer.append(entries[ select]);
						window.view.setInt(70, select);
					}
					else
					{
						scopeBuffer.append("invalid value " + value);
						window.view.showMessage(scopeBuffer.toString());
					}
				}
			}
			else
			{
				window.view.setVisible(70, 0);
				window.view.setVisible(14, 1);
				if (input[ 0] != 0)
				{
					currentCondition.data.formatValue(scopeBuffer, currentNode.type, input[ 0], input[ 1]);
				}
				else
				{
					scopeBuffer.setLength(0);
				}
			}
			String result;
			if (scopeBuffer.length() != 0)
			{
				result = scopeBuffer.toString();
			}
			else
			{
				result = "";
			}
			output.setString(result, (short)4);
			break;
		}
		case 8:
			if ((currentMib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			if ((currentNode = currentMib.getObject(input[ 1])) == null) return 7;
			output.setLong(currentNode.type, (short)2);
			break;
		case 9:
		{
			if ((currentMib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			if ((currentNode = currentMib.getObject(input[ 1])) == null) return 7;
			for (int i = 0; i < currentNode.length; i++)
			{
				oidBuffer[ i] = (int)currentNode.values[ i];
				if (oidBuffer[ i] == -1) oidBuffer[ i] = 0;
			}
			char shownType;
			if ((shownType = currentNode.type) == '\u0005' || shownType == '\u0007')
			{
				shownType = '\u0004';
			}
			char type;
			output.setString(AddressUtils.joinInts(currentNode.length, oidBuffer) + "  :  " + SnmpUtil.typeNames[(type = currentNode.type) == '\u0002' ? 1
					: type != 'A' && type != 'B' && type != 'C'
					? type == '@' ? 4
					: type == 'D' ? 8
					: type == '\u0004' ? 2
					: type == '\u0006' ? 3
					: type == '\u0005' ? 9
					: type == '\u0007' ? 10
					: type == 'F' ? 11 : type == 'H' ? 12 : type == 'I' ? 13 : type == 'J' ? 14 : type == 'K' ? 15 : 0
					: type + 5 - 65] + " [" + (int)shownType + "]", (short)4);
			break;
		}
		case 10:
		{
			String name = currentNode.name;
			if (currentCondition.length > 0)
			{
				String prefix = name + ".";
				name = prefix + AddressUtils.joinInts(currentCondition.length, currentCondition.values);
			}
			output.setString(name, (short)4);
			break;
		}
		case 11:
		{
			mibIndex = input[ 0];
			varIndex = input[ 1];
			varCount = input[ 2];
			if ((currentMib = MibRegistry.getInstance().getMib(mibIndex)) == null) return 7;
			rangeStart = 1;
			rangeEnd = currentMib.objectCount;
			int last = varIndex + varCount;
			if (varIndex != 0) last--;
			if (last > currentMib.entryCount) return 7;
			if ((currentEntry = currentMib.getEntry(last + 1)) != null)
			{
				rangeEnd = currentEntry.start - 1;
				if (currentMib.headerFlag == 0) rangeEnd--;
			}
			if ((currentEntry = currentMib.getEntry(last)) == null) return 7;
			rangeStart = currentEntry.start;
			currentOffset = currentEntry.offset;
			String entryName = currentEntry.name;
			if (varIndex > 0 && varCount == 1)
			{
				output.setString("..", (short)4);
				return 0;
			}
			if (currentMib.headerFlag == 0)
			{
				if (varIndex != 0)
				{
					return 7;
				}
				rangeEnd = 0;
				currentOffset = varCount;
			}
			else if (entryName.charAt(0) == '.')
			{
				return 7;
			}
			output.setString("-" + entryName, (short)4);
			return 0;
		}
		case 12:
			output.setLong(rangeStart, (short)2);
			break;
		case 13:
			if (rangeEnd == 0)
			{
				rangeEnd = -1;
			}
			output.setLong(rangeEnd, (short)2);
			break;
		case 14:
			output.setLong(currentOffset, (short)2);
			break;
		case 17:
			if (window != null)
			{
				output.setLong((long)describeMibObject(mibIndex, (int)output.getLong(), window));
			}
			break;
		case 18:
			findMibRoot(output.getBuffer());
			break;
		case 19:
		{
			if ((currentMib = MibRegistry.getInstance().getMib(mibIndex)) == null) return 2;
			int index;
			if ((index = currentMib.indexOf(str, 0)) == 0) return 2;
			output.setLong(index, (short)2);
			break;
		}
		case 20:
		{
			if (operation != 1 && operation != 2)
			{
				String path;
				int pos;
				if ((pos = (path = output.getString()).indexOf(".mib")) == -1)
				{
					pos = path.indexOf(".MIB");
				}
				if (pos != -1)
				{
					path = path.substring(0, pos);
				}
				String dir = MainMvConf.mibDirectory + File.separator;
				String mibName = "@" + path.substring(dir.length());
				output.setString(String.valueOf(MibRegistry.getInstance().addMib(mibName, true)), (short)4);
				break;
			}
			MibFile mib;
			if ((mib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			output.setString(FileUtil.resolvePath(mib.path, "mib", null), (short)4);
			break;
		}
		case 21:
		{
			MibFile mib;
			if ((mib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			if (operation != 1 && operation != 2)
			{
				output.setString(String.valueOf(mib.indexOf(output.getString(), 0)), (short)4);
				break;
			}
			MibObject obj;
			if ((obj = mib.getObject(input[ 1])) == null) return 7;
			output.setString(obj.name, (short)4);
			break;
		}
		case 22:
		{
			MibFile mib;
			if ((mib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			MibObject obj;
			if ((obj = mib.getObject(input[ 1])) == null) return 7;
			output.setLong(obj.type, (short)2);
			break;
		}
		case 23:
		{
			MibFile mib;
			if ((mib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			MibObject obj;
			if ((obj = mib.getObject(input[ 1])) == null) return 7;
			if (obj.description != null)
			{
				if (obj.description.length() > 512)
				{
					output.setString(obj.description.substring(0, 512), (short)4);
					break;
				}
				output.setString(obj.description, (short)4);
				break;
			}
			output.setString("", (short)4);
			break;
		}
		case 24:
		{
			MibFile mib;
			if ((mib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			MibObject obj;
			if ((obj = mib.getObject(input[ 1])) == null) return 7;
			output.setLong(obj.wildcardCount, (short)2);
			break;
		}
		case 25:
		{
			MibFile mib;
			if ((mib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			MibObject obj;
			if ((obj = mib.getObject(input[ 1])) == null) return 7;
			output.setLong(obj.valueCount, (short)2);
			break;
		}
		case 26:
		{
			MibFile mib;
			if ((mib = MibRegistry.getInstance().getMib(input[ 0])) == null) return 7;
			MibObject obj;
			if ((obj = mib.getObject(input[ 1])) == null) return 7;
			String oidText = AddressUtils.joinLongs(mib.paramCount, mib.paramValues);
			int i;
			for (i = 0; i < obj.length && (oidBuffer[ i] = (int)obj.values[ i]) != -1; i++) {}
			if (i != 0)
			{
				String prefix = oidText + ".";
				oidText = prefix + AddressUtils.joinInts(i, oidBuffer);
			}
			output.setString(oidText, (short)4);
			break;
		}
		case 27:
			if (window != null)
			{
				describeMibObject(input[ 0], input[ 1], window);
			}
			break;
		default:
			return 2;
		}
		return 0;
	}

	private static int describeMibObject(int indexMib, int indexObj, CtrlWindow window)
	{
		BufferedReader[] readers = new BufferedReader[1];
		MibFile simMib;
		if ((simMib = MibRegistry.getInstance().getMib(indexMib)) == null) return 0;
		MibObject simObj;
		if ((simObj = simMib.getObject(indexObj)) == null) return 0;
		SimulationCommands.simText = simMib.path;
		FileUtil.resolvePath(SimulationCommands.simText, "mib");
		BufferedReader reader;
		if ((reader = FileUtil.openReader(SimulationCommands.simText, "mib", "r", false)) == null)
		{
			if ((reader = FileUtil.openReader(simMib.name, "mib", false, "@mibs")) == null) return indexObj;
			FileUtil.resolvePath(simMib.name, "mib", "@mibs");
		}
		readers[0] = reader;
		window.view.setCaption("Description of object " + simObj.name + " from " + SimulationCommands.simText + " MIB", null);
		BufferedReader opened;
		if ((opened = readers[0]) != null)
		{
			FileUtil.close(opened);
			readers[0] = null;
		}
		return indexObj;
	}

	private static void findMibRoot(StringBuffer name)
	{
		BufferedReader[] reader = new BufferedReader[1];
		String tx;
		if ((tx = name.toString()).length() > 0)
		{
			if (tx.charAt( 0) != '@') tx = "@" + tx;
		}
		else
		{
			tx = "@";
		}
		BufferedReader opened;
		if ((opened = FileUtil.openReader(tx, null, "r", false)) == null)
		{
			name.setLength(0);
			name.append("no_mib");
			return;
		}
		reader[0] = opened;
		String fileName = FileUtil.resolvePath(tx);
		name.setLength(0);
		String str;
		while ((str = FileUtil.readContinuedLine(reader, fileName)) != null)
		{
			int foundPos;
			// first non-comment line that declares an OBJECT IDENTIFIER gives the root name
			if (str != null && !str.equals("") && (foundPos = AddressUtils.skipBlanks(str, 0)) != -1
					&& (str.charAt(foundPos) != '-' || str.charAt(foundPos + 1) != '-') && str.indexOf("OBJECT IDENTIFIER", foundPos) != -1)
			{
				name.append(str.substring(foundPos, AddressUtils.indexOfAnyCharFrom(str, " \t", foundPos)));
				BufferedReader toClose;
				if ((toClose = reader[0]) != null)
				{
					FileUtil.close(toClose);
					reader[0] = null;
				}
				return;
			}
		}
		name.append("no_root");
		BufferedReader toClose;
		if ((toClose = reader[0]) != null)
		{
			FileUtil.close(toClose);
			reader[0] = null;
		}
	}

	private static int processDeviceVariable(int operation, long[] args, int[] input, TypedValue output, CtrlWindow callingContext)
	{
		int var = (int)args[ 0];
		int index = input[ 0];
		StringBuffer str = output.getBuffer();
		Device2 target = null;
		if (callingContext != null)
		{
			target = callingContext.context;
		}
		if (target == null)
		{
			target = DeviceList.getCurrent();
		}
		Session2 session = target.session;
		if (operation == 1)
		{
			switch (var)
			{
			case 2:
				str.setLength(0);
				if (session.sessionName != null)
				{
					str.append(session.sessionName);
					output.setLength2(str.length());
				}
				break;
			case 3:
				str.setLength(0);
				if (session.label != null)
				{
					str.append(session.label);
					output.setLength2(str.length());
				}
				break;
			case 4:
				str.setLength(0);
				if (session.getCommand != null)
				{
					str.append(session.getCommand);
					output.setLength2(str.length());
				}
				break;
			case 5:
				str.setLength(0);
				if (session.setCommand != null)
				{
					str.append(session.setCommand);
					output.setLength2(str.length());
				}
				break;
			case 6:
				str.setLength(0);
				if (session.rawConfig != null)
				{
					str.append(session.rawConfig);
					output.setLength2(str.length());
				}
				break;
			case 7:
				if (index < session.interfaceCount && index >= 0)
				{
					int n = Session2.addrLengths[session.interfaces[ index].name.length];
					str.setLength(n);
					for (int i = 0; i < n; i++)
					{
						str.setCharAt(i, session.interfaces[ index].name.chars[ i]);
					}
					output.setLength2(n);
					break;
				}
				return 7;
			case 8:
				if (index < session.interfaceCount && index >= 0)
				{
					output.setLong((long)session.interfaces[ index].name.length);
					break;
				}
				return 7;
			case 9:
				if (index < session.interfaceCount && index >= 0)
				{
					output.setLong((long)session.interfaces[ index].kind);
					break;
				}
				return 7;
			case 10:
				if (index < session.interfaceCount && index >= 0)
				{
					output.setLong((long)session.interfaces[ index].flags);
					break;
				}
				return 7;
			case 11:
				if (index < session.interfaceCount && index >= 0)
				{
					output.setLong((long)session.interfaces[ index].height);
					break;
				}
				return 7;
			case 12:
				if (index < session.interfaceCount && index >= 0)
				{
					output.setLong((long)session.interfaces[ index].width);
					break;
				}
				return 7;
			case 13:
				if (index < session.interfaceCount && index >= 0)
				{
					output.setLong((long)session.interfaces[ index].count);
					break;
				}
				return 7;
			case 14:
				if (session.activeIndex == -1)
				{
					output.setLong(1L);
					break;
				}
				output.setLong(0L);
				break;
			case 15:
				if (index < session.interfaceCount && index >= 0)
				{
					output.setLong((long)session.interfaces[ index].offset);
					break;
				}
				return 7;
			case 16:
				if (target.cloneSource == null)
				{
					output.setLong(-1L);
					break;
				}
				output.setLong((long)MainMvConf.context.devices.indexOfDevice(target.cloneSource));
				break;
			case 17:
				if (target.primaryWindow != null)
				{
					applyIndexes(target, input, target.model.indexCount);
					RequestProcessor.processRequest(MainMvConf.context.handler, target.primaryWindow, 2, target.counterSet, target.session);
				}
				break;
			case 19:
				output.setLong((long)target.maxTifs);
				break;
			case 21:
				applyIndexes(target, input, target.model.indexCount);
				break;
			case 24:
				output.setLong((long)target.statsMode);
				break;
			default:
				return 2;
			}
		}
		else
		{
			switch (var)
			{
			case 1:
			{
				int cmd = (int)output.getLong();
				int busy = 0;
				if (target != null && target.busy != 0)
				{
					busy = 1;
				}
				switch (cmd)
				{
				case 1:
					if (session.sessionName != null && !session.sessionName.equals(""))
					{
						session.save(session.sessionName, true);
						target.pollState = 0;
						break;
					}
					MainMvConf.context.owner.view.showMessage("invalid null name");
					return 7;
				case 2:
				case 3:
				case 6:
				{
					int activeIndex = session.activeIndex;
					if (cmd == 3 || activeIndex == -1)
					{
						if (cmd == 3)
						{
							MainMvConf.label = session.sessionName;
							MainMvConf.tickIndex = target.model.config.typeId;
						}
						else
						{
							AlarmManager.clearAlarms();
						}
					}
					if (activeIndex >= 0 && busy == 0)
					{
						MapFrame.removeDevice(target);
					}
					File file;
					if (cmd != 3 && (file = new File(FileUtil.resolvePath(target.baseName, "dev", "@data"))).exists())
					{
						file.delete();
					}
					int position;
					if ((position = MainMvConf.context.devices.deviceNumber(target)) > 0)
					{
						MainMvConf.context.devices.removeDevice(position - 1);
						MainMvConf.context.devices.selectDevice(position - 2);
						target.release();
						break;
					}
					MainMvConf.context.owner.context = MainMvConf.settings;
					break;
				}
				case 4:
					if (MainMvConf.tickIndex != 0)
					{
						MainMvConf.context.owner.context = null;
						Device2 device = MainMvConf.context.listener;
						MainMvConf.context.listener = MainMvConf.context.devices.addDevice(MainMvConf.tickIndex, MainMvConf.label, device.name, null);
						if (MainMvConf.context.listener == null)
						{
							MainMvConf.context.listener = device;
							break;
						}
						Device2 selected = MainMvConf.context.listener;
						selected.session.activeIndex = -1;
						if (MainMvConf.runMode == PlatformMode.NONE)
						{
							MainMvConf.context.owner.openChild("DLG_DESCRIBE", "@local\\describe", selected);
						}
					}
					break;
				case 5:
					MainMvConf.tickIndex = target.model.config.typeId;
					MainMvConf.label = MainMvConf.context.listener.session.sessionName;
					break;
				case 7:
				{
					int activeIndex = session.activeIndex;
					session.activeIndex = 0;
					session.save("", false);
					session.activeIndex = activeIndex;
					break;
				}
				case 8:
					AlarmManager.acknowledgeAlarm(target.model.config.typeId, session);
					break;
				case 9:
					AlarmManager.clearAlarms();
					break;
				default:
					break;
				}
				return 0;
			}
			case 2:
			{
				int checkPos;
				if ((checkPos = str.toString().indexOf(' ')) != -1)
				{
					if (AddressUtils.skipBlanks(str.toString(), checkPos) != -1)
					{
						MainMvConf.context.owner.view.showMessage("invalid name with blank characters");
						return 7;
					}
					str.setLength(checkPos);
				}
				if (str.length() == 0)
				{
					MainMvConf.context.owner.view.showMessage("invalid null name");
					return 7;
				}
				if (MainMvConf.context.devices.findActiveDevice(-1, str.toString(), MainMvConf.getDefaultMap()) != null)
				{
					MainMvConf.context.owner.view.showMessage("name already exist");
					return 7;
				}
				char[] b = new char[16];
				boolean isip = false;
				if (str.length() != 0 && AddressUtils.parseAddressBytes(b, str.toString()) != 0)
				{
					isip = true;
				}
				if (!isip && str.length() > 16)
				{
					MainMvConf.context.owner.view.showMessage("name max lenghth is 16 symbols");
					return 7;
				}
				int selIndex;
				if (session.sessionName != null && target.name != null && !MainMvConf.licensed
						&& ((selIndex = target.model.config.typeId) != MainMvConf.tickIndex || !session.sessionName.equals(MainMvConf.label)))
				{
					MainMvConf.mainWindow.renameIcon(selIndex, session.sessionName, selIndex, str.toString(), target);
				}
				session.sessionName = str.toString();
				break;
			}
			case 3:
				session.label = str.toString();
				break;
			case 4:
				session.getCommand = str.toString();
				break;
			case 5:
				session.setCommand = str.toString();
				break;
			case 6:
				session.rawConfig = str.toString();
				break;
			case 7:
				if (index >= session.interfaceCount)
				{
					if (index >= 5) return 7;
					session.interfaceCount++;
				}
				for (int cc = 0; cc < 16; cc++)
				{
					if (cc < str.length())
					{
						session.interfaces[ index].name.chars[ cc] = str.charAt(cc);
					}
				}
				break;
			case 8:
				if (index >= session.interfaceCount)
				{
					if (index >= 5) return 7;
					session.interfaceCount++;
				}
				session.interfaces[ index].name.length = (int)output.getLong();
				break;
			case 9:
				if (index >= session.interfaceCount)
				{
					if (index >= 5) return 7;
					session.interfaceCount++;
				}
				session.interfaces[ index].kind = (short)(int)output.getLong();
				break;
			case 10:
				if (index >= session.interfaceCount)
				{
					if (index >= 5) return 7;
					session.interfaceCount++;
				}
				session.interfaces[ index].flags = (short)(int)output.getLong();
				break;
			case 11:
				if (index >= session.interfaceCount)
				{
					if (index >= 5) return 7;
					session.interfaceCount++;
				}
				session.interfaces[ index].height = (short)(int)output.getLong();
				break;
			case 12:
				if (index >= session.interfaceCount)
				{
					if (index >= 5) return 7;
					session.interfaceCount++;
				}
				session.interfaces[ index].width = (short)(int)output.getLong();
				break;
			case 13:
				if (index >= session.interfaceCount)
				{
					if (index >= 5) return 7;
					session.interfaceCount++;
				}
				session.interfaces[ index].count = (short)(int)output.getLong();
				break;
			case 15:
				if (index >= session.interfaceCount)
				{
					if (index >= 5) return 7;
					session.interfaceCount++;
				}
				session.interfaces[ index].offset = (int)output.getLong();
				break;
			case 16:
				target.cloneSource = MainMvConf.context.devices.getDevice((int)output.getLong());
				break;
			case 17:
				if (target.primaryWindow != null)
				{
					applyIndexes(target, input, target.model.indexCount);
					RequestProcessor.processRequest(MainMvConf.context.handler, target.primaryWindow, 2, target.counterSet, target.session);
				}
				break;
			case 18:
				target.pollState = (int)output.getLong();
				break;
			case 19:
			{
				target.maxTifs = (int)output.getLong();
				if (target.interfaces != null && target.interfaces.size() > target.maxTifs)
				{
					for (int i = target.interfaces.size() - 1; i >= target.maxTifs; i--)
					{
						InterfaceStats stats = (InterfaceStats)target.interfaces.elementAt(i);
						target.interfaces.remove(i);
						if (stats != null)
						{
							stats.dispose();
						}
					}
				}
				Variable ctrVar;
				if (target.model.baseZ != -1 && target.counterSet != null && target.counterSet.size() == 1 && (ctrVar = target.counterSet.getVariable(0)) != null)
				{
					target.counterSet.addVariable(target.model.baseX, target.model.baseZ, target.model.indexCount, ctrVar.values, true);
				}
				target.session.putSetting("SYSDEVMAXTIFS", "" + target.maxTifs, true);
				break;
			}
			case 20:
			{
				if (target.interfaces != null)
				{
					target.interfaces = null;
				}
				Variable ctrVar;
				if (target.counterSet != null && (ctrVar = target.counterSet.getVariable(0)) != null)
				{
					Variable condVar = target.counterSet.getVariable(1);
					for (int i = 0; i < target.model.indexCount; i++)
					{
						ctrVar.values[ i] = 0;
						if (condVar != null)
						{
							condVar.values[ i] = 0;
						}
					}
					if (target.model.baseZ != -1 && condVar == null)
					{
						target.counterSet.addVariable(target.model.baseX, target.model.baseZ, target.model.indexCount, ctrVar.values, true);
					}
				}
				target.statsMode = 0;
				break;
			}
			case 21:
				applyIndexes(target, input, target.model.indexCount);
				break;
			case 22:
			case 23:
			{
				InterfaceStats stats;
				if ((stats = target.findEntryByIndex(input, null)) != null)
				{
					if (var == 22)
					{
						stats.setState((int)output.getLong());
						break;
					}
					stats.setName(str.toString());
				}
				break;
			}
			case 24:
				target.statsMode = (byte)(int)output.getLong();
				break;
			default:
				return 2;
			}
		}
		return 0;
	}

	private static boolean applyIndexes(Device2 target, int[] oid, int cnt)
	{
		Variable ctrVar = target.counterSet.getVariable(0);
		Variable condVar = target.counterSet.getVariable(1);
		if (ctrVar == null) return false;
		boolean noneSet = true;
		for (int i = 0; i < cnt; i++)
		{
			if (oid[i] != -2)
			{
				noneSet = false;
				break;
			}
		}
		if (noneSet) return false;
		for (int i = 0; i < target.model.indexCount; i++)
		{
			if (i < cnt)
			{
				ctrVar.values[i] = oid[i];
				if (condVar != null) condVar.values[i] = oid[i];
				// the last index is stored one lower
				if (i == target.model.indexCount - 1)
				{
					ctrVar.values[i]--;
					if (condVar != null) condVar.values[i]--;
				}
			}
		}
		if (target.model.baseZ != -1 && target.counterSet.size() == 1)
		{
			target.counterSet.addVariable(target.model.baseX, target.model.baseZ, target.model.indexCount, ctrVar.values, true);
		}
		target.resetFlag = -1;
		return true;
	}

	public static int processOidRequest(Variable entry, int requestType, long[] table, String key)
	{
		int length = table.length;
		long[] buffer = new long[128];
		int res = 0;
		// requests are resolved on behalf of the NMS descriptor and the main window
		DeviceDesc remote = MainMvConf.context.settings;
		CtrlWindow mywindow = MainMvConf.context.owner;
		MainMvConf.context.settings = MainMvConf.context.config.findDevice(-1, "NMS");
		MainMvConf.context.owner = MainMvConf.context.owner;
		boolean reflection = true;
		while (MibRegistry.getInstance().findObject(length, table, entry, false) == 0)
		{
			// a GETNEXT on an unknown instance is retried once with a trailing zero
			if (requestType == 2 && reflection && table[length - 1] != 0L)
			{
				for (int i = 0; i < length; i++)
				{
					buffer[i] = table[i];
				}
				table = buffer;
				buffer[length] = 0L;
				length++;
				reflection = false;
				continue;
			}
			entry.row = -1;
			entry.col = -1;
			entry.length = 0;
			entry.status = 2;
			MainMvConf.context.settings = remote;
			MainMvConf.context.owner = mywindow;
			return 2;
		}
		while (true)
		{
			entry.status = 0;
			MibFile mib;
			if ((mib = MibRegistry.getInstance().getMib(entry.row)) == null)
			{
				break;
			}
			int simResult;
			if (mib.name.equalsIgnoreCase("nms"))
			{
				int mode = requestType;
				String pathstr = "none";
				int status;
				lookup:
				{
					MibObject mibji;
					if ((mibji = mib.getObject(entry.col)) == null)
					{
						status = 2;
					}
					else if (mibji.name.startsWith("mvwNmsDevEnt"))
					{
						int entIndex = entry.values[0] - 1;
						int entSubIndex = entry.values[1] - 1;
						if (mode != 2 && (entIndex < 0 || entSubIndex < 0))
						{
							status = 2;
						}
						else
						{
							if (entIndex < 0)
							{
								entIndex = 0;
							}
							if (entIndex >= MainMvConf.mapList.size())
							{
								status = 2;
							}
							else
							{
								MapPage map = (MapPage)MainMvConf.mapList.elementAt(entIndex);
								if (mode == 2)
								{
									entSubIndex++;
									if (entSubIndex >= map.shapes.size())
									{
										do
										{
											entIndex++;
											if (entIndex >= MainMvConf.mapList.size())
											{
												status = 2;
												break lookup;
											}
										}
										while ((map = (MapPage)MainMvConf.mapList.elementAt(entIndex)).shapes.size() == 0);
										entSubIndex = 0;
									}
									entry.values[0] = entIndex + 1;
									entry.values[1] = entSubIndex + 1;
									mode = 1;
								}
								if (entSubIndex >= map.shapes.size() || entSubIndex < 0)
								{
									status = 2;
								}
								else
								{
									AlarmRow rec;
									if ((rec = (AlarmRow)map.shapes.elementAt(entSubIndex)) == null || rec.device == null)
									{
										status = 2;
									}
									else
									{
										Device2 dev;
										if ((dev = rec.device).session == null || dev.session.sessionName == null || dev.model == null)
										{
											status = 2;
										}
										else
										{
											switch ((int)mibji.values[mibji.length - 3])
											{
											case 1:
												if (mode == 4)
												{
													status = 4;
													break;
												}
												entry.setLong(entry.values[0]);
												status = 0;
												break;
											case 2:
												if (mode == 4)
												{
													status = 4;
													break;
												}
												entry.setLong(entry.values[1]);
												status = 0;
												break;
											case 3:
												if (mode == 4)
												{
													status = 4;
													break;
												}
												entry.data.setString(map.name, (short)4);
												status = 0;
												break;
											case 4:
												if (mode == 4)
												{
													dev.session.sessionName = entry.data.getString();
													dev.session.save(dev.session.sessionName, false);
													MapFrame.refreshDevice(dev, true);
													status = 0;
													break;
												}
												entry.data.setString(dev.session.sessionName, (short)4);
												status = 0;
												break;
											case 5:
												if (mode == 4)
												{
													status = 4;
													break;
												}
												entry.setLong(dev.model.config.typeId);
												status = 0;
												break;
											case 6:
												if (mode == 4)
												{
													status = 4;
													break;
												}
												entry.data.setString(dev.model.name, (short)4);
												status = 0;
												break;
											case 7:
												if (mode == 4)
												{
													if (entry.data.getType() != 4 && entry.data.getLength() != 4 && entry.data.getLength() != 16)
													{
														status = 3;
														break;
													}
													int len;
													// 16 bytes is an IPv6 address, otherwise IPv4
													if (entry.data.getLength() == 16)
													{
														dev.session.interfaces[0].name.length = 0;
														len = 16;
													}
													else
													{
														dev.session.interfaces[0].name.length = 1;
														len = 4;
													}
													char[] temp = new char[16];
													if (entry.data.getType() == 4)
													{
														AddressUtils.parseAddressBytes(temp, entry.data.getBuffer().toString());
													}
													else
													{
														for (int i = 0; i < len; i++)
														{
															temp[i] = entry.data.charAt(i);
														}
													}
													for (int i = 0; i < len; i++)
													{
														dev.session.interfaces[0].name.chars[i] = temp[i];
													}
													dev.session.save(dev.session.sessionName, false);
													status = 0;
													break;
												}
												entry.data.setChars(dev.session.interfaces[0].name.chars, Session2.addrLengths[dev.session.interfaces[0].name.length]);
												entry.data.setType((short)64);
												status = 0;
												break;
											case 8:
											{
												byte state;
												if (dev.session.findInterface(0, 0, true) > 0)
												{
													state = 1;
												}
												else
												{
													state = 0;
												}
												if (dev.model.name.equalsIgnoreCase("TCPIP"))
												{
													state = dev.mode;
												}
												if (dev.format == 0)
												{
													state = 2;
												}
												if (mode == 4)
												{
													status = 4;
													break;
												}
												entry.setLong(state);
												status = 0;
												break;
											}
											case 9:
												if (mode == 4)
												{
													status = 4;
													break;
												}
												entry.setLong(dev.pollInterval);
												status = 0;
												break;
											case 10:
												if (mode == 4)
												{
													dev.session.getCommand = entry.data.getString();
													dev.session.save(dev.session.sessionName, false);
													status = 0;
													break;
												}
												entry.data.setString(dev.session.getCommand, (short)4);
												status = 0;
												break;
											default:
												status = 2;
												break;
											}
										}
									}
								}
							}
						}
					}
					else if (mibji.name.startsWith("mvwNmsAlrEnt"))
					{
						if (mode == 4)
						{
							status = 4;
						}
						else
						{
							int size = MainMvConf.spareVector.size();
							int alarmIdx = entry.values[0] - 1;
							if (mode != 2 && alarmIdx < 0)
							{
								status = 2;
							}
							else if (alarmIdx >= size)
							{
								status = 2;
							}
							else
							{
								if (mode == 2)
								{
									if (++alarmIdx >= size)
									{
										status = 2;
										break lookup;
									}
									entry.values[0] = alarmIdx + 1;
								}
								AlarmInstance logEntry = (AlarmInstance)MainMvConf.spareVector.elementAt(size - alarmIdx - 1);
								String message = logEntry.content;
								switch ((int)mibji.values[mibji.length - 2])
								{
								case 1:
									entry.setLong(entry.values[0]);
									status = 0;
									break;
								case 2:
									entry.data.setString(message, (short)4);
									status = 0;
									break;
								case 3:
									entry.setLong(logEntry.ordinal);
									status = 0;
									break;
								case 4:
									if (logEntry.rule != null && logEntry.rule.owner != null && logEntry.rule.owner.fileName != null)
									{
										pathstr = logEntry.rule.owner.fileName;
									}
									entry.data.setString(pathstr, (short)4);
									status = 0;
									break;
								case 5:
									if (logEntry.rule != null)
									{
										entry.setLong(logEntry.rule.index);
										status = 0;
										break;
									}
									entry.setLong(0L);
									status = 0;
									break;
								case 6:
									if (logEntry.trapTarget != null && logEntry.trapTarget.name != null)
									{
										pathstr = logEntry.trapTarget.name;
									}
									entry.data.setString(pathstr, (short)4);
									status = 0;
									break;
								case 7:
								{
									String deviceName;
									if (logEntry.trapTarget != null && logEntry.trapTarget.baseName != null)
									{
										deviceName = logEntry.trapTarget.baseName;
									}
									else
									{
										deviceName = "NMS";
									}
									entry.data.setString(deviceName, (short)4);
									status = 0;
									break;
								}
								case 8:
								{
									String description;
									if (logEntry.trapTarget != null)
									{
										description = logEntry.trapTarget.getIp();
									}
									else
									{
										description = "N/A";
									}
									entry.data.setString(description, (short)4);
									status = 0;
									break;
								}
								case 9:
									if (logEntry.rule != null)
									{
										entry.setLong(logEntry.rule.fixedValue);
										status = 0;
										break;
									}
									entry.setLong(0L);
									status = 0;
									break;
								default:
									status = 2;
									break;
								}
							}
						}
					}
					else if (mibji.name.startsWith("mvwNmsMccConfigUser"))
					{
						if (mode == 2)
						{
							status = 2;
						}
						else if (mode == 1)
						{
							entry.data.setString("Not Supported", (short)4);
							status = 0;
						}
						else if (mode == 4)
						{
							String url;
							if ((url = entry.data.getString()).indexOf(':') == -1)
							{
								status = 3;
							}
							else
							{
								// the configuration is carried out by the GUI event queue
								ActionContext ctx = new ActionContext(ActionType.MCCCONFIG);
								ctx.url = url;
								GuiTask evt = new GuiTask("WM_MVPOST", 1234567, null, 0L, ctx);
								MainMvConf.ui.post(evt);
								status = 0;
							}
						}
						else
						{
							status = 0;
						}
					}
					else if (mibji.name.startsWith("mvwNmsMccCommand"))
					{
						String mes = "You cannot do GET on this variable";
						if (mode == 2)
						{
							status = 2;
						}
						else if (mode == 1)
						{
							entry.data.setString(mes, (short)4);
							status = 0;
						}
						else if (mode == 4)
						{
							status = 3;
						}
						else
						{
							status = 0;
						}
					}
					else if (mibji.name.startsWith("mvwNmsLastError"))
					{
						if (mode == 2 || mode == 4)
						{
							status = 2;
						}
						else
						{
							if (mode == 1)
							{
								entry.data.setString(TrapSender.lastError, (short)4);
							}
							status = 0;
						}
					}
					else
					{
						status = 0;
					}
				}
				res = status;
				if (requestType != 2 || res == 0)
				{
					if (res != 0)
					{
						entry.row = -1;
						entry.col = -1;
						entry.length = 0;
					}
					entry.status = res;
					MainMvConf.context.settings = remote;
					MainMvConf.context.owner = mywindow;
					return res;
				}
				simResult = -1;
			}
			else
			{
				mib.loadScopes(false);
				if (mib.version == 0)
				{
					simResult = SimulationCommands.executeSim(requestType, entry);
				}
				else
				{
					simResult = mib.simulate(requestType, entry, null, key);
				}
			}
			if (simResult != -1)
			{
				if (simResult == 0)
				{
					if (requestType == 2)
					{
						res = 2;
					}
					else
					{
						res = 2;
					}
				}
				else if (requestType == 2 && entry.length == 0 && table[length - 1] == 0L)
				{
					entry.col++;
					if (mib.getObject(entry.col) == null)
					{
						res = 2;
					}
				}
				break;
			}
			if (requestType != 2)
			{
				break;
			}
			// continue the walk with the next object of the same MIB
			entry.col++;
			MibObject next;
			if ((next = mib.getObject(entry.col)) == null)
			{
				res = 2;
				break;
			}
			entry.length = next.wildcardCount;
			for (int i = 0; i < entry.length; i++)
			{
				entry.values[i] = 0;
			}
		}
		if (res != 0)
		{
			entry.row = -1;
			entry.col = -1;
			entry.length = 0;
		}
		entry.status = res;
		MainMvConf.context.settings = remote;
		MainMvConf.context.owner = mywindow;
		return res;
	}
}
