/*
 * Drives a device over a serial line with a command and reply protocol in ASCII hex text, and
 * mirrors its readings into a VirtualUps. Commands start with 0x85 plus an address and a command
 * letter; write commands carry hex fields and a four-digit checksum. accept collects reply bytes,
 * restarting at each byte 5, until the length expected for the pending command is reached. decode
 * then updates vu and reports link, blackout and overload state through NetMan.cs. The socket
 * methods rebuild two bit masks from vu and send them.
 */
package com.galberio.nsio;

import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.setup.Configuration;
import com.galberio.snmp.SNMPv3;

import java.io.InputStream;
import java.io.PrintStream;

public class IRSER extends Protocol 
{
    private VirtualUps vu;
    public static final byte[] deviceName = "MSW".getBytes();

    public IRSER(String port, PrintStream log, VirtualUps vu, int speed)
    {
        this.vu = vu;

        try
        {
            // speed is given in hundreds of baud, so 96 opens the port at 9600.
            serial = new Serial(port, speed * 100, 8, 1, 0, true, this, log);
        }
        catch(Exception e) 
        {
            NetMan.logger.error(null, e);
        }

        serial.setParams(20, 5, System.out, true);
        int rTime = 0;

        try
        {
            // The configured value is in seconds, so "5" gives 5000 ms. A parse failure is logged
            // and leaves rTime at 0.
            rTime = Integer.parseInt(new String(Configuration.dataUPSConf[2])) * 1000;
        }
        catch(Exception e) 
        {
            NetMan.logger.error(null, e);
        }

        // resetTime is already 3000 here because field initializers run before the constructor
        // body, so the reset pause is never shorter than 3 s: "2" gives 2000, which stays 3000.
        resetTime = Math.max(rTime, resetTime);
    }

    private byte[] rxBuffer = new byte[128];
    private byte rxByte;
    private int rxPointer;
    private int replyLength = 0;

    /**
     * The expected reply length is chosen by the command letter in data[1]: '3' needs 74 bytes,
     * '?' 22, 'V' 46. Any other letter, such as the 'a', 'b' and 'r' write commands, needs 2.
     */
    private void setReplyLength(byte[] data)
    {
        switch(data[1])
        {
        case '3': 
            replyLength = 74;
            break;

        case '?': 
            replyLength = 22;
            break;

        case 'V': 
            replyLength = 46;
            break;
        default: 
            replyLength = 2;
        }
    }

