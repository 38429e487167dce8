/*
 * A transport that opens nothing: connect does nothing, init and disconnect always return true,
 * write reports one byte sent, read returns a single zero byte, and getState always reports
 * CONNECTED.
 */
package com.welvitor.provisioning.communications;

import com.welvitor.provisioning.common.CommBase;
import com.welvitor.provisioning.common.NetState;

public class CommNone extends CommBase
{
    public CommNone()
    {
    }

    public boolean init()
    {
        return true;
    }

    public void connect(String destination) throws Exception
    {
        // Do nothing
    }

    public void connect() throws Exception
    {
        this.connect(null);

    }

    public boolean disconnect()
    {
        return true;
    }

    public byte[] read()
    {
        return new byte[1];
    }

    public int write(byte[] b)
    {
        return 1;
    }

    public int getState()
    {
        return NetState.CONNECTED;
    }
}
