// Stand-in for the host framework's named loggers: null until init(), then one file logger a
// name, logs/<name>.txt under the server home, at server parameter LOG_LEVEL (default 3).
package com.adventnet.management.log;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class LogMgr
{
    private static Map<String, LogUser> loggers = null;

    public static synchronized void init()
    {
        if (loggers == null)
        {
            loggers = new HashMap<String, LogUser>();
        }
    }

    public static synchronized LogUser getLogUser(String name)
    {
        if (loggers == null)
        {
            return null;
        }
        LogUser user = loggers.get(name);
        if (user == null)
        {
            String level = NmsUtil.getParameter("LOG_LEVEL");
            user = new FileLogUser(new File(PureUtils.homeDir + "logs", name + ".txt"), level == null ? 3 : Integer.parseInt(level.trim()));
            loggers.put(name, user);
        }
        return user;
    }

    static class FileLogUser extends DefaultLogUser
    {
        private final File file;
        private PrintStream stream = null;

        FileLogUser(File file, int level)
        {
            super(null, level, null);
            this.file = file;
        }

        protected PrintStream out()
        {
            if (stream == null)
            {
                file.getParentFile().mkdirs();
                try
                {
                    stream = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
                }
                catch (IOException e)
                {
                    return System.err;
                }
            }
            return stream;
        }
    }
}
