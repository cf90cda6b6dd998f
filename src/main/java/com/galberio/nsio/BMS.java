/*
 * Polls a Modbus TCP slave on port 502 for ten holding registers and publishes the 20 data bytes
 * in the static bmsVal. bmsCommOK shows whether the last poll got a full reply. run reconnects
 * after a 60 s wait whenever a poll fails, and otherwise polls every configured number of seconds.
 * A separate 250-row ring, filled by addAlarm and drained by getAlarm, queues timestamped event
 * codes.
 */
package com.galberio.nsio;

import com.galberio.setup.ConfigDB;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

public class BMS implements Runnable
{
    int eventLog[][] = new int[250][7];
    int evtPointer = 0;
    int readPointer = 0;

    Date date = new Date();
    InputStream in;
    OutputStream out;

    public void run()
    {
        int delay;

        try
        {
            // A missing or unreadable setting falls back to 10 s.
            delay = ConfigDB.getInt("slave_modbus_delay");
        }
        catch(Exception e) 
        {
            delay = 10;
        }

        String ip = ConfigDB.get("slave_modbus_ip");
        Socket s = null;

        while(true)
        {
            try 
            {
                if (s == null) 
                {
                    // Each connect, including the first at start-up, waits 60 s first. The 5 s
                    // read timeout makes a silent slave fail the poll.
                    bmsCommOK = false;
                    Thread.sleep(60000);
                    s = new Socket(ip, 502);
                    s.setSoTimeout(5000);
                    in = s.getInputStream();
                    out = s.getOutputStream();
                }

                requestData();                     
                Thread.sleep(delay * 1000); // poll every x seconds
            }
            catch(Exception ex) 
            {
                try 
                {
                    // s may still be null if the connect itself failed; that exception is
                    // swallowed, and s is reset so the next turn reconnects.
                    s.close();
                }
                catch(Exception exx) 
                {
                }
                s = null;
            }
        }
    }

    int[] getAlarm()
    {
        // Equal pointers mean empty, so at most 249 rows are queued. The row returned is the live
        // array and is overwritten once the ring wraps back to it.
        if (readPointer == evtPointer) return null;

        int[] retVal = eventLog[readPointer];
        readPointer++;
        if (readPointer  == eventLog.length) readPointer = 0;
        return retVal;
    }

    void addAlarm(int code)
    {
        date.setTime(System.currentTimeMillis());
        int hour = date.getHours();
        int min = date.getMinutes();
        int sec = date.getSeconds();
        int day = date.getDate();
        int month = date.getMonth();
        // getMonth counts from 0 and getYear from 1900, so the stored month is 0-based and the
        // year 2000 + n is stored as n.
        int year = date.getYear() - 100;
        
        // add the event code
        eventLog[evtPointer][0] = code;        
        
        // add the date and time
        eventLog[evtPointer][1] = day;
        eventLog[evtPointer][2] = month;
        eventLog[evtPointer][3] = year;
        eventLog[evtPointer][4] = hour;
        eventLog[evtPointer][5] = min;
        eventLog[evtPointer][6] = sec;

        evtPointer++;
        if (evtPointer == eventLog.length) evtPointer = 0;
        // A full ring drops its oldest row, so the pointers never meet with alarms queued.
        if (evtPointer == readPointer) readPointer = (readPointer + 1) % eventLog.length;
    }

    /**
     * Modbus TCP frame: transaction id in bytes 0-1 (set per poll), protocol 0, length 6, unit 1,
     * and function 3 reading 10 registers from address 0.
     */
    byte[] request = {0,0, 0,0, 0,6, 1, 3, 0,0, 0,10};
    int reqId = 0;
        /**
         * A 29-byte reply is the 9-byte header (MBAP, function, byte count) plus the 20 data
         * bytes.
         */
        byte[] resp = new byte[29];
    public static byte[] bmsVal = new byte[20];
    public static boolean bmsCommOK = false;

    private int requestData() throws Exception
    {
        reqId++;
        // Only the low 16 bits of reqId go on the wire, so the id wraps after 65535.
        request[0] = (byte)(reqId >>> 8);
        request[1] = (byte)(reqId & 0xFF);
        out.write(request);

        // Waits for the whole reply; a closed link throws, and the poll reconnects.
        new DataInputStream(in).readFully(resp);
        bmsCommOK = true;
        System.arraycopy(resp, 9, bmsVal, 0, 20);
        return 1;        
    }
}
