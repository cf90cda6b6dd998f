/*
 * Runs a serial request and reply protocol whose frames start with two 0xAA bytes, carry a length
 * byte at index 8 and end with two bytes handled by Integrity. The builder methods make the
 * outgoing frames. accept takes a request frame and the input stream, rebuilds one reply in
 * rxBuffer across as many calls as needed, checks it and passes it to decode. decode chooses the
 * reply type by bytes 6 and 7 and writes the values into the shared VirtualUps and into state
 * calls on NetMan.cs. A 0x83 or 0x23 reply can set STRINGMONITOR, which changes how every later
 * 0x90 reply is parsed.
 */
package com.galberio.nsio;

import com.fenlavan.system.ArrayUtils;
import com.galberio.NetMan;
import com.galberio.UdpLegacyServer;
import com.galberio.data.VirtualUps;
import com.galberio.setup.Configuration;

import java.io.InputStream;
import java.io.PrintStream;

public class SISER extends Protocol {

    /**
     * Target of every value decode extracts; the object is passed in and other code reads it.
     */
    protected VirtualUps vu;

    /**
     * Passes itself to Serial along with the log stream; a failure there is only printed, and
     * setParams is still called on serial afterwards.
     */
    public SISER(String port, PrintStream log, VirtualUps vu, int speed) {
        this.vu = vu;
        try {
            // The second argument is speed times 100, so a speed of 96 gives 9600.
            serial = new Serial(port, (speed*100), 8, 1, 0, true, this, log);
        } catch (Exception e) {
            e.printStackTrace();
        }

        serial.setParams(20, 5, System.out, true);
    }

    /**
     * Receive state kept between calls to accept, because one reply may arrive over several calls.
     */
    byte[] rxBuffer = new byte[200];
    byte rxByte;
    /**
     * Next write index into rxBuffer; it is left at the end of a finished frame and set back to 2
     * when the next 0xAA 0xAA pair is seen.
     */
    int rxPointer;
    /**
     * Bytes still missing from the frame. Starting at 200 keeps a leading 0xAA pair from
     * restarting the first frame, which is read from index 0 until the length byte at index 8 sets
     * the real count.
     */
    int counter = 200;
    /**
     * True when the byte just read was 0xAA, so two in a row can be spotted.
     */
    boolean prevAA;

    @Override
    public int accept(byte[] data, InputStream buffer) {

        // These bytes match the frame built by reRegistration; for that request nothing is read,
        // and the method waits one second and returns 0.
        if ((data[6] == 0) && (data[7] == 4)) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        try { //per evitare il NullPointerException nel caso ci sia problema sulla linea seriale
            // Returns 1 when nothing has arrived yet.
            if (buffer.available() == 0) {
                return 1;
            }

            // Stops as soon as one frame is complete, so any bytes after it stay in the stream for
            // the next call.
            while (buffer.available() > 0) {
                rxByte = (byte) buffer.read();

                if (rxByte == (byte) 0xAA) { //per accelerare; deve sincronizzarsi
                    // A second 0xAA restarts the frame only when fewer than 3 bytes were still
                    // expected, which is true after a finished or failed frame, where counter is 0
                    // or below. Example: after a 22-byte frame, 0xAA stores at index 22 with
                    // counter -1, and the next 0xAA moves both header bytes to indexes 0 and 1 and
                    // sets rxPointer to 2.
                    if (prevAA && counter < 3) {
                        rxBuffer[0] = rxBuffer[1] = rxByte;
                        rxPointer = 2;
                        continue;
                    } else {
                        prevAA = true;
                    }
                } else {
                    prevAA = false;
                }

                rxBuffer[rxPointer] = rxByte;
                rxPointer++;
                counter--;

                // Worked example: a length byte of 0x0B gives counter 13, so the frame completes
                // at rxPointer 22, which is 9 + 11 + 2. A length of 0 gives the 11-byte frames
                // built below. A length above 189 runs past the 200-byte rxBuffer: the exception
                // is caught below, returned as 2, and the next 0xAA 0xAA starts a frame again.
                if (rxPointer == 9) {
                    counter = (rxByte & 0xFF) + 2; //il messaggio è composto da 11 o piu, byte e la lunghezza frame si trova al 9° (idx 8); quindi arrivati li lo leggo e mi segno che mancano altri 2 byte.
                }

                // A complete frame returns 0 or 2 without resetting rxPointer or counter, so the
                // next reply is only aligned by its 0xAA 0xAA header.
                if (counter == 0) {
                    if (checkIntegrity(rxBuffer, rxPointer)) {
                        if (decode(data, rxBuffer) == false) {
                            return 2;
                        }
                        else {
                            // Communication is reported as resumed only after the checksum passes
                            // and decode accepts the reply.
                            NetMan.cs.commResumed();
                            return 0;
                        }
                    } else {
                        return 2;
                    }
                }
            } //while
        } catch (Exception e) {
            e.printStackTrace();
            // Setting counter to 0 lets the next 0xAA pair restart a frame at once.
            rxPointer = 0;
            counter = 0;
            return 2;
        }

        // The stream ran dry before the frame was complete; the partial frame stays in rxBuffer
        // for the next call.
        return 1;
    }

