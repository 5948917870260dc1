/*
 * Keeps per-interface monitoring data for a Device2: the interface's index address and name, bit
 * and discard rates with min, max and running average taken from successive counter readings, and
 * up/down transitions that give down time and availability. The constructor hooks the record into
 * the owner's map tree as a node and then calls resetCounters, so rate and discard statistics
 * start at the -1 "no sample" sentinel. setState passes state changes on to the detail panel and
 * tree only when the platform run mode is NONE, and dispose removes the tree node once.
 */
package com.telvavex.mv.kernel;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

import com.telvavex.mv.gui.AlarmRow;
import com.telvavex.mv.gui.MapFrame;

public class InterfaceStats  {
    private static final Logger log = Logger.getLogger(InterfaceStats.class);

    /**
     * Count of records constructed so far; it is only incremented and is used just for the trace
     * message.
     */
    private static int g_MibIfCount;
    
    /**
     * Copy of the first owner.model.indexCount elements of the constructor's address, or null when
     * none was given.
     */
    public final int[] address;
    public       String name;
    public final Device2    owner;

    public long lastUpdate;            // last update of Mib2If data, millis
    public long lastActive;           // last update of ifOperStatus with valid state, millis
    private long totalDownSeconds;    // accumulated down time, sec
    public long stateStart;    // millis
    /**
     * stateStart in whole seconds at the last counter reset; getAvailability measures elapsed time
     * from here.
     */
    public long startSeconds;

    /**
     * After setState, 1 means up, 0 down and -1 unknown; the initial -2 differs from all three, so
     * the first setState always counts as a change.
     */
    public int state = - 2; // - 2 - init
    public int index;
    public DefaultMutableTreeNode node;
    /**
     * Set by the first dispose so later calls, including the one from finalize, do nothing.
     */
    private boolean needDedispose = false;

    /**
     * Counter values of the previous sample; updateRates compares against them and then overwrites
     * them.
     */
    long lastInOctets;
    long lastOutOctets;
    private long lastInDiscards;
    private long lastOutDiscards;
    /**
     * Time of the previous stored sample; 0 means none yet, so updateRates only records a
     * baseline.
     */
    public long lastSampleTime;
    
    /**
     * Bits per second; -1 until the first computed sample.
     */
    public double rateMin;
    public double rateMax;
    public double rateAvg;                  // average

    /**
     * Discards per second; -1 until the first computed sample.
     */
    public double discardsMin;
    public double discardsMax;
    public double discardsAvg;              // average

    public double rateCurrent;
    public double discardsCurrent;

    /**
     * Last speed passed to updateRates, used as the upper bound for a plausible rate.
     */
    public long ifSpeed;
    public String label;
    public byte kind;
    /** State changes counted since the counters were reset, and the down time in milliseconds */
    public int changeCount;
    public long downTime;

    /**
     * Precondition: a non-null address holds at least owner.model.indexCount elements, since
     * exactly that many are copied.
     */
    InterfaceStats(Device2 owner, int[] address, String name, int ifIndex) {
        ++g_MibIfCount;
        
        if (log.isTraceEnabled())
            log.trace(" Creating Mib2If, total = " + g_MibIfCount );

        this.owner = owner;

        if (address != null) {
            this.address = new int[this.owner.model.indexCount];
            for (int i = 0; i < this.owner.model.indexCount; ++i)
                this.address[i] = address[i];
        } else {
            this.address = null;
        }
        if (name != null)
            this.name = name;
        else
            this.name = "unknown";

        if (this.owner.view != null) {
            final AlarmRow container = this.owner.view;
            name = this.name;
            if (name == null)
                name = "unknown";
            if (container.treeNode != null) {
                // Insert position: ifIndex 0 puts the node first, a positive ifIndex uses that
                // child position, and a negative one appends after the existing children; a
                // positive ifIndex above the current child count makes
                // DefaultMutableTreeNode.insert throw.
                int parentIndex = container.treeNode.getChildCount();
                if (ifIndex == 0)
                    parentIndex = 0;
                else if (ifIndex > 0)
                    parentIndex = ifIndex;
                node = new DefaultMutableTreeNode(name);
                // The user object becomes this record, replacing the name it was built with, so
                // tree renderers and listeners reach the InterfaceStats itself.
                this.node.setUserObject(this);
                ((MapFrame) MainMvConf.context.owner.frame).mapPanel.treeModel.insertNodeInto(node, container.treeNode, parentIndex);
            }
        }
        // Runs last so that stateStart and startSeconds carry the creation time.
        resetCounters();
    }

