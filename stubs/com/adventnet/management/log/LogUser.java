// Stand-in for the host framework's logger contract: a message or an exception at a level;
// messages above the logger's level are not written.
package com.adventnet.management.log;

public interface LogUser
{
    void log(String message, int level);

    void logException(Throwable exception, int level);
}