    /**
     * Hands the checksum test to Integrity with the number of bytes received, the two trailing
     * bytes included.
     */
    private boolean checkIntegrity(byte[] b, int size) {
        return Integrity.checkcheckSumPhoenixtec(b, size);
    }
    /**
     * Called on each built frame just before it is returned, and on sAddress after decode changes
     * it.
     */
    private void integrity(byte[] b) {
        Integrity.checkSumPhoenixtec(b);
    }

    /**
     * Returns false only for a 0x81 or 0x21 reply without 0x06 at index 9; any other pair of codes
     * returns true, and pairs with no case leave vu unchanged.
     */
    private boolean decode(byte[] req, byte[] resp) {
        switch (resp[6]) {
            case 0:
                switch (resp[7]) {
                    case (byte) 0x80:
                    case 0x20:
                        // Copies the 10 reply bytes at indexes 9 to 18 into the same places in the
                        // shared sAddress frame, keeping 0x21 at index 19, then redoes its
                        // integrity bytes.
                        System.arraycopy(resp, 9, sAddress, 9, 10);
                        integrity(sAddress);
                        break;
                    case (byte) 0x81:
                    case 0x21:
                        if (resp[9] != 0x06) {
                            return false;
                        }
                        break;
                }
                break;


            case 0x01:
                switch (resp[7]) {
                    case (byte) 0x80: //comandi dalla UPS
                        break;
                    case (byte) 0x81:
                        break;

                    case (byte) 0x82: //READ UPS STATUS
                        // In this layout each value is a big-endian pair, high byte first, built
                        // by word.
                        this.vu.SYSTEMTEMP = word(resp[9], resp[10]);
                        this.vu.OUTPUTVOLTAGE = word(resp[11], resp[12]);
                        this.vu.CURRENTTOGRID = word(resp[13], resp[14]);
                        this.vu.INPUTVOLTAGE = word(resp[15], resp[16]);
                        this.vu.OUTPUTLOAD = word(resp[19], resp[20]);
                        // Two words joined into 32 bits: words 0x0001 and 0x0002 give 65538; the
                        // sum is computed as int.
                        this.vu.BATTERYESTCHARG = (word(resp[23], resp[24]) << 16) + word(resp[25], resp[26]);
                        this.vu.BATTERYESTTIME = (word(resp[27], resp[28]) << 16) + word(resp[29], resp[30]);
                        this.vu.STATUSCODE[0] = resp[32];

                        // Status codes 0 to 3 each pick a NetMan.cs state; any other code is
                        // stored but calls nothing.
                        switch (this.vu.STATUSCODE[0]) {
                            case 0x00:  NetMan.cs.solarWait();
                                break;
                            case 0x01:  NetMan.cs.solarNormal();
                                break;
                            case 0x02:  NetMan.cs.solarFault();
                                break;
                            case 0x03:  NetMan.cs.solarPermanentFault();
                                break;
                        }

                        this.vu.B11 = resp[45]; //HIGH lastFault alta frequenza
                        this.vu.B12 = resp[46]; //LOW lastFault
                        this.vu.B13 = resp[47]; //Diagnostic 0
                        this.vu.B14 = resp[48]; //Diagnostic 1
                        break;

                    case (byte) 0x83:
                    case 0x23: //READ UPS ID
                        if (Configuration.isEnabledUDP()) UdpLegacyServer.updateSISERText(resp);

                        // A reply with 0x58 at index 9 and 1 at index 10 sets STRINGMONITOR;
                        // nothing here clears it again.
                        if (resp[9] == 0x58) {
                            if (resp[10] == 1) this.vu.STRINGMONITOR = true;
                        } else {
                            this.vu.IOCONFIGURATION = (char) resp[9];
                            this.vu.NOMINALPOWERVA = decodeBCDBinary(resp, 10, 6);
                            ArrayUtils.arraycopy(resp, 16, this.vu.UPSSWVERSION, 0, 5);
                            ArrayUtils.arraycopy(resp, 21, this.vu.UPSMODEL, 0, 16);
                            ArrayUtils.arraycopy(resp, 52, this.vu.TESTNUMBER, 0, 16);
                            this.vu.NOMINALPOWERW = decodeBCDBinary(resp, 69, 4);
                        }
                        break;

                    // Returns at once without reading the reply.
                    case (byte) 0x84:   return true;

                    case (byte) 0x90:   // String Monitor
                        if (Configuration.isEnabledUDP()) UdpLegacyServer.updateSISERBinary(resp);

                        // STRINGMONITOR picks between two layouts of the same reply, so an ID
                        // reply that sets it must be decoded before these frames are read as
                        // string data.
                        if (this.vu.STRINGMONITOR) {
                            boolean isAlarm = false;
                            this.vu.SALARMSLOG = this.vu.GALARMSLOG = 0;

                            for (int i = 0; i < 8; i++) {
                                // Bit i of index 9 is the alarm of string i: 0x05 marks strings 0
                                // and 2, and SALARMSLOG becomes 5.
                                this.vu.STRINGALARM[i] = ((resp[9] >>> i) & 1) != 0;
                                if (this.vu.STRINGALARM[i]) {
                                    isAlarm = true;
                                    this.vu.SALARMSLOG |= (1 << i); // Imposto tanti bit quante sono le stringhe con allarme
                                }
                                // This layout is little-endian: the low byte comes first, so word
                                // gets the higher index as its high byte.
                                this.vu.STRINGCURRENT[i] = word(resp[14 + i * 2], resp[13 + i * 2]);
                                this.vu.NUMSTRINGS[i] = word(resp[64 + i * 2], resp[63 + i * 2]);
                            }

                            this.vu.GENALARM = (short) word(resp[12], resp[11]);
                            // General alarm bits are ORed into GALARMSLOG, which was cleared
                            // above, so it holds only this frame's bits.
                            this.vu.GALARMSLOG |= this.vu.GENALARM; // Aggiungo eventuali allarmi generali
                            if (this.vu.GENALARM != 0) isAlarm = true;

                            if (isAlarm) NetMan.debugPrint("ALARM"); else NetMan.debugPrint("NORMAL");

                            if (isAlarm) {
                                // In this layout the status is set from the alarms alone instead
                                // of read from the reply: 0x02 with any alarm, else 0x01.
                                this.vu.STATUSCODE[0] = 0x02;  NetMan.cs.solarFault(); } else {this.vu.STATUSCODE[0] = 0x01;  NetMan.cs.solarNormal();}

                            this.vu.VREF = word(resp[30], resp[29]);
                            this.vu.INPUTVOLTAGE = word(resp[32], resp[31]);    // Solo Solare!!!
                            this.vu.TEMP1 = word(resp[34], resp[33]);
                            this.vu.TEMP2 = word(resp[36], resp[35]);
                            this.vu.ANAL1 = word(resp[46], resp[45]);
                            this.vu.ANAL2 = word(resp[48], resp[47]);
                            this.vu.DIPSWITCH = word(resp[52], resp[51]);
                            this.vu.GENIO = resp[53];
                            this.vu.NALARMS = word(resp[56], resp[55]);
                            this.vu.TGUASTO = word(resp[144], resp[143]);
                            // Tens digit times 10 plus units digit: bytes 2 and 5 give 25.
                            this.vu.TOLLERANZA = resp[146] * 10 + resp[145];    // Unità e decine da codificare
                            this.vu.SINIZ = resp[148] * 10 + resp[147];
                            this.vu.ABILUSCITE = resp[149];
                        } else {
                            // Without STRINGMONITOR the same reply is read as big-endian
                            // three-phase values, with the status byte at index 58.
                            this.vu.SYSTEMTEMP = word(resp[9], resp[10]);
                            this.vu.OUTPUTVOLTAGE = word(resp[11], resp[12]);
                            this.vu.OUTPUTVOLTAGE2 = word(resp[13], resp[14]);
                            this.vu.OUTPUTVOLTAGE3 = word(resp[15], resp[16]);
                            this.vu.OUTPUTCURRENT = word(resp[17], resp[18]);
                            this.vu.OUTPUTCURRENT2 = word(resp[19], resp[20]);
                            this.vu.OUTPUTCURRENT3 = word(resp[21], resp[22]);
                            this.vu.CURRENTTOGRID = word(resp[23], resp[24]);
                            this.vu.CURRENTTOGRID2 = word(resp[25], resp[26]);
                            this.vu.CURRENTTOGRID3 = word(resp[27], resp[28]);
                            this.vu.INPUTVOLTAGE = word(resp[29], resp[30]);
                            this.vu.INPUTVOLTAGE2 = word(resp[31], resp[32]);
                            this.vu.INPUTVOLTAGE3 = word(resp[33], resp[34]);
                            this.vu.OUTPUTLOAD = word(resp[37], resp[38]);
                            this.vu.OUTPUTLOAD2 = word(resp[39], resp[40]);
                            this.vu.OUTPUTLOAD3 = word(resp[41], resp[42]);
                            this.vu.GRIDIMPEDANCE2 = word(resp[45], resp[46]);
                            this.vu.GRIDIMPEDANCE3 = word(resp[47], resp[48]);
                            this.vu.BATTERYESTCHARG = (word(resp[49], resp[50]) << 16) + word(resp[51], resp[52]);
                            this.vu.BATTERYESTTIME = (word(resp[53], resp[54]) << 16) + word(resp[55], resp[56]);
                            this.vu.STATUSCODE[0] = resp[58];
                            switch (this.vu.STATUSCODE[0]) {
                                case 0x00:  NetMan.cs.solarWait();
                                    break;
                                case 0x01:  NetMan.cs.solarNormal();
                                    break;
                                case 0x02:  NetMan.cs.solarFault();
                                    break;
                                case 0x03:  NetMan.cs.solarPermanentFault();
                                    break;
                            }
                            this.vu.GVFAULTVALUE = word(resp[59], resp[60]);
                            this.vu.GFFAULTVALUE = word(resp[61], resp[62]);
                            this.vu.TMPFAULTVALUE = word(resp[65], resp[66]);
                            this.vu.PVFAULTVALUE = word(resp[67], resp[68]);
                            this.vu.GFCIFAULTVALUE = word(resp[69], resp[70]);
                            this.vu.B11 = resp[71]; //HIGH lastFault alta frequenza
                            this.vu.B12 = resp[72]; //LOW lastFault
                            this.vu.B13 = resp[73]; //Diagnostic 0
                            this.vu.B14 = resp[74]; //Diagnostic 1
                        }
                        break;
                } //switch(resp[7])
        } //switch(resp[6])
        return true;
    }

