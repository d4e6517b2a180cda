// Stand-in for the host framework's poll engine: the provider a protocol's polled data are handed to.
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider
{
    void collectData(Vector pdatas);
}