    /**
     * Restarts every statistic from now: zero counters and down time, a fresh state start, and -1
     * for rates and discards, which is the sentinel that makes updateRates treat its next computed
     * sample as the first. getAvailability also calls this when the clock runs backwards.
     */
    final void resetCounters() {   
        // metric for port statistic
        lastUpdate = 0;
        lastActive = 0;
        stateStart = System.currentTimeMillis();
        totalDownSeconds = 0;
        downTime = 0;
        changeCount = 0;
        startSeconds = stateStart/1000L;
        lastSampleTime   = 0;

        lastInOctets = 0;
        lastOutOctets   = 0;
        rateMin             =- 1;
        rateMax =- 1;
        rateAvg =- 1;   
        lastInDiscards = 0;        
        lastOutDiscards = 0;
        discardsMin = - 1;
        discardsMax = - 1;
        discardsAvg  = - 1;        
        rateCurrent = - 1;
        discardsCurrent = - 1;
    }
    
    
    /**
     * Computes rates only if a previous sample exists and none of the four counters went down; a
     * counter that wrapped or reset skips the computation but still becomes the new baseline at
     * the end. The rate is the larger of the in and out octet deltas in bits per second, e.g.
     * 750000 octets over 60 s gives 750000 * 8 / 60 = 100000.
     */
    final void updateRates(long inOctets, long outOctets,long inDiscards, final long outDiscards, long ifSpeed) {
        if (inOctets >= lastInOctets && outOctets >= lastOutOctets &&
            inDiscards >= lastInDiscards   && outDiscards >= lastOutDiscards && lastSampleTime != 0) {
            final long r = System.currentTimeMillis();
            final double timeSeconds = (r - lastSampleTime) / 1000.0;
            double rateIn  = Math.max((double)(inOctets - lastInOctets),(double)(outOctets - lastOutOctets));
            // Discards use the larger direction's delta per second, with no factor of 8.
            double rateDiscards = (double) Math.max((inDiscards - lastInDiscards),(outDiscards - lastOutDiscards ));
            rateIn  = rateIn * 8 / timeSeconds;
            rateDiscards = rateDiscards / timeSeconds;
         
            if (rateMin >= 0) {
                // too short interval or implausible rate: keep the previous sample
                if (timeSeconds < 60) {
                    // Returning here skips the baseline update at the end, so the next call
                    // measures from the same earlier sample and the interval keeps growing until
                    // it reaches 60 s.
                    return;
                }
                this.ifSpeed = ifSpeed;
                // ifSpeed is stored before the comparison, so the new speed applies even when the
                // sample is dropped.
                if (rateIn > this.ifSpeed) {
                    return;
                }
                rateCurrent = rateIn;
                discardsCurrent = rateDiscards; 
                // Min and max only widen; the average halves the weight of older samples, so rates
                // 100, 200 then 50 give averages 100, 150, then 100.
                rateMin  = Math.min(rateIn, rateMin);
                rateMax  = Math.max(rateIn, rateMax);
                // TODO use RRD for correct averaging
                rateAvg              = (rateAvg+rateIn)/2;
                discardsMin = Math.min(rateDiscards,discardsMin );
                discardsMax = Math.max(rateDiscards, discardsMax);
                discardsAvg = ( discardsAvg+rateDiscards) / 2;  
            } else {
                // first computed sample initializes the statistics
                rateMin  = rateIn;
                // The first computed sample needs no 60 s interval and no speed check.
                rateMax  = rateIn;
                rateAvg              = rateIn;  
                discardsMin = rateDiscards; 
                discardsMax = rateDiscards;
                discardsAvg = rateDiscards; 
            }
        }
        // Reached after a computed sample, after the first-sample branch, and when counters went
        // down; only the early returns above skip it.
        lastInOctets   = inOctets;
        lastOutOctets   = outOctets;
        lastInDiscards  = inDiscards;
        lastOutDiscards = outDiscards;        
        this.ifSpeed = ifSpeed;
        lastSampleTime = System.currentTimeMillis();
    }