    /* Ri-presentazione
     * Quando si desidera una nuova connessione con un'interfaccia wireless in precedenza persa.
     * */
    public byte[] reRegistration() {
        // Bytes 6 and 7 of this frame are what accept checks before waiting instead of reading a
        // reply.
        byte[] b =  {(byte) 0xAA, (byte) 0xAA, 0x01, 0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00};
        integrity(b);
        return b;
    }
    //OFF-LINE Enquiry
    public byte[] offlineEnquiry() {
        // Like the other fixed requests, it has length 0, so it is 11 bytes long, and a new array
        // is built on each call.
        byte[] b = {(byte) 0xAA, (byte) 0xAA, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        integrity(b);
        return b;
    }

    //SEND ADDRESS

    static byte sAddress[] = {(byte) 0xAA, (byte) 0xAA, 0x01 ,0x00 ,0x00 ,0x00 ,0x00 ,0x01 ,0x0B, 0x00,
        0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x21 ,0x00 ,0x00};

    /**
     * Returns the single shared static array, not a copy; decode rewrites bytes 9 to 18 and the
     * integrity bytes of it when a 0x80 or 0x20 reply arrives.
     */
    public byte[] sendAddress() {
       return sAddress;
    }

    //READ DESCRIPTION
    public byte[] readDescription() {
        // Index 5 holds 0x21, the same value kept at index 19 of sAddress; the read requests
        // differ only in byte 7.
        byte[] b = {(byte) 0xAA, (byte) 0xAA, 0x01, 0x00, 0x00, 0x21, 0x01, 0x00, 0x00, 0x00, 0x00};
        integrity(b);
        return b;
    }

    //READ READ WRITE DESCRIPTION
    public byte[] readWriteDescription() {
        byte[] b = {(byte) 0xAA, (byte) 0xAA, 0x01, 0x00, 0x00, 0x21, 0x01, 0x01, 0x00, 0x00, 0x00};
        integrity(b);
        return b;
    }

    //READ READ ONLY DESCRIPTION
    public byte[] readOnlyDescription() {
        byte[] b = {(byte) 0xAA, (byte) 0xAA, 0x01, 0x00, 0x00, 0x21, 0x01, 0x10, 0x00, 0x00, 0x00};
        integrity(b);
        return b;
    }

    //READ ID
    public byte[] readID() {
        byte[] b = {(byte) 0xAA, (byte) 0xAA, 0x01, 0x00, 0x00, 0x21, 0x01, 0x03, 0x00, 0x00, 0x00};
        integrity(b);
        return b;        
    }

    //READ SET
    public byte[] readSet() {
        byte[] b = {(byte) 0xAA, (byte) 0xAA, 0x01, 0x00, 0x00, 0x21, 0x01, 0x04, 0x00, 0x00, 0x00};
        integrity(b);
        return b;        
    }


    public int word(byte h, byte l) {
        // Masking with 0xFF stops sign extension, so the result stays in 0 to 65535: h 0x01 and l
        // 0x2C give 300, and h 0x80 gives 32768, not a negative number.
        return ((h & 0xFF) * 256) + (l & 0xFF);
    }


}
