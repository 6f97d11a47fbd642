/*
 * Computes dive statistics over every dive that DcDesktopDatabase currently holds. A dive counts
 * only when both its date and its maximum depth fall inside windows set through the setters on the
 * shared instance, so changing a window changes the results of every later call by any caller.
 * Stored dive dates become epoch milliseconds by adding 1199145600 and multiplying by 1000 before
 * comparison. Depths are divided by 100 before being compared with whole-number bounds.
 */
package com.obterel.tasks;

import com.obterel.jsondata.DivesJsonData;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcReportFunctions {
    private Date fromDate;
    private Date toDate;
    /**
     * Both depth bounds start at 0, so until setMaxDepth gets a positive value no dive passes: a
     * depth d would need d/100 > 0 and d/100 < 0 at once.
     */
    private int maxDepth;
    private int minDepth;
    private static final Logger Log = LoggerFactory.getLogger(DcToolContext.class);
    private static final DcReportFunctions singleton = new DcReportFunctions();


    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public void setMinDepth(int minDepth) {
        this.minDepth = minDepth;
    }


    DcReportFunctions() {
        // The default window runs from the epoch to the moment the instance was built, so dives
        // dated later are excluded until setToDate is called.
        fromDate = new Date(0);
        toDate = new Date();
    }

    @NotNull
    public static DcReportFunctions getInstance() {
        return singleton;
    }

    // funzione che controlla se la data di immersione passata alla funzione è compresa tra due
    private boolean isInDateInterval(long dive){
        Log.trace("CURRENT DATE: {}, FROM DATE: {}, TO DATE {}",new Date(dive),fromDate,toDate);
        Log.trace("CURRENT DATE: {}, FROM DATE: {}, TO DATE {}",dive,fromDate.getTime(),toDate.getTime());

        // Both ends are exclusive: a dive exactly at fromDate or toDate is not counted.
        return ((dive > fromDate.getTime()) && (dive < toDate.getTime()));
    }

    private boolean isInDepthInterval(int dDepth){
        // Integer division truncates: a stored depth of 2550 becomes 25, which passes bounds 20
        // and 30 but fails with maxDepth 25, because 25 < 25 is false.
        return (dDepth/100 < maxDepth) && (dDepth/100 > minDepth);
    }

    // 1199145600 = secondi tra il 01/01/1970 e il 01/01/2008
    public int getNumberOfDives(){
        int diveCounter = 0;
        ArrayList<DivesJsonData> dives = DcDesktopDatabase.getInstance().getAllDives();
        // Example: a stored time of 0 becomes (0 + 1199145600) * 1000 = 1199145600000 ms before
        // the window check.
        for (int i = 0; i < dives.size(); i++){
            // by date
            if (isInDateInterval((dives.get(i).getDate().getTime()+1199145600L)*1000) && isInDepthInterval(dives.get(i).getMaxDepth()))
                diveCounter = diveCounter + 1;
        }
        return diveCounter;
    }

    public long getFirstDive(){
        // Returns the earliest dive that passes both windows, or -1 when none does.
        long firstDive = -1;
        ArrayList<DivesJsonData> dives = DcDesktopDatabase.getInstance().getAllDives();

        if (dives.size() > 0){
            DivesJsonData minDive = null;
            for (int i = 0; i < dives.size(); i++){
                boolean dataminore = false;
                long firstDiveCandidate = (dives.get(i).getDate().getTime()+ 1199145600L)*1000;
                if(minDive == null || firstDiveCandidate < (minDive.getDate().getTime()+ 1199145600L)*1000)
                    dataminore = true;
                // by date
                if (isInDateInterval(firstDiveCandidate) && isInDepthInterval(dives.get(i).getMaxDepth()) && dataminore) {
                    minDive = new DivesJsonData(dives.get(i));
                }
            }
            if (minDive != null)
                firstDive = (minDive.getDate().getTime()+ 1199145600L)*1000;
        }
        return firstDive;
    }

    public long getLastDive(){
        long lastDive = -1;
        ArrayList<DivesJsonData> dives = DcDesktopDatabase.getInstance().getAllDives();
        if (dives.size() > 0){
            // Same selection as getFirstDive with the comparison reversed; it also returns -1 when
            // no dive passes.
            DivesJsonData maxDive = null;
            for (int i = 0; i < dives.size(); i++){
                boolean later = false;
                long lastDiveCandidate = (dives.get(i).getDate().getTime()+ 1199145600L)*1000;
                if(maxDive == null || lastDiveCandidate > (maxDive.getDate().getTime()+ 1199145600L)*1000)
                    later = true;
                // by date
                if (isInDateInterval(lastDiveCandidate) && isInDepthInterval(dives.get(i).getMaxDepth()) && later) {
                    maxDive = new DivesJsonData(dives.get(i));
                }
            }
            if (maxDive != null)
                lastDive = (maxDive.getDate().getTime()+ 1199145600L)*1000;
        }
        return lastDive;
    }

    public int getMaxDepth(){
        // Keeps the stored depth itself, not the divided value the filter uses. The result is 0
        // when dives exist but none passes, and -1 when there are none.
        int maxDepth = 0;
        ArrayList<DivesJsonData> dives = DcDesktopDatabase.getInstance().getAllDives();
        if (dives.size() > 0){

            for (int i = 0; i < dives.size(); i++){
                // by date
                if (isInDateInterval((dives.get(i).getDate().getTime()+ 1199145600L)*1000) && isInDepthInterval(dives.get(i).getMaxDepth())){
                    maxDepth = maxDepth > dives.get(i).getMaxDepth() ? maxDepth:dives.get(i).getMaxDepth();
                }
            }
        } else {
            maxDepth = -1;
        }
        return maxDepth;
    }

    public int getAvgDepth(){
        int avgDepth = 0;
        ArrayList<DivesJsonData> dives = DcDesktopDatabase.getInstance().getAllDives();
        if (dives.size() > 0){
            int diveCounter = 0;
            for (int i = 0; i < dives.size(); i++){
                // by date
                if (isInDateInterval((dives.get(i).getDate().getTime()+ 1199145600L)*1000) && isInDepthInterval(dives.get(i).getMaxDepth())){
                    // Sums each passing dive's average depth while the filter tests its maximum
                    // depth. Example: averages of 1200 and 1500 give 2700 / 2 = 1350, truncated by
                    // integer division; the result is -1 when nothing passes.
                    avgDepth = avgDepth + dives.get(i).getAvgDepth();
                    diveCounter = diveCounter + 1;
                }
            }
            if (diveCounter > 0)
                avgDepth = avgDepth / diveCounter;
            else
                avgDepth = -1;
        } else {
            avgDepth = -1;
        }
        return avgDepth;
    }

    public TreeMap<Integer,Integer> getDiveMode(){
        // Counts passing dives per dive mode value, with keys in ascending order. Modes with no
        // passing dive are absent, and the map is empty when no dive passes.
        TreeMap<Integer,Integer> diveModeCounters = new TreeMap<Integer,Integer>();
        ArrayList<DivesJsonData> dives = DcDesktopDatabase.getInstance().getAllDives();
        for (int i = 0; i < dives.size(); i++){
            // by date
            // by depth
            if (isInDateInterval((dives.get(i).getDate().getTime()+ 1199145600L)*1000) && isInDepthInterval(dives.get(i).getMaxDepth())){
                int divemode = dives.get(i).getDiveMode();
                if (!diveModeCounters.containsKey(divemode)){
                    diveModeCounters.put(divemode,1);
                } else {
                    int tempCount = diveModeCounters.get(divemode);
                    diveModeCounters.put(divemode,tempCount+1);
                }
            }
        }
        return diveModeCounters;
    }

}
