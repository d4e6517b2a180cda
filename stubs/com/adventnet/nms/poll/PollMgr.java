// Stand-in for the host framework's poll manager: whether WMI results are stored through a
// StoreData set up by the provider (true) or handed to a new StoreData at once (false).
package com.adventnet.nms.poll;

public class PollMgr
{
    public static boolean isWMIPoll = false;
}
