/*
 * Runs a request/reply serial protocol with a power device and copies each decoded reply into a
 * shared VirtualUps, raising or clearing alarms through NetMan.cs along the way. The builder
 * methods make frames laid out as 0x02, 0x20, 0x21, two command letters, a two-character length
 * ('0' plus the data byte count), the data from index 7, a four-byte error-control field and a
 * closing 0x03. accept gathers received bytes into fields that persist between calls until 0x03
 * arrives, checks the frame and hands it to decode, which dispatches on the two command letters.
 * The identification ("GI") reply has to be handled first, because it sets ERRORCONTRL and
 * UPSTYPE. Those two values decide how integrity fills outgoing frames and which reply layout
 * decode expects.
 */
package com.galberio.nsio;

import com.fenlavan.system.ArrayUtils;
import com.galberio.ModbusPDU;
import com.galberio.ModbusSTS;
import com.galberio.NetMan;
import com.galberio.UdpLegacyServer;
import com.galberio.data.VirtualUps;
import com.galberio.snmp.SNMPv3;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * La classe <b>GPSER3</b> verrà utilizzata per gestire il protocollo di
 * comunicazione GPSER3.
 * 
 */

@SuppressWarnings("StringConcatenationMissingWhitespace")
public class GPSER3 extends Protocol 
{
	/**
	 * Device model that decode writes into and that integrity and updateDeviceModel read;
	 * ERRORCONTRL and UPSTYPE in it steer both framing and parsing.
	 */
	protected VirtualUps vu;
	// buffer for data reception
	byte[] rxBuffer = new byte[128];
	/**
	 * Last byte read by accept; the receive loop stops when it equals 0x03, so the end byte is
	 * also stored in rxBuffer.
	 */
	byte rxByte;
	/**
	 * Next write index in rxBuffer. Like rxBuffer it survives between accept calls, so a frame
	 * split across several reads keeps building where it left off.
	 */
	int rxPointer;
	/** 
	 * 	Costruttore che accetta il puntatore alla struttura di gestione informazioni UPS.
	 * 
	 * @param	port	path della porta di comunicazione seriale
	 * @param	vu	tramite questo puntatore leggero' i dati dell'interfaccia
	 */
	public GPSER3(String port, PrintStream log, VirtualUps vu,int speed)
	{
		// The model is stored before the port is opened, so it is already set when the serial
		// layer calls back into accept.
		this.vu = vu;
		try 
		{
			// The speed argument is in hundreds of baud; for example, 96 opens the port at 9600.
			// The port is opened with 8 data bits and 1 stop bit, and this object is passed as the
			// receiver.
			this.serial = new Serial(port, speed * 100, 8, 1 ,0,  true,this, log);		
		} 
		catch (Exception e)
		{
			// A failure to open the port is only logged, and the constructor goes on to the
			// setParams call.
			logger.error(null, e);
		}
                // set parameters for port initialization
		this.serial.setParams(20, 5, System.out, true);
	}          
	
        /**
         * Returns 1 when no bytes are waiting or the stream runs dry before the 0x03 end byte, 2
         * when the integrity check fails or an exception is thrown, and otherwise decode's result
         * (0, or 3 for an unsupported command); communication is reported as resumed only after a
         * frame passes the check.
         */
        @Override
	public int accept(byte[] data, InputStream buffer)
	{
            try
            {
				// nothing to read
				if(buffer.available() == 0) return 1;
				// Reads one byte at a time. A 0x02 restarts the frame at index 0, and any other
				// byte, including stray bytes before the first 0x02, is appended at rxPointer.
				do
                {
                    // !! Assumptions:
                    //		- Does not handle character loss
                    //		- Device only talks when you ask it to ....

                    if (buffer.available() <= 0) return 1;
                    // InputStream.read returns -1 at end of stream; the cast turns that into the
                    // byte 0xFF, which is stored like data.
                    rxByte = (byte) buffer.read();
                    // A start byte seen in the middle of a frame throws away what was gathered so
                    // far, so only the bytes after the last 0x02 are decoded.
                    if (rxByte ==  0x02)
                    {
                        // received start character
                        rxBuffer[0] = rxByte;
                        rxPointer = 1;
                    }
                    else
                    {
                            // normal character in packet
                            if (rxPointer >= rxBuffer.length) rxPointer = 10;
                            // When rxPointer reaches 128 it is moved back to 10, so an overlong
                            // frame overwrites bytes from index 10 onward instead of writing past
                            // the end of the array.
                            rxBuffer[rxPointer] = rxByte;
                            rxPointer++;
                    }
				}
				// received end char - process packet
				while (rxByte != 0x03);
				
				// The one-argument check is used here. It tests the command letter and, only
				// before the link is up, the identification letters and the checksum.
				if (checkIntegrity(rxBuffer))
				{	
					// The caller's request bytes go to decode together with the received frame;
					// decode's 0x4D branch reads from them.
					int res = decode(data, rxBuffer);
					NetMan.cs.commResumed();
					return res;
				}
                // communication error
                else return 2;
            }
            catch (Exception e)
            {
				// Any exception, such as a failing available() or read(), becomes a communication
				// error (code 2) rather than propagating to the serial layer.
				e.printStackTrace();
				return 2;
            }
	}

	
	/**
	 * Bytes are signed in Java, so values from 0x80 upward count as negative and are rejected
	 * together with anything above 'Z'. For example, a NAK (0x15) at index 3 passes this first
	 * test.
	 */
	private boolean checkIntegrity(byte[] b) 
	{
		// tricky way to reduce comm errors
		if ((b[3] > 'Z') ||  (b[3] < 0)) return false;
		
		// if the device is not linked, verify the identification string
		switch (serial.getInitProgress())
		{
		case  0 : 
			// While init progress is 0, only a "GI" identification reply is accepted, so every
			// other reply is dropped until the link is established.
			if (b[3] != 'G' || b[4] != 'I') return false;
			// The checksum is computed over the field rxBuffer up to rxPointer, which at this
			// point is the whole frame including the end byte.
			return Integrity.checkcheckSum(rxBuffer, rxPointer);
		}
		
		// Once init progress is past 0, a frame is accepted on the command-letter test alone, and
		// no checksum or CRC is checked.
		return true;
	}


