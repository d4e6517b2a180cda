/*
 * Builds, on the first call, a sorted map from each Process element's name to a map of its
 * Application elements' key to type, read from APMProcessSearch.xml in the conf directory. Every
 * later caller gets that same cached map. A failed parse is logged, and the map read up to the
 * failure is still cached, so the file is never read again.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The process map of the application search, read once from conf/APMProcessSearch.xml: process
 * name, then the key searched for in that process, then the application type the key means.
 */
public class ADMXMLHandler {

    private static TreeMap<String, HashMap<String, String>> processMap = null;

    /**
     * Synchronized, so concurrent first calls cannot both build the map.
     */
    public static synchronized TreeMap<String, HashMap<String, String>> getProcessMap() {
        if (processMap == null) {
            TreeMap<String, HashMap<String, String>> map = new TreeMap<String, HashMap<String, String>>();
            try {
                NodeList processes = XmlUtil.parseXML(new File(PureUtils.confDir + "APMProcessSearch.xml")).getElementsByTagName("Process");
                for (int i = 0; i < processes.getLength(); i++) {
                    Element process = (Element) processes.item(i);
                    HashMap<String, String> keys = new HashMap<String, String>();
                    NodeList apps = process.getElementsByTagName("Application");
                    for (int j = 0; j < apps.getLength(); j++) {
                        Element app = (Element) apps.item(j);
                        // A key repeated within one process keeps its last type.
                        keys.put(app.getAttribute("key"), app.getAttribute("type"));
                    }
                    // A repeated process name replaces the earlier keys.
                    map.put(process.getAttribute("name"), keys);
                }
            } catch (Exception ex) {
                APMPluginLogger.error(1, "ADMXMLHandler :: getProcessMap : Exception while reading the process map", ex);
            }
            // Set even after an exception, so processMap is never null after the first call.
            processMap = map;
        }
        return processMap;
    }
}