    // returns 0 when a complete answer was decoded, 1 when more data is needed, 2 on error
    public int accept(byte[] data, InputStream buffer)
    {
        try
        {
            // Bytes after a completed reply stay in the stream for the next call. An empty stream
            // just asks for more.
            if (buffer.available() == 0) return 1;

            while(buffer.available() > 0) 
            {
                rxByte = (byte)buffer.read();

                // Byte 5 starts a reply and restarts the frame at slot 1. The hex digits decode
                // reads are ASCII characters, so they never equal 5.
                if (rxByte == 5)
                {
                    rxBuffer[0] = rxByte;
                    rxPointer = 1;
                }
                else
                {
                    rxBuffer[rxPointer] = rxByte;
                    rxPointer++;
                }

                setReplyLength(data);

                // The frame is complete only at exactly replyLength. decode reads it in place, and
                // the method returns 0 without reading further bytes.
                if (rxPointer == replyLength)
                {
                    NetMan.cs.commResumed();
                    decode(data, rxBuffer);
                    return 0;
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Comm error", e);
            rxPointer = 0;
            return 2;
        }

        return 1;
    }

    private void decode(byte[] req, byte[] risp)
    {
        // decode1 field n sits at offset 2+2n, so pair 2 carries the blackout bits (bit 0 side A,
        // bit 1 side B). Offsets 8 and 9 (pair 3) carry the eight overload bits.
        if (req[1] == '?')
        {
            vu.HOLEA = decode1(risp, 0);
            vu.HOLEB = decode1(risp, 1);
      
            // A raw value of 1 maps to 0; others scale by 11, so raw 3 gives 33 and raw 0 gives 0.
            if (decode1(risp, 4) == 1)
            {
                vu.PHASEDIFF = 0;
            }
            else
            {
                vu.PHASEDIFF = decode1(risp, 4) * 11;
            }

            vu.BLACKB = ((decode1(risp, 2) & 2) == 2);
            vu.BLACKA = ((decode1(risp, 2) & 1) == 1);
      
            if (!vu.BLACKA && !vu.BLACKB)
            {
                vu.SENTRALARM = 0;
                NetMan.cs.endirmsBlackout();
            }
            else
            {
                vu.SENTRALARM = 2;
                NetMan.cs.irmsBlackout();
            }

            for(int i = 0; i < 8; i++) 
            {
                // Bit i of the mask belongs to output i, so 0x05 flags outputs 0 and 2.
                vu.OVERLOADI[i] = ((ASCII2hex(risp[8], risp[9]) >> i & 1) == 1);
            }

            vu.ALARMOVERLOAD = (vu.OVERLOADI[0] || vu.OVERLOADI[1] || vu.OVERLOADI[2] || vu.OVERLOADI[3] 
                || vu.OVERLOADI[4] || vu.OVERLOADI[5] || vu.OVERLOADI[6] || vu.OVERLOADI[7]);

            if (vu.ALARMOVERLOAD) 
                NetMan.cs.irmsOverload();
            else 
                NetMan.cs.endirmsOverload();

            vu.THRESHOLDI = decode2(risp, 5);
            vu.THRESHOLDHOLE = decode1(risp, 7);
        }
        else if (req[1] == 'V')
        {
            // A non-empty override replaces the test number, cut to 16 characters. The cut is also
            // written back to NetMan.OVERRIDE_SERIAL.
            if (NetMan.OVERRIDE_SERIAL.length() > 0)
            {
                if (NetMan.OVERRIDE_SERIAL.length() > 16) 
                    NetMan.OVERRIDE_SERIAL = NetMan.OVERRIDE_SERIAL.substring(0, 16);
                vu.TESTNUMBER = NetMan.OVERRIDE_SERIAL.getBytes();
            }

            vu.UPSMODEL = deviceName;
            SNMPv3.SYS_OBJECT_ID = 404;
    
            String v = "";
    
            // Twenty hex pairs at offsets 2 to 41 each give one character, so "41" yields 'A'.
            for(int i = 2; i < 42; i += 2)
                v = v + (char)ASCII2hex(risp[i], risp[(i + 1)]);

            try
            {
                vu.UPSSWVERSION = v.getBytes();
            }
            catch(Exception e) 
            {
            }
        }
        else if (req[1] == '3')
        {
            // Voltages are 16-bit raw values scaled by 0.12 and truncated, so raw 1917 gives 230.
            vu.OUTPUTVOLTAGE = ((int)(decode2(risp, 0) * 0.12D));
            vu.OUTPUTVOLTAGE2 = ((int)(decode2(risp, 2) * 0.12D));
            vu.INPUTFREQUENCY = decode2(risp, 4);

            // The raw value is divided into 2500000, so raw 50000 gives 50.0. A raw 0 is left as 0
            // instead of being divided.
            if (vu.INPUTFREQUENCY != 0.0F) 
                vu.INPUTFREQUENCY = (2500000.0F / decode2(risp, 4));
            
            vu.INPUTFREQUENCY2 = decode2(risp, 6);

            if (vu.INPUTFREQUENCY2 != 0.0F)
                vu.INPUTFREQUENCY2 = (2500000.0F / decode2(risp, 6));
    
            // For output i, the state masks sit at offsets 66 to 69. The current is a 24-bit value
            // at offset 18+6i; its truncated square root times 31/200 gives IOUT, so raw 40000
            // gives 31. The load is IOUT times the second voltage when ONB[i] is set, otherwise
            // the first, over 10: 31 and 230 give 713.
            for(int i = 0; i < 8; i++)
            {
                vu.OUTNOTACTIVE[i] = ((ASCII2hex(risp[66], risp[67]) >> i & 1) == 1);
                vu.ONB[i] = ((ASCII2hex(risp[68], risp[69]) >> i & 1) == 1);
                vu.IOUT[i] = ((int)(Math.sqrt(decode3(risp, 8 + 3 * i)) * 31.0D / 200.0D));
                vu.OUTPUTLOADS[i] = (vu.IOUT[i] * (vu.ONB[i] ? vu.OUTPUTVOLTAGE2 : vu.OUTPUTVOLTAGE) / 10);
            }
        }
    }

    int resetTime = 3000;

    public void resetSocket(final byte pos) throws Exception
    {
        // Only output pos changes. Both masks are rebuilt from the full arrays, so every other
        // output's state is resent unchanged.
        vu.OUTNOTACTIVE[pos] = true;
        byte onb = 0;

        // Each step shifts right and then sets bit 7, so entry 0 ends in bit 0 once eight entries
        // are packed. ONB = {true, then seven false} gives 0x01, matching the bit order decode
        // reads.
        for(int i = 0; i < vu.ONB.length; i++) 
        {
            onb = (byte)(((onb & 0xFF) >>> 1));
            if (vu.ONB[i]) onb = (byte)(onb | 0x80);
        }

        byte outnotactive = 0;

        for(int i = 0; i < vu.OUTNOTACTIVE.length; i++) 
        {
            outnotactive = (byte)((outnotactive & 0xFF) >>> 1);
            if (vu.OUTNOTACTIVE[i]) outnotactive = (byte)(outnotactive | 0x80);
        }

        asyncExecute(rele(0, outnotactive, onb));

        // After resetTime the output is cleared, and the masks are rebuilt from vu as it is then,
        // so changes made during the pause are kept.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(resetTime);
                    vu.OUTNOTACTIVE[pos] = false;
                    byte onb = 0;

                    for(int i = 0; i < vu.ONB.length; i++) 
                    {
                        onb = (byte)(((onb & 0xFF) >>> 1));
                        if (vu.ONB[i]) onb = (byte)(onb | 0x80);
                    }

                    byte outnotactive = 0;

                    for(int i = 0; i < vu.OUTNOTACTIVE.length; i++) 
                    {
                        outnotactive = (byte)((outnotactive & 0xFF) >>> 1);
                        if (vu.OUTNOTACTIVE[i]) outnotactive = (byte)(outnotactive | 0x80);
                    }

                    asyncExecute(rele(0, outnotactive, onb));
                }
                catch(Exception e) 
                {
                    NetMan.logger.error(null, e);
                }
            }
        });

        t.start();
    }

    public void changeSocket(byte pos, byte val, byte inOut) throws Exception
    {
        // val 1 sets the flag and any other value clears it. inOut 0 picks OUTNOTACTIVE; any other
        // value picks ONB.
        if (val == 1) 
        {
            if (inOut == 0) 
                vu.OUTNOTACTIVE[pos] = true;
            else 
                vu.ONB[pos] = true;
        }
        else if (inOut == 0) 
            vu.OUTNOTACTIVE[pos] = false;
        else 
            vu.ONB[pos] = false;

        byte onb = 0;

        for(int i = 0; i < vu.ONB.length; i++) 
        {
            onb = (byte)(((onb & 0xFF) >>> 1));
            if (vu.ONB[i]) onb = (byte)(onb | 0x80);
        }

        byte outnotactive = 0;

        for(int i = 0; i < vu.OUTNOTACTIVE.length; i++) 
        {
            outnotactive = (byte)((outnotactive & 0xFF) >>> 1);
            if (vu.OUTNOTACTIVE[i]) outnotactive = (byte)(outnotactive | 0x80);
        }

        asyncExecute(rele(0, outnotactive, onb));
    }

    /**
     * Sends the given masks as they are, without updating vu. The next '3' reply rewrites
     * OUTNOTACTIVE and ONB in vu.
     */
    public void changeAtomic(byte outnotactive, byte onb) throws Exception
    {
        asyncExecute(rele(0, outnotactive, onb));
    }

    public byte[] realTime(int addr)
    {
        byte[] cmd = {
            (byte)(0x85 + addr), '3'
        };
        return cmd;
    }

    public byte[] status(int addr)
    {
        byte[] cmd = {
            (byte)(0x85 + addr), '?'
        };
        return cmd;
    }

    /**
     * Ten bytes: address, 'a', two hex digits per mask, and four checksum digits that checkSum
     * fills in.
     */
    private byte[] rele(int addr, byte releOut, byte releIn)
    {
        byte[] cmd = { (byte)(0x85 + addr), 'a', 
            highHex(releOut), lowHex(releOut), highHex(releIn), lowHex(releIn), 0, 0, 0, 0 };
        checkSum(cmd);
        return cmd;
    }

    /**
     * Twelve bytes: address, 'b', four hex digits of the low 16 bits of sogliaI, two of blackOut,
     * then the checksum.
     */
    public byte[] set(int addr, int sogliaI, int blackOut)
    {
        byte[] bsogliaI = intHex(sogliaI);
        byte[] cmd = { (byte)(0x85 + addr), 
            'b', bsogliaI[0], bsogliaI[1], bsogliaI[2], bsogliaI[3],
            highHex((byte)blackOut), lowHex((byte)blackOut), 0, 0, 0, 0 };
        checkSum(cmd);
        return cmd;
    }

    /**
     * Sixteen bytes: output as two hex digits, shutdown and restore as four each, then the
     * checksum. The finished command is also printed to standard output.
     */
    public byte[] shutdownRestore(int addr, byte output, int shutdown, int restore)
    {
        byte[] bout = intHex(shutdown);
        byte[] bres = intHex(restore);
        byte[] cmd = {(byte)(0x85 + addr), 'r', highHex(output), lowHex(output), bout[0], bout[1], bout[2], bout[3], bres[0], bres[1], bres[2], bres[3], 0, 0, 0, 0 }; checkSum(cmd); System.out.println(new String(cmd));
        return cmd;
    }

    public byte[] releaseVersion(int addr)
    {
        byte[] cmd = { (byte)(0x85 + addr), 'V' };
        return cmd;
    }

    /**
     * Offsets skip the first two reply bytes, so field n starts at 2+2n. decode2 and decode3 read
     * 4 and 6 hex digits from there, big-endian, so their fields span the next one or two n.
     */
    private int decode1(byte[] msg, int addr)
    {
        addr *= 2;
        addr += 2;
        return ASCII2hex(msg[addr], msg[(addr + 1)]);
    }

    private int decode2(byte[] msg, int addr)
    {
        addr *= 2;
        addr += 2;
        return ASCII2hex(msg[addr], msg[(addr + 1)]) * 256 + ASCII2hex(msg[(addr + 2)], msg[(addr + 3)]);
    }

    private int decode3(byte[] msg, int addr)
    {
        addr *= 2;
        addr += 2;
        return ASCII2hex(msg[addr], msg[(addr + 1)]) * 65536 + ASCII2hex(msg[(addr + 2)], msg[(addr + 3)]) * 256 + ASCII2hex(msg[(addr + 4)], msg[(addr + 5)]);
    }

    /**
     * Takes two uppercase hex digits, so "3F" gives 3*16+15 = 63. Bytes from 'A' on lose 55 and
     * others lose 48, so lowercase letters would give values above 15.
     */
    private int ASCII2hex(byte hi, byte lo)
    {
        if (65 <= hi) 
            hi = (byte)(hi - 55);
        else 
            hi = (byte)(hi - 48);
      
        if (65 <= lo)
            lo = (byte)(lo - 55);
        else 
            lo = (byte)(lo - 48);

        return hi * 16 + lo;
    }

    /**
     * Maps the bytes just past '9' (58 to 63) to 'A' to 'F' and passes others through, so
     * uppercase hex text is left unchanged.
     */
    private byte hex2ASCII(byte b)
    {
        switch(b)
        {
        case 58: 
            return 65;
        case 59: 
            return 66;
        case 60: 
            return 67;
        case 61: 
            return 68;
        case 62: 
            return 69;
        case 63: 
            return 70;
        }

        return b;
    }

    /**
     * ORing a nibble with 0x30 gives '0' to '?', which hex2ASCII then fixes: 0xB becomes 59 and
     * then 'B'.
     */
    private byte lowHex(byte b)
    {
        b = (byte)(b & 0xF);
        b = (byte)(b | 0x30);
        return hex2ASCII(b);
    }

    private byte highHex(byte b)
    {
        // The shift sign-extends negative bytes, but lowHex masks to four bits, so 0xA5 gives 'A'.
        b = (byte)(b >> 4);
        return lowHex(b);
    }

    private byte[] intHex(int i)
    {
        byte[] r = new byte[4];
        // Only the low 16 bits are kept, zero-padded to four uppercase digits: 300 gives "012C"
        // and -1 gives "FFFF".
        String hex = Integer.toHexString(i & 0xFFFF);

        while(hex.length() < 4)
            hex = "0" + hex;

        hex = hex.toUpperCase();
        r[0] = hex2ASCII((byte)hex.charAt(0));
        r[1] = hex2ASCII((byte)hex.charAt(1));
        r[2] = hex2ASCII((byte)hex.charAt(2));
        r[3] = hex2ASCII((byte)hex.charAt(3));
        return r;
    }

    private byte[] check(byte[] risp)
    {
        if (risp == null) 
            return null;
        // Rejects a buffer whose first byte has bit 7 set, as the first byte of every command
        // built here does for addresses 0 to 122.
        if ((risp[0] & 0x80) == 128) 
            return null;
      
        return risp;
    }

    private void checkSum(byte[] b)
    {
        int sum = 0;

        // The sum covers every byte but the last. The checksum slots are still 0, so it equals the
        // sum of the command bytes, kept to 16 bits. For example, rele(0, 0x01, 0x00) sums
        // 0x85+'a'+'0'+'1'+'0'+'0' = 0x1A7 and writes "01A7".
        for(int i = 0; i < b.length - 1; i++) 
            sum += (b[i] & 0xFF);

        String hex = Integer.toHexString(sum & 0xFFFF);
        hex = hex.toUpperCase();

        while(hex.length() < 4)
            hex = "0" + hex;

        b[(b.length - 4)] = hex2ASCII((byte)hex.charAt(0));
        b[(b.length - 3)] = hex2ASCII((byte)hex.charAt(1));
        b[(b.length - 2)] = hex2ASCII((byte)hex.charAt(2));
        b[(b.length - 1)] = hex2ASCII((byte)hex.charAt(3));
    }
}
