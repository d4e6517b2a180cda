/*
 * Holds the program's named log channels as static fields and routes general output and error
 * messages through two server loggers. Initialization runs in textual order: the log manager is
 * initialized first, then every channel field is looked up, and finally the two server loggers are
 * resolved with a default fallback, so printLog and printErr can be called as soon as the class
 * loads.
 */
package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsLogMgr;

import java.util.logging.Logger;

public class OpManagerLogger
{
	/**
	 * Must stay above the field declarations: static initializers run top to bottom, so the log
	 * manager is ready before any getLogUser lookup below.
	 */
	static
	{
		NmsLogMgr.init();
	}

    /**
     * Assigned in the later static block, which never leaves it null; printLog writes through it.
     */
    public static LogUser     OpManagerOutLogger = null ;

    public static LogUser     OpManagerErrLogger = null ;

    public static final  LogUser   INTF_OUT    = LogMgr.getLogUser("OMIntfOut");
    
    public static final  LogUser   RBA_OUT     = LogMgr.getLogUser("RBAOut");
    public static final  LogUser   RBA_ERR     = LogMgr.getLogUser("RBAErr");
    
    public static final  LogUser   THREAD_DUMP = LogMgr.getLogUser("ThreadDumpOut");
    public static final  LogUser   WMI_JNI     = LogMgr.getLogUser("WMIJni");
    public static final  LogUser   WMI_SCRIPT  = LogMgr.getLogUser("WMIScript");
    public static final  LogUser   WMI_SCRIPT_EVENTLOG  = LogMgr.getLogUser("WMIScriptEventLog");
    
    public static final  LogUser   DAIO_ERR     = LogMgr.getLogUser("DAIOErr");
 
    public static final LogUser  	SQLLOG = LogMgr.getLogUser("SQLLOG") ;
    
    public static final LogUser  	MSERR = LogMgr.getLogUser("MSERR") ;
    
    public static final LogUser  	SANOUT = LogMgr.getLogUser("SANOUT") ;
    public static final LogUser  	SANERR = LogMgr.getLogUser("SANERR") ;
    
    public static final LogUser  	REPORTSOUT = LogMgr.getLogUser("REPORTSOUT") ;
    public static final LogUser  	REPORTSERR = LogMgr.getLogUser("REPORTSERR") ;
    public static final LogUser  	WIRELESS_OUT = LogMgr.getLogUser("WirelessOut") ;
    public static final LogUser  	WIRELESS_ERR = LogMgr.getLogUser("WirelessErr") ;
    public static final LogUser  	AUTOPATCH_OUT = LogMgr.getLogUser("PatchOut") ;
    public static final LogUser  	AUTOPATCH_ERR = LogMgr.getLogUser("PatchErr") ;
	public static final LogUser  	SMS_OUT	= LogMgr.getLogUser("SMSOUT");
	/**
	 * These two come from java.util.logging, not from LogMgr like the other channels.
	 */
	public static final Logger  	ARCHIVE_OUT	= Logger.getLogger("ArchiveOut");
	public static final Logger  	ARCHIVE_ERR	= Logger.getLogger("ArchiveErr");
	public static final LogUser  	CACHE_OUT = LogMgr.getLogUser("CacheOut");
	public static final LogUser  	CACHE_ERR = LogMgr.getLogUser("CacheErr");
	public static final LogUser  	DISTOUT = LogMgr.getLogUser("DISTOUT");
    public static final LogUser  	DISTERR = LogMgr.getLogUser("DISTERR") ;  
    public static final LogUser  	EE_ARCHIVELOG = LogMgr.getLogUser("DISTARCHIVELOG");
	public static final LogUser  	EE_ERR_TRACKER = LogMgr.getLogUser("EEERRORTRACKERLOG");  
    public static final Logger  	LATENCY_POLL	= Logger.getLogger("LatencyPolls");
                          
    static
    {                  
        OpManagerOutLogger = LogMgr.getLogUser("OMServerOut");
        // If the lookup finds no channel, a DefaultLogUser at level 3 is used so later log calls
        // never reach a null logger.
        if (OpManagerOutLogger == null)
        {
            OpManagerOutLogger = new DefaultLogUser(null, 3, null);
        }
        OpManagerErrLogger = LogMgr.getLogUser("OMServerErr");
        if (OpManagerErrLogger == null)
        {
            OpManagerErrLogger = new DefaultLogUser(null, 3, null);
        }
    }

    /**
     * The message is converted with toString, so a null message throws; logLevel is passed
     * unchanged to the output logger.
     */
    public static void printLog(int logLevel, Object message)
    {
        OpManagerOutLogger.log(message.toString(), logLevel);
    }
    
    public static void printErr(int logLevel, Object message, Throwable exception)
    {
        OpManagerErrLogger.log(message.toString(), logLevel);
        // The text is always written; the stack trace follows only when an exception is given.
        if(exception != null)
        {
        	OpManagerErrLogger.logException(exception, logLevel);            
        }
    }

}