    /**
     * Maps a raw status onto 1 (inside the model's up range), -1 (the model's unknown state or 4)
     * or 0, and records a change only when that mapped value differs from the current one.
     * lastUpdate is stamped on every call and lastActive only for up values.
     */
    public final void setState( int state) {
        final int sseState;
        lastUpdate = System.currentTimeMillis();
        if (state >= owner.model.upStateMin && state <= owner.model.upStateMax) {
            sseState = 1;
            lastActive = System.currentTimeMillis();
        } else if (state == owner.model.unknownState || state == 4) {
            sseState = -1;
        } else {
            sseState = 0;
        }

        if (this.state != sseState) {
            // Entering down or unknown banks any time already spent down or unknown, so a switch
            // between 0 and -1 keeps counting, and stateStart restarts at now; e.g. down since
            // 1000 s and unknown at 1300 s adds 300.
            if (sseState == 0 || sseState == -1) {
                if (this.state == 0 || this.state == -1)
                    totalDownSeconds += (lastUpdate - stateStart) / 1000L;
                stateStart = System.currentTimeMillis();
            } else {
                // Coming up adds the span from stateStart to this call; on the first call from -2,
                // stateStart is the reset time, so the time before the first report counts as down
                // time.
                totalDownSeconds += (lastActive - stateStart) / 1000L;
            }
            int oldState = this.state;
            this.state = sseState;
            changeCount++;
            // downTime mirrors the banked total in milliseconds; only getAvailability adds a down
            // period that is still open.
            downTime = totalDownSeconds * 1000L;

            // Outside PlatformMode.NONE the counters are updated but no GUI is touched.
            if (MainMvConf.runMode != PlatformMode.NONE) {
                return;
            }

            MainMvConf.mainWindow.mapPanel.detailPanel.updateLinkStatus(this, oldState);

            if (node != null) {
                try {
                    // A failing tree refresh is logged and swallowed, and the new state is already
                    // stored.
                    MainMvConf.mainWindow.mapPanel.treeModel.nodeChanged(node);
                } catch (Exception e) {
                    log.warn("SSE: cautht exception for treeModel.nodeChanged", e);
                }
                
            }
        }
    }

    /**
     * Returns the percentage of seconds since startSeconds that were not down, and writes the
     * total down seconds, including a down or unknown period that is still open, into
     * downSeconds[0], so the caller must pass an array of at least one element. Example: 3600 s
     * elapsed with 360 s down gives 3240 * 100 / 3600 = 90.0.
     */
    final double getAvailability(long[] downSeconds) {
        downSeconds[0] = totalDownSeconds;
        long r = System.currentTimeMillis() / 1000L;    
        if (state == 0 || state == -1)  {
            downSeconds[0] += r - (stateStart / 1000L);
        }

        long upTime = r - startSeconds;
        // system date changed
        if (upTime < 0) {
            // Either inconsistency resets all statistics and reports 0, so the next call starts
            // from a fresh window.
            resetCounters();
            return 0;
        }
        long k = upTime - downSeconds[0];
        // correct errors
        if (k < 0) {
            resetCounters();
            return 0;
        }

        // A call in the same second as a reset returns 0 here instead of the NaN that 0.0 / 0
        // would give.
        if (upTime == 0)
            return 0;
        double availability = (k * 100.0) / upTime;
        return (availability);
    }
        

    /**
     * Null is ignored, and a name that differs only in letter case keeps the existing spelling.
     */
    public final void setName(final String name) {
        if (name != null) {
            if (this.name == null || !(name.equalsIgnoreCase(this.name)))
                this.name = name;
        }
    }

    /**
     * Joins the first owner.model.indexCount address elements with dots, e.g. {3, 17} gives
     * "3.17"; needs a non-null address.
     */
    public final String getAddressString() {
        final StringBuilder sb = new StringBuilder();

        final int len = owner.model.indexCount;
        for (int i = 0; i < len; ++i) {
            if (i != 0)
                sb.append(".");
            sb.append(address[i]);
        }
        return(sb.toString());
    }

    /**
     * Removes the tree node even if dispose was never called; the flag turns a second call into a
     * no-op.
     */
    @Override protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    public final synchronized void dispose() {
        if (needDedispose)
            return;
        
        needDedispose = true;
        if (node != null) {
            ((MapFrame) MainMvConf.context.owner.frame).mapPanel.treeModel.removeNodeFromParent(node);
        }
    }

}