    /**
     * Checks for integrity of buffer.
     */
    private boolean checkIntegrity(byte[] b, int size)
    {
        // ERRORCONTRL comes from byte 55 of the identification reply: '1' selects CRC-CCITT, and
        // any other value, including the default before identification, selects the simple
        // checksum.
        if (vu.ERRORCONTRL == '1') return Integrity.checkcrc_ccitt(b, size);
        else return Integrity.checkcheckSum(b, size);

    }

    /**
     * Fills in the error control field of an outgoing frame.
     *
     * @param b frame to complete
     */
    private synchronized void integrity(byte[] b)
    {
        // The error-control field is always the four bytes just before the final 0x03. In a
        // 12-byte frame with no data, for example, those are indices 7 to 10. The method is
        // synchronized because the shared static request frames are rewritten in place.
        if (vu.ERRORCONTRL == '1')
        {
            // CRC field filled with 0xFF
            b[b.length - 5] = (byte) 0xFF;
            // In CRC mode the field is only set to 0xFF; the actual CRC is not computed here.
            b[b.length - 4] = (byte) 0xFF;
            b[b.length - 3] = (byte) 0xFF;
            b[b.length - 2] = (byte) 0xFF;
        } else Integrity.checkSum(b);
    }


    /**
     * Decodes a received frame and updates the virtual UPS.
     *
     * @param req  request data
     * @param resp received frame
     */
    private int decode(byte[] req, byte[] resp)
    {
        // A NAK carries its reason code as a character at index 4.
        if (resp[3] == 0x15) //received NAK
        {
            // Codes '5' and above are logged as a login/logout failure and set logFailed; they
            // then go on to the debug log and return 0.
            if ((char) resp[4] >= '5')
            {
                logger.info("Login/logout failed!");
                ModbusSTS.logFailed = true;
            }
            // Codes up to '2' return 3 ("not supported") to accept. Codes '3' and '4' are only
            // logged and return 0.
            if ((char) resp[4] <= '2')
            {
                logger.info("Command not supported!");
                return 3;
            }

            logger.debug("Ricevuto NAK {}, risposta completa: {}", (char) resp[4], new String(resp));
            return 0;
        }

        // Dispatch is on the first command letter (index 3), and most branches then switch again
        // on the second letter (index 4).
        switch (resp[3])
        {
            case 0x43: //C
                logger.info("Accepted command");
                // The second letter of an accepted command matches the one sent: D (delete), R
                // (restore) and S (shutdown) set slots 3, 2 and 1 from 14, which the builders
                // write, to 15.
                switch (resp[4])
                {
                    case 0x44:
                        ModbusPDU.commandStatus[3] = 15;
                        break;
                    case 0x52:
                        ModbusPDU.commandStatus[2] = 15;
                        break;
                    case 0x53:
                        ModbusPDU.commandStatus[1] = 15;
                        break;
                    default:
                        break;
                }
                // falls through
            case 0x54: //T
                // Both an accepted command and any 'T' reply mark slot 22, the slot testPanel sets
                // to 14 when it builds its frame.
                ModbusPDU.commandStatus[22] = 15;
                return 0;
            case 0x47:

                // The second letter picks between identification (I), nominal values (N) and
                // memory read (M).
                switch (resp[4])
                {
                    //------------------------------------
                    case 0x49:

                        // serial
                        ArrayUtils.arraycopy(resp, 7, vu.FACTORY_SN, 0, 16);
                        // The 16 serial bytes from resp[7..22] are always stored in FACTORY_SN,
                        // but a non-empty configured override replaces the reported serial in
                        // TESTNUMBER.
                        if (NetMan.OVERRIDE_SERIAL.length() > 0)
                        {
                            // The override is cut to 16 characters in the shared NetMan field
                            // itself, so the shortened value is what later readers see.
                            if (NetMan.OVERRIDE_SERIAL.length() > 16) NetMan.OVERRIDE_SERIAL = NetMan.OVERRIDE_SERIAL.substring(0, 16);
                            vu.TESTNUMBER = NetMan.OVERRIDE_SERIAL.getBytes();
                        } else vu.TESTNUMBER = vu.FACTORY_SN;

                        // check printability
                        for (int i = 0; i < vu.TESTNUMBER.length; i++)
                        {
                            // With no override, TESTNUMBER is the same array as FACTORY_SN, so
                            // these replacements with spaces also change FACTORY_SN.
                            if (vu.TESTNUMBER[i] < 32) vu.TESTNUMBER[i] = 32;
                            if (vu.TESTNUMBER[i] > 126) vu.TESTNUMBER[i] = 32;
                        }
                        // model, into a new array: updateDeviceModel may have shortened the old one
                        vu.UPSMODEL = Arrays.copyOfRange(resp, 23, 39);
                        // fw version
                        ArrayUtils.arraycopy(resp, 39, vu.UPSSWVERSION, 0, 12);

                        // Bytes 51 to 55 are single-character settings; ERRORCONTRL (byte 55) must
                        // be stored before the integrity calls below.
                        vu.IOCONFIGURATION = (char) resp[51];
                        vu.UPSTYPE = (char) resp[52];

                        vu.BOOSTCONF = (char) resp[53];
                        vu.BUCKCONF = (char) resp[54];
                        vu.ERRORCONTRL = (char) resp[55];
						// The shared request frames are re-stamped right away so that their
						// error-control fields match the mode the device just reported. Frames
						// built later call integrity themselves.
						integrity(GN);
						integrity(RS);
						integrity(RC);
						integrity(RK);
						integrity(RE);
						integrity(DE);

                        // MTP: fixed nominal values
                        if (vu.UPSTYPE == '7')
                        {
                            // For type '7' the nominal values are fixed here, and the 'N' branch
                            // does not overwrite them.
                            vu.NOMINALBATTCAP = 16;
                            vu.NOMINALOUTVOLT = 230;
                            vu.NOMINALOUTFREQ = 500;
                        }
                        // Runs after the serial, model and firmware fields are updated, so the
                        // identification it works from is current.
                        UdpLegacyServer.fixIdentification();

                        return 0;


                    case 0x4E:

                        // MTP unused telemetries
                        if (vu.UPSTYPE != '7')
                        {
                            // These three fields are read at offsets 20, 23 and 26 of the 'N'
                            // reply, each 3 characters wide.
                            vu.NOMINALBATTCAP = decodeBinary(resp, 20, 3);
                            vu.NOMINALOUTVOLT = decodeBinary(resp, 23, 3);
                            vu.NOMINALOUTFREQ = decodeBinary(resp, 26, 3);
                        }

                        // Runs after NOMINALBATTCAP is settled, because updateDeviceModel builds
                        // the model name from it.
                        updateDeviceModel();
                        return 0;

                    //------------------------------------
                    case 0x4D: // legge memoria digitale

                        // read memory area (content not used)
                        decodeBinary(req, 8, 3);

                        // A memory read changes no model fields and always returns 0.
                        return 0;
                    default:
                        break;
                }
                break;
            //----------------------------------
            case 0x52:
                // Branches on the reply to the request frames RS (status), RC (code) and RK
                // (peak).
                switch (resp[4])
                {
                //----------------------------------
                    case 0x53:

                        // status code bytes
                        vu.STATUSCODE[0] = resp[7];
                        // Copies twelve raw status bytes resp[7..18]; the type-specific logic
                        // below reads them as bit masks or as characters.
                        vu.STATUSCODE[1] = resp[8];
                        vu.STATUSCODE[2] = resp[9];
                        vu.STATUSCODE[3] = resp[10];
                        vu.STATUSCODE[4] = resp[11];
                        vu.STATUSCODE[5] = resp[12];
                        vu.STATUSCODE[6] = resp[13];
                        vu.STATUSCODE[7] = resp[14];
                        vu.STATUSCODE[8] = resp[15];
                        vu.STATUSCODE[9] = resp[16];
                        vu.STATUSCODE[10] = resp[17];
                        vu.STATUSCODE[11] = resp[18];

                        // Type '7' reads STATUSCODE[4..11] as one character per output and [0]/[1]
                        // as bit masks; every other type reads all twelve as bit masks.
                        if (vu.UPSTYPE == '7')
                        {
                            // resp[i + 11] is the same byte as STATUSCODE[4 + i]. The characters
                            // '0', '4' and '6' mark an output not active, '3', '5' and '6' mark an
                            // overload, and any other character leaves both flags for that output
                            // as they were.
                            for (int i = 0; i < 8; i++)
                            {
                                // '1' and '2' both clear both flags; '2' is also counted below as
                                // shutdown active.
                                switch (resp[i + 11])
                                {
                                    case '0':
                                        vu.OUTNOTACTIVE[i] = true;
                                        vu.OVERLOADI[i] = false;
                                        break;
                                    case '1':
                                        vu.OUTNOTACTIVE[i] = false;
                                        vu.OVERLOADI[i] = false;
                                        break;
                                    case '2':
                                        vu.OUTNOTACTIVE[i] = false;
                                        vu.OVERLOADI[i] = false;
                                        break;
                                    case '3':
                                        vu.OUTNOTACTIVE[i] = false;
                                        vu.OVERLOADI[i] = true;
                                        break;
                                    case '4':
                                        vu.OUTNOTACTIVE[i] = true;
                                        vu.OVERLOADI[i] = false;
                                        break;
                                    case '5':
                                        vu.OUTNOTACTIVE[i] = false;
                                        vu.OVERLOADI[i] = true;
                                        break;
                                    case '6':
                                        vu.OUTNOTACTIVE[i] = true;
                                        vu.OVERLOADI[i] = true;
                                        break;
                                }
                            }

                            // The low four bits of STATUSCODE[0] each drive one input alarm; for
                            // example, 0x0A raises low input voltage (8) and low input current
                            // (2).
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_VOLTAGE_A01, (vu.STATUSCODE[0] & 8) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.HIGH_INPUT_VOLTAGE_A02, (vu.STATUSCODE[0] & 4) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_CURRENT_F09, (vu.STATUSCODE[0] & 2) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.HIGH_INPUT_CURRENT_F10, (vu.STATUSCODE[0] & 1) != 0);

                            // Bits 8 and 4 of STATUSCODE[1] are the two AUX power-fail alarms,
                            // which the blackout test below combines with mask 12.
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX1_F11, (vu.STATUSCODE[1] & 8) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX2_F12, (vu.STATUSCODE[1] & 4) != 0);


                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_ACTIVE_C01, (vu.STATUSCODE[1] & 2) != 0);
                            // Character '5' on an output raises its overload alarm, and '6' raises
                            // its overload-lock alarm in the next group.
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD1_F01, vu.STATUSCODE[4] == '5');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD2_F02, vu.STATUSCODE[5] == '5');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD3_F03, vu.STATUSCODE[6] == '5');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD4_F04, vu.STATUSCODE[7] == '5');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD5_F05, vu.STATUSCODE[8] == '5');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD6_F06, vu.STATUSCODE[9] == '5');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD7_F07, vu.STATUSCODE[10] == '5');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD8_F08, vu.STATUSCODE[11] == '5');
                            

                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK1_L01, vu.STATUSCODE[4] == '6');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK2_L02, vu.STATUSCODE[5] == '6');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK3_L03, vu.STATUSCODE[6] == '6');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK4_L04, vu.STATUSCODE[7] == '6');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK5_L05, vu.STATUSCODE[8] == '6');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK6_L06, vu.STATUSCODE[9] == '6');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK7_L07, vu.STATUSCODE[10] == '6');
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK8_L08, vu.STATUSCODE[11] == '6');
                            // A power fail of either AUX supply is a blackout.
                            if((vu.STATUSCODE[1] & 12) == 0) NetMan.cs.endirmsBlackout();
                            else NetMan.cs.irmsBlackout();

                            // The flags are OR-ed across all eight outputs. For example, one
                            // output at '3' and another at '2' set both SHUTDOWNIMMIN and
                            // SHUTDOWNACTIVE.
                            boolean sdImm = false;
                            boolean sdAct = false;
                            for (int i = 0; i < 8; i++)
                            {
                                sdImm = sdImm || (vu.STATUSCODE[4 + i] == '3');
                                sdAct = sdAct || (vu.STATUSCODE[4 + i] == '2');
                            }
                            vu.SHUTDOWNIMMIN = sdImm;
                            vu.SHUTDOWNACTIVE = sdAct;
                        } else
                        {
                            // gestione [0]  di Stato
							if((vu.STATUSCODE[2] & 4) == 0) NetMan.cs.syncroGood();
							else NetMan.cs.syncroBad();

							// Bit 8 of STATUSCODE[2] says source 2 is preferred. This bit decides
							// how the bypass and transfer-inhibit tests below read bits 1 and 2 of
							// STATUSCODE[0].
							vu.PREFERREDSOURCES2 = (vu.STATUSCODE[2] & 8) != 0;
                            vu.ONSOURCES1 = (vu.STATUSCODE[0] & 1) == 0;

                            // The two system-fail flags share the tests on [0]&4, [4]&8 and [10]&8
                            // and differ only in bit 2 versus bit 1 of STATUSCODE[2].
                            vu.STS_SYSTEM1FAIL = (((vu.STATUSCODE[2] & 2) != 0) || 
									((vu.STATUSCODE[0] & 4) != 0) || ((vu.STATUSCODE[4] & 8) != 0) ||
									((vu.STATUSCODE[10] & 8) != 0));
                            vu.STS_SYSTEM2FAIL = (((vu.STATUSCODE[2] & 1) != 0) ||
									((vu.STATUSCODE[0] & 4) != 0) || ((vu.STATUSCODE[4] & 8) != 0) ||
									((vu.STATUSCODE[10] & 8) != 0));

                            // gestione  [6] 
                            vu.STS_SWITCHINPUT1 = ((vu.STATUSCODE[6] & 2) == 0);

                            // gestione  [8] 
                            vu.STS_SWITCHINPUT2 = ((vu.STATUSCODE[8] & 2) == 0);

                            // gestione [9] 
                            vu.STS_SWITCHBYPASS1 = ((vu.STATUSCODE[9] & 2) != 0);
                            vu.STS_SWITCHBYPASS2 = ((vu.STATUSCODE[9] & 1) != 0);

                            // gestione uscita di [0]  di Stato
                            vu.STS_SWITCHOUTPUT = (vu.STATUSCODE[0] & 8) == 0;

							// asincronismo
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03, (vu.STATUSCODE[2] & 4) != 0);

							// sovraccarico
							if((vu.STATUSCODE[4] & 6) == 0) NetMan.cs.loadnormalT();
							else NetMan.cs.overloadT();
							// The overload state and its alarm both come from bits 2 and 4 of
							// STATUSCODE[4].
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_A04, (vu.STATUSCODE[4] & 6) != 0);

							// trasformatore manuale/xts
							if(((vu.STATUSCODE[4] & 8) | (vu.STATUSCODE[0] & 4)) == 0) NetMan.cs.xtsGood();
							else NetMan.cs.xtsFail();
							// The misfunction alarm uses the same bits as the XTS good/fail choice
							// just above.
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.MISFUNCTION_A28, (vu.STATUSCODE[4] & 8 |
									vu.STATUSCODE[0] & 4) != 0);

							// attivita' di by-pass
							if((((vu.STATUSCODE[2] & 8) == 0) & ((vu.STATUSCODE[0] & 1) != 0)) ||
									(((vu.STATUSCODE[2] & 8) != 0) & ((vu.STATUSCODE[0] & 2) != 0)))
								NetMan.cs.transActive();
							else NetMan.cs.transNotActive();
							// Transfer inhibit mirrors the bypass test above: with source 2
							// preferred it is raised when [0]&1 is clear, and with source 1
							// preferred when [0]&2 is clear.
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.XFER_INHIBIT_A06, (((vu.STATUSCODE[2] & 8) != 0) &
									((vu.STATUSCODE[0] & 1) == 0)) || (((vu.STATUSCODE[2] & 8) == 0) &
									((vu.STATUSCODE[0] & 2) == 0)));

							// linea 1
							if(((vu.STATUSCODE[1] & 8) | (vu.STATUSCODE[5] & 13) |
									(vu.STATUSCODE[6] & 4)) == 0) NetMan.cs.source1Good();
							else NetMan.cs.source1Bad();
							// Source 1 good/bad tests bit 4 of STATUSCODE[6], while this alarm
							// tests bits 4 and 8 of it; the [1]&8 and [5]&13 terms are the same in
							// both.
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.S1_NOT_OK_A01, ((vu.STATUSCODE[1] & 8) |
									(vu.STATUSCODE[5] & 13) | (vu.STATUSCODE[6] & 12)) != 0);

							// linea 2
							if(((vu.STATUSCODE[1] & 4) | (vu.STATUSCODE[7] & 13) |
									(vu.STATUSCODE[8] & 4)) == 0) NetMan.cs.source2Good();
							else NetMan.cs.source2Bad();
							// Source 2 follows the same pattern as source 1, using [1]&4, [7]&13
							// and bits of [8].
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.S2_NOT_OK_A02, ((vu.STATUSCODE[1] & 4) |
									(vu.STATUSCODE[7] & 13) | (vu.STATUSCODE[8] & 12)) != 0);

							// allarmi
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SOUND_OFF, ((vu.STATUSCODE[3] & 1) != 0));
							// Each of these three alarms follows one status bit mask; the bypass
							// alarm is raised when any of the low four bits of STATUSCODE[9] is
							// set.
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.LOGIN_ACTIVE, ((vu.STATUSCODE[4] & 1) != 0));
							NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_ACTIVE_C01, ((vu.STATUSCODE[9] & 15) != 0));
						}

                        // gestione input freq/volt/curr
                        vu.INPUTFREQUENCY = decodeBinary(resp, 19, 3);
                        // Both types share input frequency and voltage at offsets 19 and 22; from
                        // offset 25 on, the layout depends on UPSTYPE.
                        vu.INPUTVOLTAGE = decodeBinary(resp, 22, 3);

                        // Type '7' has input current, eight output currents at 3-character steps
                        // (28, 31 … 49) and a 2-character temperature at 52.
                        if (vu.UPSTYPE == '7')
                        {
                            vu.INPUTCURRENT = decodeBinary(resp, 25, 3);
                            vu.IOUT[0] = decodeBinary(resp, 28, 3);
                            vu.IOUT[1] = decodeBinary(resp, 31, 3);
                            vu.IOUT[2] = decodeBinary(resp, 34, 3);
                            vu.IOUT[3] = decodeBinary(resp, 37, 3);
                            vu.IOUT[4] = decodeBinary(resp, 40, 3);
                            vu.IOUT[5] = decodeBinary(resp, 43, 3);
                            vu.IOUT[6] = decodeBinary(resp, 46, 3);
                            vu.IOUT[7] = decodeBinary(resp, 49, 3);
                            vu.SYSTEMTEMP = decodeBinary(resp, 52, 2);
                        } else
                        {
                            vu.OUTPUTFREQUENCY = decodeBinary(resp, 25, 3);
                            vu.OUTPUTVOLTAGE = decodeBinary(resp, 28, 3);
                            vu.OUTPUTLOAD = decodeBinary(resp, 31, 2);
                            vu.BYPASSFREQUENCY = decodeBinary(resp, 33, 3);
                            vu.PHASEDIFF = decodeBinary(resp, 36, 3);
                            vu.SYSTEMTEMP = decodeBinary(resp, 41, 2);
                            // Any configuration other than '1' adds the second and third phase
                            // values, which continue the layout from offset 43.
                            if (vu.IOCONFIGURATION != '1')
                            {
                                vu.INPUTVOLTAGE2 = decodeBinary(resp, 43, 3);
                                vu.INPUTVOLTAGE3 = decodeBinary(resp, 46, 3);
                                vu.OUTPUTVOLTAGE2 = decodeBinary(resp, 49, 3);
                                vu.OUTPUTLOAD2 = decodeBinary(resp, 52, 2);
                                vu.OUTPUTVOLTAGE3 = decodeBinary(resp, 54, 3);
                                vu.BYPASSVOLTAGE2 = decodeBinary(resp, 57, 3);
                                vu.OUTPUTLOAD3 = decodeBinary(resp, 60, 2);
                                vu.BYPASSVOLTAGE3 = decodeBinary(resp, 62, 3);
                            }
                        }
                        return 0;
						
                //------------------------------------
					case 0x43:
                        // status codes
                        for (int i = 0; i < 22; i++)
                        {
                            // 22 two-character fields start at offset 7; i = 21 reads
                            // resp[49..50].
                            vu.STATUSCODETT2[i] = (byte) decodeBinary(resp, 7 + i * 2, 2);
                        }
                        return 0;
                    //------------------------------------
                    case 0x4B:

                        // peak values
                        vu.OUTPUTCURRENTP1 = decodeBinary(resp, 41, 4);
                        vu.OUTPUTCURRENTP2 = decodeBinary(resp, 45, 4);
                        vu.OUTPUTCURRENTP3 = decodeBinary(resp, 49, 4);
                        // The inverter temperature is the largest of three 2-character readings at
                        // offsets 53, 55 and 57.
                        vu.INVERTERTEMP = Math.max(Math.max(decodeBinary(resp, 53, 2),
                                decodeBinary(resp, 55, 2)), decodeBinary(resp, 57, 2));
                        return 0;

                    //------------------------------------
                    default:
                        break;
                }
                break;

            case 0x4C: //L
                // An 'L' reply, to login or logout alike, clears the failure flag that a NAK of
                // '5' or above sets.
                ModbusSTS.logFailed = false;
                return 0;
            case 0x44: //D
                switch (resp[4])
                {
                    //---------------------------------
                    case 'E':
                        // Only a "DE" reply whose length field reads "3:" is parsed, and only for
                        // three 4-character input currents; any other length returns 0 with
                        // nothing stored.
                        if (resp[5] == '3' && resp[6] == ':')
                        {
                            // Input current is also written by the type '7' status branch, so
                            // whichever reply is decoded last wins.
                            vu.INPUTCURRENT = decodeBinary(resp, 50, 4);
                            vu.INPUTCURRENT2 = decodeBinary(resp, 54, 4);
                            vu.INPUTCURRENT3 = decodeBinary(resp, 58, 4);
                        }
                        return 0;
                    //------------------------------------

                    default:
                        break;

                }
                break;
            //------------------------------------
            default:
                break;

        }
        // Unrecognised letter pairs fall out of the switch and count as success (0), the same as
        // handled ones.
        return 0;
    }

	
	/*
		 stuff to implement parser and debugger
	 */

	static byte[] DE = {0x02, 0x20, 0x21, 0x44, 0x45, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
	/**
	 * The static frames carry no data (length "00"). The ones other than GI keep a zeroed
	 * error-control field until integrity stamps them, and they are shared by every caller.
	 */
	static byte[] GI = {0x02, 0x20, 0x21, 0x47, 0x49, 0x30, 0x30, 0x30, 0x31, 0x33, 0x31, 0x03};
	static byte[] GN = {0x02, 0x20, 0x21, 0x47, 0x4E, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
	static byte[] RS = {0x02, 0x20, 0x21, 0x52, 0x53, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
	static byte[] RC = {0x02, 0x20, 0x21, 0x52, 0x43, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
	static byte[] RE = {0x02, 0x20, 0x21, 0x52, 0x45, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
	static byte[] RK = {0x02, 0x20, 0x21, 0x52, 0x4B, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};

	/**
	 * Returns the shared frame as it is; integrity is never applied to it, so its error-control
	 * bytes stay as written.
	 */
	public byte[] getIdentification() 
        {
		return GI;
	}

	/**
	 * GN gets its error-control field only when an identification reply is decoded, so before that
	 * it goes out with the field unset.
	 */
	public byte[] getNominal() 
        {
		return GN;
	}

	/**
	 * Memory read ("GM") with the 4-byte address block as data. For example, addr 0x25 and num 1
	 * give data "1025", length '4' and a 16-byte frame.
	 */
	public byte[] getMemory(int addr,int num)
        {
		byte[] data = addressMap(addr, num);
        byte[] b = new byte[data.length + 12];
        ArrayUtils.arraycopy(data,0,b,7,data.length);
        b[0] = (byte)0x02; b[1] = (byte)0x20; b[2] = (byte)0x21;
        b[3] = (byte)0x47; b[4] = (byte)0x4D;
        b[5] = (byte)0x30; b[6] = (byte)(0x30 + data.length);
        b[b.length - 1] = (byte)0x03;
        integrity(b);
        return b;
	}
	
	/**
	 * Encodes the 16-bit word as four characters, each '0' plus one hex nibble, and writes them as
	 * one word. For example, 0x1234 gives "1234", while nibbles above 9 give the characters after
	 * '9'.
	 */
	public byte[] writeNum(int addr,int word)
	{
		byte b[] = new byte[4];
		b[0] = (byte)(word / 0x1000 + 48);
		b[1] = (byte)((word & 0x0f00)/0x100 + 48);
		b[2] = (byte)((word & 0xf0)/0x10 + 48);
		b[3] = (byte)((word & 0xf) + 48);
                
		// The set frame carries 4 address bytes plus 4 value bytes, so its length character is '0'
		// + 8 = '8' and it is 20 bytes long.
		return setMemory(addr, 1, b);
	}

        /**
         * Counts two characters per memory word. Strings over 10 bytes are split into a 5-word
         * write at addr and a second write for the rest at addr + 5.
         */
        public byte[][] writeString(int addr, String value)
        {
            byte[] val = value.getBytes();
            byte[][] commands;
            if(val.length > 10)
            {
                byte[] val1 = value.substring(0,10).getBytes();
                byte[] val2 = value.substring(10).getBytes();
                commands = new byte[2][];
                commands[0] = setMemory(addr, 5,val1);
                // For a 16-byte string the second write covers 16/2 - 5 = 3 words, holding the
                // remaining 6 characters.
                commands[1] = setMemory(addr + 5,((val.length) >>> 1) - 5,val2);
			}
            else
            {
                commands = new byte[1][];
		// The word count is rounded down, so 7 bytes give num 3 while all 7 bytes are still sent.
		commands[0] = setMemory(addr,(val.length) >>> 1,val);
			}

            return commands;
		}
			
	/**
	 * Memory write ("SM"): the data is the 4-byte address block followed by the raw value bytes,
	 * and the length character counts both.
	 */
	private byte[] setMemory(int addr,int num,byte[] value) 
		{
		byte[] data = addressMap(addr, num);
        // The 12 extra bytes are the 7-byte header, the 4-byte error-control field and the end
        // byte.
        byte[] b = new byte[data.length + value.length + 12];
        ArrayUtils.arraycopy(data,0,b,7,data.length);
        ArrayUtils.arraycopy(value,0,b,7 + data.length,value.length);
        b[0] = (byte)0x02; b[1] = (byte)0x20; b[2] = (byte)0x21;
        b[3] = (byte)0x53; b[4] = (byte)0x4D;
        b[5] = (byte)0x30; b[6] = (byte)(0x30 + data.length + value.length);
        b[b.length - 1] = (byte)0x03;
        integrity(b);
        return b;
    }

	/**
	 * Beeper command "CA" with one data byte, '1' to enable and '0' to disable.
	 */
	public byte[] beeper(boolean enable) 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x43, (byte)0x41, 
        		(byte)0x30, (byte)0x31, (byte)(enable ? 0x31 : 0x30), (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x03 };
        integrity(b);
        return b;
	}

	/**
	 * Transfer command "CT": 'D' when disabled, otherwise '1' or '2' for the chosen source.
	 */
	public byte[] manualTransfer(boolean enable,boolean on1) 
        {
		byte value = 'D';
        if (enable) value = on1 ? (byte) '1' : (byte) '2';
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x43, (byte)0x54, 
        		(byte)0x30, (byte)0x31, value, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x03 };
        integrity(b);
        return b;
	}

	/**
	 * Battery test "TB" with three data bytes holding bits 8–11, 4–7 and 0–3 of num, each OR-ed
	 * with 0x30; for example, 0x123 gives "123".
	 */
	public byte[] testBattery(int num) 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x54, (byte)0x42, 
        		(byte)0x30, (byte)0x33, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x03 };
        b[7] = (byte)(0x30 | ((num >>> 8) & 0x000f));
        b[8] = (byte)(0x30 | ((num >>> 4) & 0x000f));
        b[9] = (byte)(0x30 | (num & 0x000f));
        integrity(b);
        return b;
	}

	/**
	 * Marks slot 22 as 14 when the frame is built; a later 'T' or accepted-command reply sets it
	 * to 15.
	 */
	public byte[] testPanel() 
        {
        ModbusPDU.commandStatus[22] = 14;
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x54, (byte)0x50, 
        		(byte)0x30, (byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x03 };
        integrity(b);
        return b;
	}

	public byte[] testGeneral() 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x54, (byte)0x47, 
        		(byte)0x30, (byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x03 };
        integrity(b);
        return b;
	}

	public byte[] testCancel() 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x54, (byte)0x43, 
        		(byte)0x30, (byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x03 };
        integrity(b);
        return b;
	}

	/**
	 * Shutdown command "CS": the port byte is copied as is, then sec is written as four hex-nibble
	 * characters. For example, sec 0x0120 gives "0120".
	 */
	public byte[] commandShutdown(byte port,int sec)
        {
        // Slot 1 is the one decode sets to 15 when a 'C' reply echoes 'S'.
        ModbusPDU.commandStatus[1] = 14;
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x43, (byte)0x53, 
        		(byte)0x30, (byte)0x35, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                        (byte)0x00, (byte)0x03 };
        b[7] = port;
        b[8] = (byte)(0x30 + ((sec / 0x1000) & 0x0f));
		b[9] = (byte)(0x30 + ((sec / 0x100) & 0x0f));
		b[10] = (byte)(0x30 + ((sec / 0x10) & 0x0f));
		b[11] = (byte)(0x30 + (sec & 0x0f));
        integrity(b);
        return b;
	}

	/**
	 * Restore command "CR" with a port byte: nine data bytes made of the port, four nibble
	 * characters of secShutdown and four of minRestore. It marks slot 2.
	 */
	public byte[] commandRestore(byte port,int secShutdown,int minRestore)
        {
        ModbusPDU.commandStatus[2] = 14;
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x43, (byte)0x52, 
        		(byte)0x30, (byte)0x39, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
                        (byte)0x03 };
        b[7] = port;
        b[8] = (byte)(0x30 + ((secShutdown / 0x1000) & 0x0f));
		b[9] = (byte)(0x30 + ((secShutdown / 0x100) & 0x0f));
		b[10] = (byte)(0x30 + ((secShutdown / 0x10) & 0x0f));
		b[11] = (byte)(0x30 + (secShutdown & 0x0f));
        b[12] = (byte)(0x30 + ((minRestore / 0x1000) & 0x0f));
		b[13] = (byte)(0x30 + ((minRestore / 0x100) & 0x0f));
		b[14] = (byte)(0x30 + ((minRestore / 0x10) & 0x0f));
		b[15] = (byte)(0x30 + (minRestore & 0x0f));
        integrity(b);
        return b;
	}

	/**
	 * Delete command "CD" with one caller-supplied byte. It marks slot 3, which a 'C' reply
	 * echoing 'D' sets to 15.
	 */
	public byte[] commandDelete(byte value)
        {
        ModbusPDU.commandStatus[3] = 14;
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x43, (byte)0x44, 
        		(byte)0x30, (byte)0x31, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x03 };
        b[7] = value;
        integrity(b);
        return b;
	}

	/**
	 * Logout command "LO" with no data; its reply comes back as an 'L' frame or a NAK.
	 */
	public byte[] logout() 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x4C, (byte)0x4F, 
        		(byte)0x30, (byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x03 };
        integrity(b);
        return b;
	}

	/**
	 * Login command "LI" with the password as four decimal digits, for example 1234 giving "1234".
	 * Only the last four digits are sent.
	 */
	public byte[] login(int passwd) 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x4C, (byte)0x49, 
        		(byte)0x30, (byte)0x34, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x03 };
        b[7] = (byte)('0' + passwd / 1000 % 10);
        b[8] = (byte)('0' + passwd / 100 % 10);
		b[9] = (byte)('0' + passwd / 10 % 10);
		b[10] = (byte)('0' + passwd % 10.0f);
        integrity(b);
        return b;
	}

	/**
	 * Restore command "CR" without a port byte (length '8'). Unlike the port version it does not
	 * touch commandStatus.
	 */
	public byte[] commandRestore(int secShutdown,int minRestore) 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x43, (byte)0x52, 
        		(byte)0x30, (byte)0x38, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
                        (byte)0x03 };
		b[7] = (byte)(0x30 + ((secShutdown / 0x1000) & 0x0f));
		b[8] = (byte)(0x30 + ((secShutdown / 0x100) & 0x0f));
		b[9] = (byte)(0x30 + ((secShutdown / 0x10) & 0x0f));
		b[10] = (byte)(0x30 + (secShutdown & 0x0f));
        b[11] = (byte)(0x30 + ((minRestore / 0x1000) & 0x0f));
		b[12] = (byte)(0x30 + ((minRestore / 0x100) & 0x0f));
		b[13] = (byte)(0x30 + ((minRestore / 0x10) & 0x0f));
		b[14] = (byte)(0x30 + (minRestore & 0x0f));
        integrity(b);
        return b;
	}

	/**
	 * Delete command "CD" with no data. Unlike the one-argument version it does not mark slot 3.
	 */
	public byte[] commandDelete() 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x43, (byte)0x44, 
        		(byte)0x30, (byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x03 };
        integrity(b);
        return b;
	}

	/**
	 * The request* and debugExtended methods re-stamp a shared static frame and return that same
	 * array, so every caller holds one buffer that each call rewrites.
	 */
	public byte[] requestStatus() 
        {
        integrity(RS);
        return RS;
	}

	public byte[] requestCode() 
        {
		integrity(RC);
        return RC;
	}

	public byte[] requestExtended() 
        {
		integrity(RE);
        return RE;
	}

	public byte[] requestPeak() 
        {
		integrity(RK);
        return RK;
	}

	public byte[] debugExtended() 
        {
        integrity(DE);
        return DE;
	}

	/**
	 * Debug status "DS" is built fresh on each call, unlike the shared DE frame.
	 */
	public byte[] debugStatus() 
        {
        byte[] b = new byte[] { (byte)0x02, (byte)0x20, (byte)0x21, (byte)0x44, (byte)0x53, 
        		(byte)0x30, (byte)0x30, (byte)0x00, (byte)0x00, (byte)0x00, 
        		(byte)0x00, (byte)0x03 };
        integrity(b);
        return b;
	}
	
	// helper
	private byte[] addressMap(int addr,int num)
	{
		// Address block: num's low nibble, '0', then addr's high and low nibbles, each added to
		// '0'. For example, addr 0x25 and num 5 give "5025".
		byte b[] = new byte[4];
		b[0] = (byte)((num & 0x0f) + 48);
		b[1] = 48;
		// Only the low nibble is used for num, so a count of 16 encodes as '0'.
		b[2] = (byte)(48 + (addr >>> 4));
		b[3] = (byte)((addr & 0x0f) + 48);
		return b;
	}
	
	// adjusts model name and SNMP object id
	private void updateDeviceModel()
	{
            
            // Both strings are decoded with the platform's default charset from the bytes stored
            // by the identification reply.
            String model = new String(vu.UPSMODEL);
            int current = vu.NOMINALBATTCAP;
            String firmware = new String(vu.UPSSWVERSION);
            // The checks run in order and each may overwrite the last: a WMTS model with battery
            // capacity 16 becomes "MTS 16 A" with id 402, but an SWM040/SWM080 firmware then turns
            // it into "MTA 16 A" with id 401.
            if (model.startsWith("WMTS"))
            {
                model = "MTS " + current + " A";
                SNMPv3.SYS_OBJECT_ID = 402;
            }
            if (model.startsWith("WMMS"))
            {
                model = "MMS " + current + " A";
                SNMPv3.SYS_OBJECT_ID = 402;
            }
            if (firmware.startsWith("SWM040") || firmware.startsWith("SWM080"))
            {
                model = "MTA " + current + " A";
                SNMPv3.SYS_OBJECT_ID = 401;
            }
            // The PDU setting has the last word on the SNMP object id, and leaves the model name
            // alone.
            if (NetMan.isPDU()) SNMPv3.SYS_OBJECT_ID = 403;
            // Replaces the array, possibly with a shorter one, which is why the identification
            // branch builds a fresh UPSMODEL array each time.
            vu.UPSMODEL = model.getBytes();

        }
}
