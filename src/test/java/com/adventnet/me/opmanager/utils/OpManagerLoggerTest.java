/*
 * Checks that OpManagerLogger writes messages into text files under logs and that the level given
 * decides what is written. Each test tags its lines with a nanoTime mark, so text left in the
 * files by earlier runs cannot satisfy the checks.
 */
package com.adventnet.me.opmanager.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OpManagerLoggerTest
{
    private static String read(String name) throws Exception
    {
        // A missing file reads as empty text, so a content check fails instead of throwing.
        File file = new File("logs", name + ".txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void serverLogsWriteUpToTheirLevel() throws Exception
    {
        String mark = "mark-" + System.nanoTime();
        OpManagerLogger.printLog(1, mark + " out");
        // Level 9 is expected to be left out of the server log while level 1 is written.
        OpManagerLogger.printLog(9, mark + " hidden");
        // A throwable's class and message go to the error log with the text; a null throwable logs
        // only the text.
        OpManagerLogger.printErr(1, mark + " err", new IllegalStateException(mark + " cause"));
        OpManagerLogger.printErr(2, mark + " plain", null);

        String out = read("OMServerOut");
        assertTrue(out.contains(mark + " out"));
        assertFalse(out.contains(mark + " hidden"));
        String err = read("OMServerErr");
        assertTrue(err.contains(mark + " err"));
        assertTrue(err.contains("IllegalStateException: " + mark + " cause"));
        assertTrue(err.contains(mark + " plain"));
    }

    @Test
    public void namedLoggersWriteTheirOwnFiles() throws Exception
    {
        String mark = "mark-" + System.nanoTime();
        // Each named logger writes its own file, and one logger's line must not appear in
        // another's file.
        OpManagerLogger.WMI_JNI.log(mark + " wmi", 1);
        OpManagerLogger.REPORTSOUT.log(mark + " reports", 2);
        assertTrue(read("WMIJni").contains(mark + " wmi"));
        assertTrue(read("REPORTSOUT").contains(mark + " reports"));
        assertFalse(read("WMIJni").contains(mark + " reports"));
    }
}
