package com.galberio.nsio;

import com.fenlavan.system.ArrayUtils;
import com.galberio.data.VirtualUps;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Answers GPSER frames for a virtual UPS from the VirtualUps fields; isGPSER decides whether 'C'
 * and 'T' commands are forwarded unchanged or rebuilt as SENTR commands.
 */
public class VirtualGPSER extends Protocol implements Runnable {
    private InputStream inputStream;
    private OutputStream outputStream;
    private VirtualUps vu;
    /**
     * The response arrays below are reused for every reply and patched in place, so their contents
     * carry over between requests.
     */
    private byte[] rxBuffer = new byte[128];
    private byte rxByte;
    private int rxPointer;
    private boolean isGPSER;
    //
    // GPSER VirtualUPS Protocol responses
    //
    private byte[] NA = {0x02, 0x21, 0x20, 0x15, 0x00, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03}; 
    private byte[] GI = {0x02, 0x21, 0x20, 0x47, 0x49, 0x33, 0x38, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
    
    private byte[] GN = {0x02, 0x21, 0x20, 0x47, 0x4E, 0x31, 0x36, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
    
    private byte[] RS1 = {0x02, 0x21, 0x20, 0x52, 0x53, 0x32, 0x34, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
    
    private byte[] RS2 = {0x02, 0x21, 0x20, 0x52, 0x53, 0x32, 0x3A, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
    
    private byte[] RS3 = {0x02, 0x21, 0x20, 0x52, 0x53, 0x33, 0x3A, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 
                        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
    
    private byte[] CX = {0x02, 0x21, 0x20, 0x43, 0x00, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03}; 
    private byte[] TX = {0x02, 0x21, 0x20, 0x54, 0x42, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03}; 
    byte src;
    byte dest;

    /**
     * Serves port from vu; the commands go on to the device through serial. log is not used.
     */
    public VirtualGPSER(String port, PrintStream log /*not used*/, VirtualUps vu, Serial serial, boolean isGPSER) {      
        this.vu = vu;
        this.isGPSER = isGPSER;
        this.serial = serial;
        try {
            inputStream = Serial.open(port, 9600);
            outputStream = new FileOutputStream(port);
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    @Override
    public void run() {
        // Polls every 50 ms; an interrupt is ignored, so the loop never ends.
        while(true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                //it's ok
            }
            accept(null, inputStream);
        }
	}
	
	/**
	 * Always returns 0. A frame runs from 0x02 through 0x03; a new 0x02 restarts it at index 0.
	 */
	@Override
    public int accept(byte[] data, InputStream buffer){
        try {
            if (buffer.available() == 0) return 0;
            do {
                // If input runs out before 0x03, the partial frame stays in rxBuffer and
                // rxPointer, so the next call continues it.
                if(buffer.available() <= 0) return 0;
                rxByte = (byte) buffer.read();
                if (rxByte == 0x02) {
                    rxBuffer[0] = rxByte;
                    rxPointer = 1;
                } else {
                    // On overflow writing resumes at index 10, keeping the header and letting the
                    // read go on until 0x03 arrives.
                    if (rxPointer >= rxBuffer.length) rxPointer = 10;//mi stoppo se finisce la memoria e dico che ho ricevuto anche se non e' vero
                    rxBuffer[rxPointer] = rxByte;
                    rxPointer++;
                }
            } while (rxByte != 0x03);//fine frame
            // Only frames whose size matches the count in byte 6 and whose integrity bytes verify
            // are handled; others get a NAK with code '3'.
            if (checkLength(rxBuffer, rxPointer) && checkIntegrity(rxBuffer, rxPointer)) encode(rxBuffer);
            else outputStream.write(nak((byte) '3'));//Invio NAK
            return 0;
        } catch(Exception e)  {
            e.printStackTrace();
        }
        return 0;
    }
    
    private boolean checkLength(byte[] frame, int size) {
        // The expected size is byte 6 less 0x24, compared with the byte count including both 0x02
        // and 0x03.
        return (size == (frame[6] - 0x24));
    }
    
    /**
     * GI is always summed. Other requests may also be summed: the GI reply reports error control
     * '0' (byte 55), and a GPSER client then sums every request.
     */
    private boolean checkIntegrity(byte[] frame, int size) {
        if (frame[4] == 'I')
            return Integrity.checkcheckSum(frame, size);
        else
            return Integrity.checkcrc_ccitt(frame, size) || Integrity.checkcheckSum(frame, size);
    }
    
    private void integrity(byte[] frame) {
    	// Swaps the addresses so the reply goes back to the sender: request byte 2 becomes reply
    	// byte 1 and request byte 1 becomes reply byte 2. Set before Integrity.checkSum runs, so
    	// it sees the final frame.
    	frame[1] = dest;
    	frame[2] = src;    	
        Integrity.checkSum(frame);
    }
    
    private void send(byte[] resp) {
        try {
            integrity(resp);
            outputStream.write(resp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
     /**
      * Dispatches on the command letter at byte 3 and the subcommand at byte 4 of the received
      * frame.
      */
     private void encode(byte[] req) {
        src = req[1];
        dest = req[2];
        
        switch (req[3]) {
            case 'C' : {
                try {
                	// Forwarding errors are swallowed; the acknowledgement below is sent either
                	// way. The frame is passed on as a copy, since req is the receive buffer.
                	if(isGPSER)
                		serial.asyncExecute(Arrays.copyOf(req, rxPointer));
                	else
                        switch (req[4]) {
                        case 'D': {
                    		serial.asyncExecute(SENTR.commandDelete());
                    		break;
                    		}
                        case 'R': {
                        	// The restart delay goes out before the restore command; both are
                        	// 4-byte fields, at offsets 11 and 7.
                        	serial.asyncExecute(SENTR.setRestartDelay(decodeBinary(req, 11, 4)));
                        	serial.asyncExecute(SENTR.commandRestore(decodeBinary(req, 7, 4)));
                        	break;
                        	}
                        case 'S': {
                        	serial.asyncExecute(SENTR.commandShutdown(decodeBinary(req, 7, 4)));
                        	break;
                        	}
                    }
                } catch (Exception e) {}
                
                // 'D', 'R' and 'S' all fall through to the same acknowledgement, which echoes the
                // subcommand; anything else gets NAK '2'.
                switch (req[4]) {
                    case 'D':
                    case 'R':
                    case 'S': {
                        CX[4] = req[4];
                        send(CX);
                        break;
                    }
                    default: {
                        send(nak((byte)'2'));
                        break;
                    }
                 }
                break;
            }
            case 'G' : {
                switch (req[4]) {
                    case 'I' : {
                        // Serial and model are copied only while GI[7] still holds its initial
                        // byte, so they are taken once; the other fields refresh on every request.
                        if (GI[7] == 0x30) {//Innit copy sn e nome (default)
                            // copyString copies the whole source, so serial and model must fit 16
                            // bytes and the version 12, or they spill into the next field. Shorter
                            // ones are padded with spaces.
                            Arrays.fill(GI, 7, 39, (byte) ' ');
                            this.copyString(vu.TESTNUMBER, GI, 7);//Seriale in Bytes
                            this.copyString(vu.UPSMODEL, GI, 23);//Model in Bytes
                        }
                        Arrays.fill(GI, 39, 51, (byte) ' ');
                        this.copyString(vu.UPSSWVERSION, GI, 39);//Version in Bytes
                        GI[51] = (byte) vu.IOCONFIGURATION;//Input/Output Feature Code (refer to Table 7)
                        GI[52] = (byte) vu.UPSTYPE;//UPS Type Code (refer to Table 5)
                        GI[53] = (byte) vu.BOOSTCONF;//Boost Feature Code (refer to Table 6)
                        GI[54] = (byte) vu.BUCKCONF;//Buck Feature Code (refer to Table 6)
                        GI[55] = 0x30;//Reserved
                        GI[56] = (byte) vu.POWERSS;//Power Code (refer to Table 7)
                        GI[57] = (byte) vu.BATTERYBENCHES;//UPS Battery Class Code (refer to Table 8)
                        GI[58] = 0x30;//Reserved

                        send(GI);
                        break;
                    }
                    case 'N' : {
                        encodeBinary(GN, vu.NOMINALPOWERVA, 7, 5);//Nominal Apparent Power Ratings ( VA )
                        encodeBinary(GN, vu.NOMINALPOWERW, 12, 5);//Nominal Actual Power Ratings ( W )
                        encodeBinary(GN, vu.NOMINALBATTVOLT, 17, 3);//Nominal Battery Voltage ( V )
                        encodeBinary(GN, vu.NOMINALBATTCAP, 20, 3);//Nominal Battery Ampere Hour Rating ( Ah )
                        encodeBinary(GN, vu.NOMINALOUTVOLT, 23, 3);//Nominal Output Voltage ( V )
                        encodeBinary(GN, vu.NOMINALOUTFREQ, 26, 3);//Nominal Output Frequency ( Hz )
                        send(GN);
                        break;
                    }
                    default: {
                        send(nak((byte)'2'));
                        break;
                    }
                }
                break;
            }
            case 'R' : {
                switch (req[4]) {
                    case 'S': {
                        // Cleared to '0' so status bits from the previous reply don't stay set,
                        // and no status byte is taken for an STX or ETX.
                        RS1[7] = 0x30;
                        RS1[8] = 0x30;
                        RS1[9] = 0x30;
                        RS1[10] = 0x30;
                        RS1[11] = 0x30;
                        
                        RS1[7] |= vu.OUTPUTPOWERED?8:0;
                        RS1[7] |= vu.UPSLOCK?4:0;
                        RS1[7] |= vu.BATTERYWORK?2:0;
                        RS1[7] |= vu.BATTERYLOW?1:0;
                        RS1[8] |= DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS)?8:0;
                        RS1[8] |= vu.LINEINTERACTIVE?12:0;
                        RS1[8] |= vu.BOOSTACT?2:0;
                        RS1[8] |= vu.BUCKACT?1:0;
                        RS1[9] |= DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD)?8:0;
                        RS1[9] |= vu.BATTERYCHARGING?4:0;
                        RS1[9] |= vu.BATTERYCHARGED?2:0;
                        RS1[9] |= vu.REPLACEBATTERY?1:0;
                        RS1[10] |= vu.SHUTDOWNACTIVE?8:0;
                        RS1[10] |= vu.SHUTDOWNIMMIN?4:0;
                        RS1[10] |= vu.TESTINPROGRESS?2:0;
                        RS1[10] |= vu.BEEPERON?1:0;
                        RS1[11] |= vu.UPSFAILURE?8:0;
                        RS1[11] |= vu.ALARMOVERLOAD?4:0;
                        RS1[11] |= vu.ALARMTEMPERATUR?2:0;
                        // This bit is set whenever the UPS is not on battery.
                        RS1[11] |= vu.BATTERYWORK?0:1;
                        
                        // Casting truncates: a frequency of 49.9 is reported as 49.
                        encodeBinary(RS1, (int) vu.INPUTFREQUENCY, 12, 3);//Input Frequency ( Hz )
                        encodeBinary(RS1, vu.INPUTVOLTAGE, 15, 3);//AVERAGE Input Voltage ( V )
                        encodeBinary(RS1, (int) vu.OUTPUTFREQUENCY, 18, 3);//Output Frequency ( Hz )
                        encodeBinary(RS1, vu.OUTPUTVOLTAGE, 21, 3);//AVERAGE Output Voltage ( V )
                        encodeBinary(RS1, vu.OUTPUTLOAD, 24, 2);//Output Load ( % )
                        encodeBinary(RS1, (int) vu.BYPASSFREQUENCY, 26, 3);//Bypass Frequency ( Hz )
                        encodeBinary(RS1, vu.BYPASSVOLTAGE, 29, 3);//AVERAGE Bypass Voltage ( V )
                        encodeBinary(RS1, vu.BATTERYVOLTAGE, 32, 4);//Battery Voltage ( V )
                        encodeBinary(RS1, vu.BATTERYESTCHARG, 36, 2);//Estimated Battery Charge ( % )
                        encodeBinary(RS1, vu.BATTERYESTTIME, 38, 3);//Estimated Battery Time ( Min )
                        encodeBinary(RS1, vu.SYSTEMTEMP, 41, 2);//System Temperature ( °C )
                        // Longer replies reuse the RS1 fields: bytes 7 to 42 (36 bytes) go into
                        // RS2, then bytes 7 to 48 (42 bytes) of RS2 go into RS3, so RS2's phase
                        // fields must be encoded before that second copy.
                        if (vu.IOCONFIGURATION != '1') {//If Three Phase UPS add field per 3
                            encodeBinary(RS2, vu.INPUTVOLTAGE2, 43, 3);//AVERAGE Input Phase 2 Voltage ( V )
                            encodeBinary(RS2, vu.INPUTVOLTAGE3, 46, 3);//AVERAGE Input Phase 3 Voltage ( V )
                            //Copio da RS1 i dati comuni in RS2 a partire dalla 7 posizione, stesso target, partendo da 7, lunghezza 36 
                            ArrayUtils.arraycopy(RS1, 7, RS2, 7, 36);
                            if (vu.IOCONFIGURATION == '4') {//If Parallel UPS add field per 6
                                encodeBinary(RS3, vu.OUTPUTVOLTAGE2, 49, 3);//Average Output Phase 2 Voltage
                                encodeBinary(RS3, vu.OUTPUTLOAD2, 52, 2);//Output Phase 2 Load ( % )
                                encodeBinary(RS3, vu.BYPASSVOLTAGE2, 54, 3);//Bypass Phase 2 Voltage 
                                encodeBinary(RS3, vu.OUTPUTVOLTAGE3, 57, 3);//Average Output Phase 3 Voltage
                                encodeBinary(RS3, vu.OUTPUTLOAD3, 60, 2);//Output Phase 3 Load
                                encodeBinary(RS3, vu.BYPASSVOLTAGE3, 62, 3);//Bypass Phase 3 Voltage 
                                //Copio da RS2 in RS3 i dati comuni a partire dalla 7 posizione, lunghezza 42
                                ArrayUtils.arraycopy(RS2, 7, RS3, 7, 42);
                                send(RS3);
                                break;
                            }
                            send(RS2);
                            break;
                        }
                        send(RS1);
                        break;
                    }
                    default: {
                        send(nak((byte)'2'));
                        break;
                    }
               }
               break;
            }
            case 'T' : {
                try {
                	if(isGPSER)
                		serial.asyncExecute(Arrays.copyOf(req, rxPointer));
                	else
                		serial.asyncExecute(SENTR.testBattery());
                } catch (Exception e) {}
                // Sent with send(), like every other reply, so the addresses and checksum of TX
                // and of the NAK below are those of the request.
                TX[4] = req[4];
                send(TX);
                break;
            }
            default: {
                send(nak((byte)'1'));
                break;
            }
        }
    }  

    /**
     * Copies bstring.length bytes; the caller must make sure they fit in dest from destpos.
     */
    private void copyString(byte[] bstring, byte[] dest, int destpos){
        ArrayUtils.arraycopy(bstring, 0, dest, destpos, bstring.length);
    }

    private byte[] nak(byte code) {
        // Patches and returns the shared NA array, not a copy; the next nak call overwrites the
        // code.
        NA[4] = code;
        Integrity.crc_ccitt(NA);
        return NA;
    }
}
