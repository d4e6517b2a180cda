/*
 * Each process row is tested in two stages: its name must be a top-level key of the process map,
 * and then each key of that name's inner map is tried against the row. A key that matches adds its
 * mapped type. Duplicates are removed only at the end.
 */
package com.adventnet.me.appmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Matches the processes of a device against the configured process map and
 * returns the distinct application types found. A type matches when its key
 * equals the process name or occurs in the process command line.
 */

public class ADMProcessSearch {

    /**
     * Each element of listOfProcess is itself a Vector whose index 2 holds the process name and
     * index 0 its command line.
     */
    public static List<String> searchProcessOutput(Vector listOfProcess) {
        List<String> resultTypes = new ArrayList();
        TreeMap<String, HashMap<String, String>> processMap = ADMXMLHandler.getProcessMap();
        APMPluginLogger.debug("ADMProcessSearch :: searchProcessOutput : processMap : " + processMap);
        for (int i = 0; i < listOfProcess.size(); i++) {
            Vector processDetails = (Vector) listOfProcess.get(i);
            APMPluginLogger.debug("ADMProcessSearch :: searchProcessOutput : processDetails vector: " + processDetails);
            String name = (String) processDetails.get(2);
            String commandLine = (String)processDetails.get(0);
            // A process whose name is not a top-level key adds nothing, even if its command line
            // holds some inner key.
            if (processMap.containsKey(name)) {
                HashMap<String, String> processSearchMap = processMap.get(name);
                APMPluginLogger.debug("ADMProcessSearch :: searchProcessOutput : processSearchMap - " + processSearchMap);
                Iterator<String> iter = processSearchMap.keySet().iterator();
                while (iter.hasNext()) {
                     String key = iter.next();
                     String type = processSearchMap.get(key);
                     // For example, key "tomcat" matches a row named "java.exe" whose command line
                     // contains "tomcat".
                     if(key.equals(name) || commandLine.contains(key))
                     {
                        resultTypes.add(type);
                     }
                }
            }
        }
        // distinct keeps the first occurrence of each type, so the order follows the first process
        // that produced it.
        List<String> uniqueList = resultTypes.stream().distinct().collect(Collectors.toList());
        APMPluginLogger.debug("ADMProcessSearch :: searchProcessOutput : Search All processes - resultTypes : " + uniqueList);
        return uniqueList;
    }
}
