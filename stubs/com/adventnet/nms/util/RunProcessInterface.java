// Stand-in for the host framework's contract of a process that the server starts and stops.
package com.adventnet.nms.util;

public interface RunProcessInterface
{
    void callMain(String[] args);

    boolean isInitialized();

    void shutDown();
}
