/*
 * Starts and stops the App Manager plugin as an external process through its start and shutdown
 * scripts in APM_HOME. callMain checks installation state and removes a stale am.lock by running a
 * forced shutdown. It then checks the build number, prepares database and key details through
 * CommonUtil and launches AppManagerStartThread. isInitialized is the flag callers read through
 * isInitialized(); it becomes true when startup is skipped, when the start thread has launched or
 * failed to launch the script, and when a shutdown has run. ProcessStreamThread copies each
 * script's output into a log file.
 */
package com.adventnet.me.appmanager;

import com.adventnet.me.appmanager.download.DownloadAndInstallAPMPlugin;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppManagerProcess implements RunProcessInterface {
    
    /**
     * Volatile because AppManagerStartThread sets it while other threads read it through
     * isInitialized().
     */
    volatile boolean isInitialized = false;
    
    public AppManagerProcess() {
        APMPluginLogger.critical("AppManagerProcess :: Constructor");        
    }
    
       
    public void callMain(String[] args) {
        APMPluginLogger.critical("AppManagerProcess :: callMain");

        // If the installation-state check throws, this stays false and startup goes ahead.
        boolean restrictPluginStartup = false;
        try{
            restrictPluginStartup = (DownloadAndInstallAPMPlugin.isOpmShutdownDuringApmInstallation || (APMPluginConstants.STATUS.INSTALLATION_INPROGRESS == DownloadAndInstallAPMPlugin.getInstance().getInstallationStatus()) ) ;
        }
        catch (Exception e){
            APMPluginLogger.error(1, "AppManagerProcess :: callMain : Exception in setting the plugin startup flag: ", e);
        }
        // The else branch covers both a missing installation and a restricted startup; either way
        // the flag is set and nothing is launched.
        if(CommonUtil.isAppManagerInstalled() && !restrictPluginStartup){
            // An am.lock left at startup is taken as the sign of an abrupt stop, so it is deleted
            // and a forced shutdown runs before starting again.
            File amLock = new File(CommonUtil.APM_HOME+CommonUtil.FS+"working"+CommonUtil.FS+"am.lock");
            if(amLock.exists())
            {
                APMPluginLogger.critical("AppManagerProcess :: callMain : ===AppManagerProcess has been killed abruptly last time. hence removing 'am.lock' file to start AppManager===");
                amLock.delete();
                APMPluginLogger.critical("AppManagerProcess :: Going to invoke ShutDown APM method by calling apmprocess...");
                shutDown();
                APMPluginLogger.critical("AppManagerProcess :: AppManager stopped...");
            }
            // A plugin build below PREFERRED_PLUGIN_BUILD_NO is marked initialized and left
            // unstarted.
            if(CommonUtil.fetchBuildNumber()<CommonUtil.PREFERRED_PLUGIN_BUILD_NO){
                APMPluginLogger.critical("AppManagerProcess :: callMain : Application Manager Plugin not upto date");
               isInitialized = true;
               APMPluginLogger.critical("AppManagerProcess :: callMain : "+CommonUtil.MSG_BUILD_NOT_COMPATIBLE);
               return;
            }

            // These four steps run in order on the caller's thread before the start thread is
            // created; an exception from them leaves isInitialized false.
            CommonUtil.InitializeDBDetails();
            CommonUtil.updateDatabaseDetails();
            CommonUtil.writeAPMEarKeyToFile();
            CommonUtil.updateInjectorInfo();
            APMPluginLogger.critical("AppManagerProcess :: callMain : Before starting thread..");
            new AppManagerStartThread().start();
            // Set as soon as the start thread is launched, not when the script has finished.
            System.setProperty("isAPMStarted", "true");
        }
        else{
           isInitialized = true; 
           APMPluginLogger.critical("AppManagerProcess :: callMain : Application Manager Plug-In not installed");
        }
    }

    @Override
    public boolean isInitialized() {
        APMPluginLogger.critical("AppManagerProcess :: isInitialized : "+isInitialized);
        return isInitialized;
    }
    
    public void shutDown() {
        // A negative timeout makes the overload read the configured value.
        shutDown(-1);
    }

    public void shutDown(int timeout) {

        // A negative argument uses APM_SHUTDOWN_TIMEOUT, falling back to 60 seconds when that
        // parameter is missing, zero, negative or unparsable. "abc" fails parsing and keeps 60;
        // "0" is reset to 60. A zero or positive argument is used unchanged.
        int shutDownTimeout = 60;
        if (timeout < 0) {
            try {
                String APM_TIMEOUT_KEY = "APM_SHUTDOWN_TIMEOUT";
                if (NmsUtil.getParameter(APM_TIMEOUT_KEY) != null) {
                    shutDownTimeout = Integer.parseInt(NmsUtil.getParameter(APM_TIMEOUT_KEY));
                }
                if (shutDownTimeout <= 0) {
                    shutDownTimeout = 60;
                }
            } catch (Exception ex) {
                APMPluginLogger.critical("AppManagerProcess :: shutDown : Exception in getting timeout value. Setting timeout to " + shutDownTimeout + " seconds");
            }
        } else {
            shutDownTimeout = timeout;
        }
        APMPluginLogger.critical("AppManagerProcess :: shutDown");
        try {
            // Nothing happens when App Manager is not installed, and isInitialized is left as it
            // was.
            if (CommonUtil.isAppManagerInstalled()) {
                String osName = System.getProperty("os.name");
                List<String> cmdList = new ArrayList<String>();
                if(osName.toLowerCase().startsWith("windows")){
                    cmdList.add("cmd");
                    cmdList.add("/c");
                    cmdList.add("shutdownApplicationsManager.bat");
                    cmdList.add("-force");
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    pb.directory(new File(CommonUtil.APM_HOME));
                    try {
                        Process proc = pb.start();
                        // The monitor thread keeps reading the script's standard output into the
                        // stop log while this thread waits.
                        ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_STOP_LOG_FILE);
                        monitor.start();

                        APMPluginLogger.critical("AppManagerProcess :: shutDown : Going to Stop APM under " + shutDownTimeout + " seconds");
                        // waitFor returns after the timeout even if the script is still running;
                        // the isAlive check below then ends it.
                        proc.waitFor(shutDownTimeout, TimeUnit.SECONDS);
                        if (proc.isAlive()) {
                            proc.destroy();//kill,if still alive
                        }
                        APMPluginLogger.critical("AppManagerProcess :: shutDown : Appmanager process killed");
                    } catch (Exception e) {
                        APMPluginLogger.critical("AppManagerProcess :: shutDown : Exception occured while stopping APM : " + e.getMessage());
                    }
                } else {
                    cmdList.add("sh");
                    cmdList.add("shutdownApplicationsManager.sh");
                    cmdList.add("-force");
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    pb.directory(new File(CommonUtil.APM_HOME));
                    try {
                        Process proc = pb.start();
                        ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_STOP_LOG_FILE);
                        monitor.start();
                        APMPluginLogger.critical("AppManagerProcess :: shutDown : Going to Stop APM under " + shutDownTimeout + " seconds");
                        proc.waitFor(shutDownTimeout, TimeUnit.SECONDS);
                        if (proc.isAlive()) {
                            proc.destroy();//kill,if still alive
                        }
                        APMPluginLogger.critical("AppManagerProcess :: shutDown : Appmanager process killed");
                    } catch (Exception e) {
                        APMPluginLogger.critical("AppManagerProcess :: shutDown : Exception occured while stopping APM : " + e.getMessage());
                    }
                }
                // am.lock is removed after the script whether or not it completed in time.
                File amLock = new File(CommonUtil.APM_HOME + CommonUtil.FS + "working" + CommonUtil.FS + "am.lock");
                if (amLock.exists()) {
                    amLock.delete();
                }
                // Marks the plugin as settled after a shutdown attempt, also when the script could
                // not be started.
                isInitialized = true;
            }
        } catch (Exception e) {
            APMPluginLogger.error(1, "AppManagerProcess :: shutdown : Exception in shutting down the APM ::", e);
        }
    }
    
    /**
     * Launches the start script and does not wait for it to finish. On Windows a launch failure
     * reaches the outer catch, on other systems the inner catch; both log the failure and
     * isInitialized still becomes true.
     */
    class AppManagerStartThread extends Thread {
        @Override
        public void run() {
            try {
                String osName = System.getProperty("os.name");
                List<String> cmdList = new ArrayList<String>();

                APMPluginLogger.critical("AppManagerStartThread :: OS Name: " + osName);

                if (osName.toLowerCase().startsWith("windows")) {
                    cmdList.add("cmd");
                    cmdList.add("/c");
                    cmdList.add("startApplicationsManager.bat");
                    ProcessBuilder pb = new ProcessBuilder(cmdList);
                    pb.directory(new File(CommonUtil.APM_HOME));
                    // The script is launched and not waited for; its output is drained by the
                    // monitor thread.
                    Process proc = pb.start();
                    ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_START_LOG_FILE);
                    monitor.start();
                } else {
                    try {
                        cmdList.add("sh");
                        cmdList.add("startApplicationsManager.sh");
                        ProcessBuilder pb = new ProcessBuilder(cmdList);
                        pb.directory(new File(CommonUtil.APM_HOME));
                        Process proc = pb.start();
                        ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), CommonUtil.PLUGIN_START_LOG_FILE);
                        monitor.start();

                    } catch (Exception e) {
                        APMPluginLogger.error(1, "APM_PLUGIN :: AppManagerProcess :: start : Exception in executing apm startup file other than windows ", e);
                    }

                }
                try {
                    // The flag is set about one second after launch, not when App Manager is
                    // actually up.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                isInitialized = true;
            } catch (Exception e) {
                APMPluginLogger.error(1, "APM_PLUGIN :: AppManagerProcess :: start : Exception in executing apm startup file", e);
                // Also set on failure, so callers reading isInitialized are not left waiting on a
                // launch that never happened.
                isInitialized = true;
            }
        }
    }


    /**
     * Copies a process's output line by line into outputFile. FileWriter without append replaces
     * the file's earlier contents on each run. An exception, e.g. once a destroyed process's pipe is
     * closed, is logged, and the file and the stream are closed all the same.
     */
    class ProcessStreamThread extends Thread{

        InputStream in;
        String outputFile;

        ProcessStreamThread(InputStream in,String outputFile){
            this.in = in;
            this.outputFile = outputFile;
        }


        @Override
        public void run(){
            PrintWriter fwriter = null;
            try{
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br= new BufferedReader(isr);
                // The literal "AppManager" is written as the first line, before any output from
                // the process.
                String output ="AppManager";


                if(!new File(outputFile).exists())
                    new File(outputFile).createNewFile();

                fwriter = new PrintWriter(new FileWriter(outputFile));

                // Writes the current line, then reads the next, and stops at end of stream once
                // the process closes its output.
                do{

                    fwriter.println(output);
                    // Each line is flushed at once so the log can be read while the script is
                    // still running.
                    fwriter.flush();
                    output = br.readLine();
                }while(output!=null);

                isr.close();
                br.close();
                fwriter.close();
            }
            catch(Exception e){
                APMPluginLogger.error(1, "AppManagerProcess :: ProcessStreamThread : Exception while writing the process output to " + outputFile, e);
                try{
                    // Only the input stream is closed here; errors while closing it are ignored.
                    in.close();
                }catch(Exception ex){
                }
                if(fwriter!=null){
                    fwriter.close();
                }
            }
        }
    }
}
