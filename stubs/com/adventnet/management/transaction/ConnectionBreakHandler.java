// Stand-in for the host framework's hook that the connection pool calls when its database
// connection breaks; the server names the implementing class in its parameters.
package com.adventnet.management.transaction;

public interface ConnectionBreakHandler
{
    void handleConnectionBreak();
}
