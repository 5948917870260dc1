/*
 * Runs a background loop, started by the constructor, that roughly once a second sends SNMP poll
 * requests and walks the device list round robin. It issues refresh requests for devices whose
 * interval has come due. Once a cycle has processed maxPerCycle requests, no further devices are
 * started, and lastIndex lets the next cycle resume after the last device reached. The loop also
 * pings MySQL connections periodically and records each cycle's duration in lastLoopMillis.
 */
package com.telvavex.mv.gui;

import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.Device2;
import com.telvavex.mv.kernel.RequestProcessor;
import com.telvavex.mv.kernel.snmp.SnmpManager;
import com.telvavex.mv.logging.ServiceRouter;

import org.apache.log4j.Logger;

public class PollThread extends Thread {

    private final static Logger log = Logger.getLogger(PollThread.class.getName());
	private static long counter = 0;

	public static long lastLoopMillis = -1;

	private static int maxPerCycle = 30;
	private static int lastIndex = -1;
	public static int processed = 0;

	public PollThread() {
		start();
	}

	@Override
	public void run() {
		while (! MainMvConf.shuttingDown) {
			final int POLL_DELAY = 1000;
			if (POLL_DELAY > 0) {
				try {
					// An interrupt only cuts the sleep short; the loop ends only when
					// MainMvConf.shuttingDown is set.
					Thread.sleep(POLL_DELAY);
				} catch (final InterruptedException ee) {
				}
			}
			final long nBeginTimestamp = System.currentTimeMillis();
			try {
				counter++;
				// every 7 hours
				if (MainMvConf.sqlMode == SqlType.SQL_MYSQL)
					if (counter % (3600 * 1000 / POLL_DELAY * (8 - 1)) == 0) {
						ServiceRouter.postMessage("Sending periodic/every 7 hours/ MySQL DB 'reconnect' to avoid disconnecting after 8 hours", 2);
						SqlManager.pingConnections();
					}
				// Polling is skipped while pollSuspend is non-zero or while either simulation flag
				// bit, 0x20 or 0x2, is set.
				if (MainMvConf.pollSuspend == 0 && (MainMvConf.simFlags & 0x20) == 0 && (MainMvConf.simFlags & 2) == 0) {
			      SnmpManager.pollRequests();
		         int nIndex = lastIndex;

	            processed = 0;
	            int nVisited = 0;
	            while (true) {
	               // The cap is checked only between devices, so one device with many due groups
	               // can push processed past maxPerCycle.
	               if (processed >= maxPerCycle) {
	                  // resume after this device on the next cycle
	                  lastIndex = nIndex;
	                  break;
	               }
	               // each device is visited at most once per pass
	               if (nVisited++ >= MainMvConf.context.devices.count()) break;
	               nIndex++;
	               if (nIndex >= MainMvConf.context.devices.count()) {
	                  // move to start of list
	                  nIndex = 0;
	                  // lastIndex changes only when the cap is hit. For example, with lastIndex 5
	                  // and ten devices, a full pass visits 6 to 9, wraps to 0 and stops after 5.
	                  if (lastIndex == -1) break;
	               }
	               Device2 device;
	               short sDeltaSec;

	               if ((device = MainMvConf.context.devices.deviceAt(nIndex)) != null) {
	                  if (device != MainMvConf.primarySettings) {
	                        if (device.phase == 0) {
	                           if (device.counterSet != null) {
	                              if (device.session != null && device.session.interfaceCount != 0) {
	                                 // The first interface's flags act as the device's refresh
	                                 // interval in cycles; a value of zero means the device is not
	                                 // polled.
	                                 if ((sDeltaSec = device.session.interfaces[0].flags) != 0) {
	                                    if (!device.session.paused) {
	                                       if (device.session.activeIndex >= 0) {
	                                          if (device.networkType == 0) {
	                                             device.startOffset++;
	                                             // startOffset grows by one per visit, so with an
	                                             // interval of 5 the device fires at startOffset 1,
	                                             // 6, 11 and so on.
	                                             if (device.startOffset >= 0 && (device.startOffset - 1) % sDeltaSec == 0) {
	                                                // In licensed web mode only devices with an open
	                                                // window are polled.
	                                                if (!MainMvConf.webMode || !MainMvConf.licensed || device.window != null) {
	                                                   // expand device group
	                                                   int nCounterIndex = 0;
	                                                   for (;;) {
	                                                      // groupAt yields 1-based group indices, and 0 ends
	                                                      // the list. Each group uses its own interval, and
	                                                      // activeIndex is set to its counter index before any
	                                                      // request.
	                                                      final int nGroupIndex = device.session.groupAt(0, nCounterIndex, false);
	                                                      if (nGroupIndex == 0) break;
	                                                      device.session.activeIndex = nCounterIndex++;
	                                                      if ((sDeltaSec = device.session.interfaces[nGroupIndex - 1].flags) <= 0) continue;
	                                                      if ((device.startOffset - 1) % sDeltaSec != 0) // not yet time to refresh
	                                                      continue;
	                                                      RequestProcessor.processRequest(MainMvConf.context.handler, device.primaryWindow, 2,
	                                                         device.counterSet, device.session);
	                                                      processed++;
	                                                   }
	                                                }
	                                             }
	                                          }
	                                       }
	                                    }
	                                 }
	                              }
	                           }
	                        }
	                  }
	               }
	            }
	         }

			} catch (final Exception ex) {
            // Exceptions are logged and the loop carries on; lastLoopMillis is still updated.
            log.warn("exception in poll thread", ex);
			}
			PollThread.lastLoopMillis = System.currentTimeMillis() - nBeginTimestamp;
		}
	}
}
