/*
 * Carries protocol bytes over a TCP socket, reading on a background thread. init binds the first
 * socket to the "localip" address; connect(dest) closes any old socket, binds a new one there,
 * connects to "host:port" and starts a thread whose run loop calls doRead until terminated is set.
 * doRead queues each received chunk in buffers and calls owner.post(); read() drains the queue
 * into one array, and write sends directly. buffers is guarded by locking on this.
 */
package com.welvitor.provisioning.communications;

import com.welvitor.provisioning.common.CommBase;
import com.welvitor.provisioning.common.NetState;
import com.welvitor.provisioning.helpers.Log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * CommTCP
 * tags:         CommTCP is a transport class for prococols' transport through TCP/IP
 * attribute:
 *         client: the connect between the app and the agent
 *
 */
public class CommTCP extends CommBase implements Runnable
{
    private static Logger logger = Logger.getLogger(CommTCP.class);
    /**
     * Set by init; connect binds every new socket to it, so init has to run first for the chosen
     * local address to apply.
     */
    private SocketAddress localAddr; // The local address that TCP/IP use
    private Socket client = new Socket();
    private boolean terminated = true;
    private String dest;

    public CommTCP()
    {
    }

    public boolean init()
    {
        String host = "";
        int port;

        String addrSET =  config.getStr("localip", "");
        int colonPos = addrSET.lastIndexOf(':');

        if (colonPos >= 0)
        {
            host = addrSET.substring(0, colonPos);
            String portStr = addrSET.substring(colonPos+1);
            port = Integer.parseInt(portStr);
        }
        else
        {
            host = addrSET.trim();
            port = 0;
        }

        if (host.trim().length() <= 0)
        {
            host = "0.0.0.0";
        }

        localAddr = new InetSocketAddress(host, port);

        try
        {
            client.bind(localAddr);
            return true;
        } catch (IOException e)
        {
            logger.error(e);
            return false;
        }
    }

    public void connect(String dest) throws Exception
    {
        // Kept for connect(), which connects to the last destination again.
        this.dest = dest;
        // Set before the old socket is closed so the old reader thread leaves its loop and its
        // resulting read error goes unlogged.
        this.terminated = true;

        if (client != null)
        {
            try
            {
                client.close();
            }
            catch (IOException ioe)
            {
                logger.warn(ioe);
            }
        }

        //create a connect and waiting to read
        try
        {
            client = new Socket();
            client.bind(localAddr);

            synchronized (this)
            {
                buffers.clear();
            }

            if (dest == null) throw new Exception("Destination is null.");
            String host = dest, portStr = "";
            int port = 0;

            // "server:8080" gives host "server" and port 8080; without a colon portStr stays
            // empty, parseInt throws and the catch below marks the state BROKEN.
            int p = dest.lastIndexOf(':');
            if (p >= 0)
            {
                host = dest.substring(0, p);
                portStr = dest.substring(p + 1);
            }

            port = Integer.parseInt(portStr);

            netState = NetState.UNCONNECTED;
            InetAddress address = InetAddress.getByName(host);
            SocketAddress sock = new InetSocketAddress(address, port);

            client.connect(sock);
            logger.info("Connecting to " + dest + ".");

            // Allocated on the first successful connect and reused afterwards; getState reports
            // BROKEN while it is still null.
            if (readBuffer == null)
                readBuffer = new byte[READ_BUFFER_SIZE];

            // Must be cleared before the thread starts, otherwise run finds terminated true and
            // exits at once.
            terminated = false;
            new Thread(this).start();

            netState = NetState.CONNECTED;

        } catch (Exception e)
        {
            this.terminated = true;
            netState = NetState.BROKEN;
            throw e;
        }
    }

    public void connect() throws Exception
    {
        this.connect(this.dest);
    }

    /**
     * disconnect
     *
     * @return boolean
     */
    public boolean disconnect()
    {
        // Closing the socket makes the reader thread's blocked read fail; terminated is set first
        // so that failure is not logged.
        this.terminated = true;

        try
        {
            if (client != null)
            {
                client.getOutputStream().close();
                client.close();
            }

            netState = NetState.BROKEN;
            // With client null, read returns null, write returns -1 and getState reports BROKEN
            // until the next connect creates a socket.
            client = null;
            return true;
        } catch (Exception e)
        {
            netState = NetState.BROKEN;

            logger.error("Fail to break the connection: " + owner.getThreadName(), e);
            return false;
        }
    }

    /**
     * read available data in bytes into the buffer list
     */
    protected void doRead()
    {
        try
        {
            // Polls available() and sleeps 1 ms when nothing is waiting, so the run loop neither
            // blocks here nor spins at full speed while idle.
            InputStream reader = client.getInputStream();
            if (reader.available() <= 0)
            {
                Thread.sleep(1);
                return;
            }

            int len;
            // Once data is present this loop keeps reading, blocking in read, and ends only when
            // read returns -1 at end of stream, so falling out of it means the peer closed the
            // connection.
            while ((len = reader.read(readBuffer, 0, readBuffer.length)) > 0)
            {
                synchronized (this)
                {
                    byte[] tmpBuffer = new byte[len];
                    System.arraycopy(readBuffer, 0, tmpBuffer, 0, len);
                    buffers.add(tmpBuffer);

                    if (readBuffer == null)
                        readBuffer = new byte[READ_BUFFER_SIZE];
                }

                if (owner != null)
                    owner.post();
            }

            netState = NetState.BROKEN;
            return;
        } catch (Exception e)
        {
            netState = NetState.BROKEN;

            // Errors after a disconnect or reconnect come from closing the socket on purpose and
            // are not logged.
            if (terminated == false)
                logger.error("Fail to read the data from connect: " + owner.getThreadName(), e);
        }
    }

    /**
     * Joins all queued chunks in arrival order and empties the queue, e.g. chunks of 3 and 5 bytes
     * give one 8-byte array; returns null when nothing is queued. Locking on this keeps doRead
     * from adding a chunk mid-copy.
     */
    public byte[] read()
    {
        if (client == null) return null;
        synchronized (this)
        {
            int len = 0;

            for (int i = 0; i < buffers.size(); i++)
            {
                byte[] buffer = (byte[]) buffers.get(i);
                len += buffer.length;
            }

            byte[] tmpBuffer = new byte[len];
            int index = 0;

            for (int i = 0; i < buffers.size(); i++)
            {
                byte[] buffer = (byte[]) buffers.get(i);
                System.arraycopy(buffer, 0, tmpBuffer, index, buffer.length);
                index += buffer.length;
            }

            buffers.clear();
            return (index > 0 ? tmpBuffer : null);
        }
    }

    /**
     * send data in bytes
     *
     * @param b []
     * @return int
     */
    public int write(byte[] b)
    {
        if (client == null) return -1;
        try
        {
            OutputStream writer = client.getOutputStream();
            writer.write(b, 0, b.length);

            writer.flush();
            return b.length;
        } catch (Exception e)
        {
            logger.error("Fail to write the data to connect: " + owner.getThreadName(), e);
            return -1;
        }
    }

    public int getState()
    {
        // BROKEN also before the first successful connect, since readBuffer is still null then,
        // and for any negative netState.
        if (client == null) return NetState.BROKEN;
        if (readBuffer == null) return NetState.BROKEN;
        if (netState < 0) return NetState.BROKEN;
        else return NetState.CONNECTED;
    }

    public void run()
    {
        while (!terminated)
        {
            doRead();

        }
    }

}
