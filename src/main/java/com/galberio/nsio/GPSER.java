/*
 * Drives a UPS over a serial line with a framed, character-based request and reply protocol, and
 * turns each decoded reply into fields of a shared VirtualUps and into state and alarm calls on
 * NetMan.cs. Request frames come from static templates or freshly built arrays, and integrity()
 * fills their check bytes using the error-control mode the UPS reported. accept() gathers a reply
 * byte by byte and checks it, then decode() dispatches it on the reply's two code letters and, for
 * memory reads, on the address held in the request. The GI identification reply has to be decoded
 * first, because it sets the error-control mode, software version, family and battery settings
 * that later decoding and frame building read. The GN reply then picks the model and starts a
 * background thread that keeps sending the network settings to the UPS.
 */
package com.galberio.nsio;

import com.fenlavan.slush.Slush;
import com.fenlavan.system.ArrayUtils;
import com.fenlavan.tininet.TININet;
import com.galberio.Modbus;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.setup.ConfigDB;
import com.galberio.snmp.SNMPv3;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;

//*********************************************************************
//  GPSER communication
//*********************************************************************
public class GPSER extends Protocol implements Synchable {

    /**
     * The existence of this lock file is checked on every setAccessory() call and sets the lowest
     * flag bit of the first status byte sent to the UPS.
     */
    File lockSetup = new File("/var/lock/LCK..Setup");

    /**
     * Stays null until the first GN reply, which creates it and starts its thread; the null check
     * there is what keeps a later GN reply from starting a second thread.
     */
    SetAccessory setAccessory = null;
    /**
     * Shared data model that decode() writes into and that several decoders also read back, for
     * example ERRORCONTRL, GPSERFAMILY, IOCONFIGURATION and BATTERYNUMBER.
     */
    protected VirtualUps vu;
    /**
     * Holds a text value across several memory-read replies. The case that opens a sequence resets
     * it, the middle cases append to it, and the last case appends and copies the result into a
     * VirtualUps field.
     */
    private String temp;
    /**
     * Frame assembly buffer. Once it is full, accept() moves the write index back to 10, so the
     * header bytes at 0..9 stay in place and the rest is overwritten.
     */
    byte[] rxBuffer = new byte[128];
    byte rxByte;
    /**
     * Index of the next free slot in rxBuffer. It persists between accept() calls, so a frame that
     * arrives in pieces keeps building, and resetComm() sets it back to 0.
     */
    int rxPointer;
    /**
     * Set once a reply says the RE request is not supported. From then on the RS decoder estimates
     * output currents and powers from load and nominal values.
     */
    boolean notSupportsCommandRE = false;
    /**
     * Starts false and is set by the GI reply unless the software version matches one prefix. When
     * true, DS replies update the battery-not-present alarm and faultBattNotPresent.
     */
    boolean supportsCommandDS = false;
    /**
     * Set when the UPS rejects an SA request. The SetAccessory thread checks it on each loop and
     * exits for good once it is true.
     */
    boolean notSupportsCommandSA = false;
    /**
     * Raw spare byte from the GI reply. It is used only when GPSERFAMILY is neither '0' nor '5',
     * and then only the value '1' means dual input. The '?' default therefore counts as single
     * input.
     */
    char maybeDualInput = '?';
    /**
     * Cleared by the GI reply for one version prefix. While false, DE replies leave the three
     * input currents unchanged.
     */
    boolean readInputCurrent = false;
    /**
     * Updated only from DS replies while supportsCommandDS is true. RS decoding ORs it into
     * UPSFAILURE, so a missing battery also reports a UPS failure.
     */
    boolean faultBattNotPresent = false;
    /**
     * Text form of the version bytes from the GI reply. The DS decoder calls startsWith on it, so
     * a DS reply decoded before any GI reply throws, and accept() then returns 2.
     */
    String UPSSWVERSION;

    public GPSER(String port, PrintStream log, VirtualUps vu, int speed) {
        this.vu = vu;

        try {
            // The speed argument is scaled by 100 here, so a value of 96 opens the port at 9600
            // baud. The instance passes itself to Serial, which is presumably how replies reach
            // accept().
            serial = new Serial(new InitGPSER(), port, speed * 100, 8, 1, 0, true, this, log);
        } catch (Exception e) {
            logger.error(null, e);
        }
        serial.setParams(20, 5, System.out, true);
    }

    /**
     * Drops any partly assembled frame, so the next byte is stored at index 0 until a start byte
     * (2) resets the frame to begin at 0 again.
     */
    @Override
    public void resetComm() {
        rxPointer = 0;
    }

    // Returns 1 while the frame is incomplete, 2 on a bad frame, otherwise the decode result
    @Override
    public int accept(byte[] data, InputStream buffer) {

        try {
            // An empty stream means nothing new has arrived. Returning 1 keeps rxPointer as it is,
            // so the next call continues the same frame.
            if (buffer.available() == 0) {
                return 1;
            }

            // Reads until the end byte 3 arrives. If the stream runs dry first, the method returns
            // 1 with the partial frame kept in rxBuffer, and decoding waits for the rest.
            do {
                if (buffer.available() <= 0) {
                    return 1;
                }

                rxByte = (byte) buffer.read();
                logger.trace("received {}", rxByte);

                // A start byte 2 always restarts the frame at index 0, even in the middle of a
                // frame. Anything received before it is discarded.
                if (rxByte == 2) {
                    rxBuffer[0] = rxByte;
                    rxPointer = 1;
                } else {
                    // Overflow guard: at 128 bytes the index drops to 10. A long frame therefore
                    // keeps its first ten bytes, including the code letters at 3 and 4, while the
                    // tail wraps.
                    if (rxPointer >= rxBuffer.length) {
                        rxPointer = 10;
                    }
                    rxBuffer[rxPointer] = rxByte;
                    rxPointer++;
                }
            } while (rxByte != 3);


            // Only frames that pass the check are decoded and mark the link as resumed through
            // commResumed(). A failed check returns 2 without touching VirtualUps.
            if (checkIntegrity(rxBuffer)) {
                int res = decode(data, rxBuffer);
                // Reached only after decode() returns normally. An exception inside decode skips
                // this call and is reported as 2 by the catch below.
                NetMan.cs.commResumed();
                return res;
            } else {
                return 2;
            }
        } catch (Exception e) {
            logger.error("Comm error", e);
            return 2;
        }
    }


    /**
     * Checks the frame left in rxBuffer and rxPointer, not the array argument, except for the
     * code-letter test. It is only meaningful right after accept() has filled those fields.
     */
    private boolean checkIntegrity(byte[] b) {

        // Byte 3 is the reply code letter that decode() switches on. Bytes are signed in Java, so
        // any value of 0x80 or more reads as negative and is rejected here together with values
        // above 90.
        if ((b[3] > 90) || (b[3] < 0)) {
            logger.trace("CRC err 1");
            return false;
        }
        // While initialisation progress is 0, the error-control mode is not yet known. Only a GI
        // reply is accepted then, and it is always checked with the checksum; after that the mode
        // from the GI reply picks the check.
        switch (serial.getInitProgress()) {
            case 0:  // in Init
                if ((b[3] != 'G') || (b[4] != 'I')) return false;
                return Integrity.checkcheckSum(rxBuffer, rxPointer);
            default:
                return checkIntegrity(rxBuffer,rxPointer);
        }
    }

    /**
     * ERRORCONTRL '1' selects the CRC check; any other value, including one not yet set, falls
     * back to the checksum. The size passed in is the number of bytes received, end byte included.
     */
    private boolean checkIntegrity(byte[] b, int size) {
        if (vu.ERRORCONTRL == '1') return Integrity.checkcrc_ccitt(b, size);
        return Integrity.checkcheckSum(b, size);
    }

    /**
     * Writes the check bytes into the given frame in place, by the same ERRORCONTRL rule as the
     * check above. Synchronised because the static request arrays are shared and rewritten from
     * more than one thread, such as the SetAccessory loop.
     */
    private synchronized void integrity(byte[] b) {
        if (vu.ERRORCONTRL == '1') Integrity.crc_ccitt(b);
        else Integrity.checkSum(b);
    }

    /**
     * req is the frame last sent, which accept() receives as data, and resp is the reply in
     * rxBuffer. Returns 0 when the reply was handled or ignored and 3 when the UPS reports the
     * request unsupported; a plain NAK also ends in 0.
     */
    private int decode(byte[] req, byte[] resp) {

        // Byte 3 equal to 0x15 marks a negative reply, and byte 4 then carries its reason code.
        if (resp[3] == 0x15) {
            switch (resp[4]) {
                // These three reason codes count as not supported. The request's own code letters
                // at req[3..4] decide which capability flag is cleared.
                case 0x31:  //command not supported!!
                case 0x32:
                case 0x37:  //command not available!
                    logger.debug("Command (probably) not supported! {}", new String(req));
                    // An RS rejection returns 0 and sets no flag, so status polling goes on as
                    // before.
                    if ((req[3] == 'R') && (req[4] == 'S')) {
                        logger.debug("R/S not supported!?! Ma che hai bevuto?");
                        return 0;
                    }
                    // Each flag is set once and never cleared in this class. RE then switches RS
                    // decoding to estimated currents, and SA stops the accessory thread.
                    if ((req[3] == 'R') && (req[4] == 'E')) notSupportsCommandRE = true;
                    if ((req[3] == 'S') && (req[4] == 'A')) notSupportsCommandSA = true;
                    return 3;
                // Any other reason code is only logged. The break falls through to the final
                // return 0, so the caller sees the same result as for a handled reply.
                default:    //just NAK
                    logger.debug("Ricevuto NAK {}, risposta completa: {}", (char) resp[4], new String(resp));
                    break;
            }
        } else {
            switch (resp[3]) {
                // Command acknowledgement. Only the O and P commands also change Modbus state,
                // each writing 14 into its own commandStatus slot before clearing the registers.
                case 0x43: //C
                    logger.info("Accepted command {}", new String(req));
                    switch (resp[4]) {
                        case 0x4F: //O
                            Modbus.commandStatus[6] = 14;
                            Modbus.clearRegisters();
                            break;
                        case 0x50: //P
                            Modbus.commandStatus[7] = 14;
                            Modbus.clearRegisters();
                            break;
                        default:
                            break;
                    }
                    return 0;
                case 0x44: //D
                    switch (resp[4]) {
                        case 0x45: //E
                            // Input currents are taken from DE replies only when readInputCurrent
                            // is set and bytes 5 and 6 hold the expected length marker. Any other
                            // DE reply is ignored.
                            if (readInputCurrent && (resp[5] == 0x33) && (resp[6] == 0x3A)) {
                                vu.INPUTCURRENT = decodeBinary(resp, 50, 4);
                                vu.INPUTCURRENT2 = decodeBinary(resp, 54, 4);
                                vu.INPUTCURRENT3 = decodeBinary(resp, 58, 4);
                            }
                            break;
                        case 0x53: //S
                            // Needs UPSSWVERSION from the GI reply; see the field note. The
                            // manual-bypass alarm follows bit 0x01 of byte 11 for one version
                            // prefix only.
                            if (UPSSWVERSION.startsWith("SWM049")) {
                                NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_UPS, (resp[11] & 0x01) != 0);
                            }
                            // The same bit 0x08 of byte 14 drives both the cached
                            // faultBattNotPresent, used later by RS decoding, and the alarm.
                            if (supportsCommandDS) {
                                faultBattNotPresent = (resp[14] & 0x08) != 0;
                                NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_NOT_PRESENT_A62, (resp[14] & 0x08) != 0);
                            }
                            // When bit 0x08 of byte 10 is set, each battery current adds a second
                            // field: the plus side sums offsets 59 and 53, and the minus side sums
                            // 62 and 56.
                            if (isS3()) {
                                boolean bwc = (resp[10] & 0x08) != 0;
                                if (bwc) {
                                    vu.IBATPLUS = decodeBinary(resp, 59, 3) + decodeBinary(resp, 53, 3);
                                    vu.IBATMINUS = decodeBinary(resp, 62, 3) + decodeBinary(resp, 56, 3);
                                } else {
                                    vu.IBATPLUS = decodeBinary(resp, 59, 3);
                                    vu.IBATMINUS = decodeBinary(resp, 62, 3);
                                }
                                // Example: a field value of 135 with BATTERYNUMBER 20 gives 135 *
                                // 20 / 10 = 270. The integer division truncates, and a
                                // BATTERYNUMBER of 0 (unset) gives 0.
                                if (vu.BATTERYBENCHES == '2') {
                                    vu.VBATMINUS = decodeBinary(resp, 23, 3) * vu.BATTERYNUMBER / 10;
                                }
                            } else if (vu.BATTERYBENCHES == '2') {
                                vu.VBATMINUS = decodeBinary(resp, 23, 3) * vu.BATTERYNUMBER / 10;
                                vu.IBATPLUS = decodeBinary(resp, 59, 3);
                                vu.IBATMINUS = decodeBinary(resp, 62, 3);
                            }
                            // Uses the same scaling as VBATMINUS, so this line also depends on
                            // BATTERYNUMBER from the GI reply, or on the GN fallback when GI gave
                            // 0.
                            vu.VBATPLUS = decodeBinary(resp, 20, 3) * vu.BATTERYNUMBER / 10;
                            // BATTERYCURRENT is the larger of the two sides. On non-family-2/3
                            // units with one bench, the sides keep whatever values they last had.
                            vu.BATTERYCURRENT = Math.max(vu.IBATPLUS, vu.IBATMINUS);
                            break;
                        default:
                            break;
                    }
                    return 0;
                case 0x47:  //G
                    switch (resp[4]) {
                        case 0x49: //I
                            // The 16 serial bytes at offset 7 are kept raw in FACTORY_SN.
                            // TESTNUMBER then becomes either that same array or a copy of the
                            // override, so the cleanup loop below edits FACTORY_SN too when no
                            // override is set.
                            ArrayUtils.arraycopy(resp, 7, vu.FACTORY_SN, 0, 16);
                            // A non-empty override wins and is cut to 16 characters, and the field
                            // itself is shortened for good. An empty override keeps the factory
                            // serial.
                            if(NetMan.OVERRIDE_SERIAL.length() > 0) {
                                if(NetMan.OVERRIDE_SERIAL.length() > 16) {
                                    NetMan.OVERRIDE_SERIAL = NetMan.OVERRIDE_SERIAL.substring(0, 16);
                                }
                                vu.TESTNUMBER = NetMan.OVERRIDE_SERIAL.getBytes();
                            } else {
                                vu.TESTNUMBER = vu.FACTORY_SN;
                            }

                            // Replaces every byte outside printable ASCII (below space or above
                            // '~') with a space. Negative bytes are below space and are replaced
                            // as well.
                            for(int i = 0; i < vu.TESTNUMBER.length; i++) {
                                if(vu.TESTNUMBER[i] < ' ') vu.TESTNUMBER[i] = ' ';
                                if(vu.TESTNUMBER[i] > '~') vu.TESTNUMBER[i] = ' ';
                            }

                            ArrayUtils.arraycopy(resp, 23, vu.PARTNUMBER, 0, 16);
                            ArrayUtils.arraycopy(resp, 39, vu.UPSSWVERSION, 0, 12);
                            vu.IOCONFIGURATION = (char) resp[51];
                            vu.UPSTYPE = (char) resp[52];
                            vu.BOOSTCONF = (char) resp[53];
                            vu.BUCKCONF = (char) resp[54];
                            // The error-control mode is read before the fixed request frames are
                            // refreshed below. GI itself is not refreshed here, because it is sent
                            // before this mode is known and keeps its preset check bytes.
                            vu.ERRORCONTRL = (char) resp[55];
                            logger.trace("Error control is now {}", vu.ERRORCONTRL);
                            // Recompute the integrity bytes of the fixed requests for the new error control
                            integrity(GN);
                            integrity(RS);
                            integrity(RC);
                            integrity(RK);
                            integrity(RE);
                            integrity(DE);
                            integrity(DS);
                            integrity(RM);
                            integrity(RP);
                            integrity(RU);
                            integrity(TB);
                            integrity(TC);
                            // The later offsets stay fixed: power byte at 56, battery benches at
                            // 57, and the battery count at 58, read as a single digit character
                            // minus 0x30.
                            vu.POWERSS = (char) resp[56];
                            vu.BATTERYBENCHES = (char) resp[57];
                            // Example: a byte of 0x32 gives 2. A zero result makes the GN reply
                            // work the count out from nominal battery voltage instead.
                            vu.BATTERYNUMBER = resp[58] - 0x30;

                            // Built from the 12 bytes just copied. The startsWith checks below and
                            // in the DS decoder compare only its first six characters.
                            UPSSWVERSION = new String(vu.UPSSWVERSION);

                            /**
                             * Here we use UPS version to get its capabilities.
                             */
                            vu.isSWM038 = UPSSWVERSION.startsWith("SWM038") || UPSSWVERSION.startsWith("SWM048");
                            // These capability flags are recomputed on every GI reply, so a later
                            // GI reply from a different firmware changes them again.
                            supportsCommandDS = !UPSSWVERSION.startsWith("SWM020");
                            readInputCurrent = !UPSSWVERSION.startsWith("SWM070");

                            // Family code used by isS3() and by the dual-input choice in the GN
                            // reply. The GN reply therefore has to come after GI for that choice
                            // to see it.
                            vu.GPSERFAMILY = (char) resp[60];

                            /*
                            Spare byte, used as dual input flag when the family doesn't tell it (see NN handling).
                             */
                            maybeDualInput = (char) resp[62];

                            return 0;
                        case 0x4D: //M
                            // The key comes from the address bytes that addressMap() wrote into
                            // the request, so each case matches the address passed to getMemory().
                            // Replies for unlisted addresses return 0 without any change.
                            switch (decodeBinary(req, 8, 3)) {
                                case 0x1C:
                                    // The four configuration bytes come in order 2, 1, 4, 3, each
                                    // a two-character field starting at offsets 7, 9, 11 and 13.
                                    byte config2 = (byte) decodeBinary(resp, 7, 2);
                                    byte config1 = (byte) decodeBinary(resp, 9, 2);
                                    byte config4 = (byte) decodeBinary(resp, 11, 2);
                                    byte config3 = (byte) decodeBinary(resp, 13, 2);

                                    vu.CONFIG1 = config1;
                                    vu.CONFIG2 = config2;
                                    vu.CONFIG3 = config3;
                                    vu.CONFIG4 = config4;

                                    // The mask keeps only bits 6 and 7, so the result is 0..3 even
                                    // though config2 is a signed byte. Example: 0xC0 gives 3, 0x40
                                    // gives 1.
                                    vu.CONFIGSENSINT = (config2 & 0xC0) >> 6;
                                    vu.CONFIGBUZZERRID = (config2 & 0x06) == 0x02;
                                    vu.CONFIGBATTESTAU = (config2 & 0x01) == 0x01;
                                    vu.CONFIGPWRSHRBW = (config1 & 0x01) == 0x01;
                                    vu.CONFIGPWRSHRBL = (config1 & 0x02) == 0x02;
                                    vu.CONFIGAUTOREST = (config1 & 0x40) == 0x40;
                                    vu.CONFIGAUTOPWROF = (config1 & 0x80) == 0x80;
                                    // Bit 0x08 of config4 takes priority and gives 2; otherwise
                                    // bit 0x20 gives 1 or 0. Example: config4 = 0x28 gives 2, and
                                    // 0x20 gives 1.
                                    if ((config4 & 0x08) == 0x08) vu.CONFIGBYPASS = 2;
                                    else vu.CONFIGBYPASS = (config4 & 0x20) >> 5;
                                    return 0;
                                case 0x1E: //30
                                    // One 16-bit field feeds two values: the low 8 bits and the
                                    // next 8 bits cast to a byte. Example: 0x1234 gives 0x34 and
                                    // 0x12.
                                    vu.TEMPOBL = decodeBinary(resp, 7, 4) & 0xFF;
                                    vu.MEMDIN = (byte) (decodeBinary(resp, 7, 4) >> 8);
                                    return 0;
                                case 0x23: //35
                                    vu.OFFSETBILFINE = decodeBinary(resp, 7, 4) & 0xFF;
                                    vu.COEFFLUMINOSITA = (byte) (decodeBinary(resp, 7, 4) >> 8);
                                    return 0;
                                case 0x27: //39
                                    // Scaled by 100 to a float. Example: a field value of 1050
                                    // gives 10.5.
                                    vu.VBATAUTOON = (float) decodeBinary(resp, 7, 4) / 100;
                                    return 0;
                                case 0x29: //41
                                    vu.TEMPOAUTONRID = decodeBinary(resp, 7, 4);
                                    return 0;
                                case 0x2A: //42
                                    vu.SOGLIAMINBYPASS = decodeBinary(resp, 7, 4);
                                    return 0;
                                case 0x2B: //43
                                    vu.SOGLIAMAXBYPASS = decodeBinary(resp, 7, 4);
                                    return 0;
                                case 0x2C: //44
                                    vu.RITSTDBYOFF = decodeBinary(resp, 7, 4);
                                    return 0;
                                case 0x2D: //45
                                    vu.SOGLIAMINECO = decodeBinary(resp, 7, 4);
                                    return 0;
                                case 0x2E: //46
                                    vu.SOGLIAMAXECO = decodeBinary(resp, 7, 4);
                                    return 0;
                                case 0x2F: //47
                                    vu.TOLLFREQAGGANCIO = decodeBinary(resp, 7, 4) & 0xFF;
                                    vu.TOLLFREQBYPASSOK = (byte) (decodeBinary(resp, 7, 4) >> 8);
                                    return 0;
                                case 0x30: //48
                                    vu.ATTRIACCRITORNORETE = decodeBinary(resp, 7, 4) & 0xFF;
                                    vu.SOGLIACARICO = (byte) (decodeBinary(resp, 7, 4) >> 8);
                                    return 0;
                                case 0x31: //49
                                    vu.INTERVTESTBATTERIA = decodeBinary(resp, 7, 4);
                                    return 0;
                                case 0x32: //50
                                    vu.RINCONF = (byte) decodeBinary(resp, 7, 2);
                                    vu.ROUTCONF = (byte) decodeBinary(resp, 9, 2);
                                    return 0;
                                case 0x3B: //59
                                    return 0;
                                case 0x40: //64
                                    vu.HYSTNUMBAT = decodeBinary(resp, 7, 4);
                                    vu.HYSTNUMBYP = decodeBinary(resp, 11, 4);
                                    return 0;
                                case 0x42: //66
                                    vu.HYSTNUMSHC = decodeBinary(resp, 7, 4);
                                    vu.HYSTNUMOVRL = decodeBinary(resp, 11, 4);
                                    return 0;
                                case 0x44: //68
                                    vu.HYSTNUMOTH = decodeBinary(resp, 7, 4);
                                    vu.HYSTNUMOVRT = decodeBinary(resp, 11, 4);
                                    return 0;
                                case 0x48: //72
                                    vu.HYSTORFUNZ = decodeTripleBinary(resp, 7);
                                    return 0;
                                case 0x4A: //74
                                    vu.HYSTORBAT = decodeTripleBinary(resp, 7);
                                    return 0;
                                case 0x4C: //76
                                    vu.HYSTOROL = decodeTripleBinary(resp, 7);
                                    return 0;
                                case 0x50://80
                                    // The start address of each text sequence resets temp, and the
                                    // following addresses append to it. The reads must arrive in
                                    // address order, because a piece read without its start is
                                    // appended to whatever temp already holds.
                                    temp = decodeASCII(resp, 2);
                                    return 0;
                                case 0x52://82
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x54://84
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x56://86
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x58://88
                                    temp += decodeASCII(resp, 1);
                                    // The last piece appends one unit instead of two and then
                                    // publishes the assembled string. The other four text
                                    // sequences below follow the same pattern.
                                    vu.TELEFON1 = temp;
                                    return 0;
                                case 0x59://89
                                    temp = decodeASCII(resp, 2);
                                    return 0;
                                case 0x5B://91
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x5D://93
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x5F://95
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x61://97
                                    temp += decodeASCII(resp, 1);
                                    vu.TELEFON2 = temp;
                                    return 0;
                                case 0x62://98
                                    temp = decodeASCII(resp, 2);
                                    return 0;
                                case 0x64://100
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x66://102
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x68://104
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x6A://106
                                    temp += decodeASCII(resp, 1);
                                    vu.TELEFON3 = temp;
                                    return 0;
                                case 0x6B://107
                                    temp = decodeASCII(resp, 2);
                                    return 0;
                                case 0x6D://109
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x6F://111
                                    temp += decodeASCII(resp, 2);
                                    return 0;
                                case 0x71://113
                                    temp += decodeASCII(resp, 1);
                                    vu.TELINITMODEM = temp;
                                    return 0;
                                case 0x72://114
                                    temp = decodeASCII(resp, 2);
                                    return 0;
                                case 0x74://116
                                    temp += decodeASCII(resp, 1);
                                    vu.TELCALLMODEM = temp;
                                    return 0;
                                case 0x75: //117
                                    vu.TELNUMTENTRICH = decodeBinary(resp, 7, 2);
                                    vu.TELTEMPATTRICH = decodeBinary(resp, 9, 2);
                                    return 0;
                                case 0x76: //118
                                    vu.TELEVENTTEL1 = decodeBinary(resp, 7, 2);
                                    vu.TELEVENTTEL2 = decodeBinary(resp, 9, 2);
                                    vu.TELEVENTTEL3 = decodeBinary(resp, 11, 2);
                                    vu.TELEVENTLOGIC = decodeBinary(resp, 13, 2);
                                    return 0;
                                case 0x78: //120
                                    vu.TELOLDMODEM2 = (byte) decodeBinary(resp, 7, 2);
                                    vu.TELOLDMODEM = (byte) decodeBinary(resp, 9, 2);
                                    return 0;
                                case 0x79: //121
                                    vu.TELPIN = decodeBinary(resp, 7, 4);
                                    return 0;
                                default:
                                    return 0;
                            }
                        case 0x4E: //N
                            // Nominal ratings come from fixed fields: VA at 7 and W at 12, both
                            // five characters wide, then battery voltage, capacity, output voltage
                            // and frequency at three characters each.
                            vu.NOMINALPOWERVA = decodeBinary(resp, 7, 5);
                            vu.NOMINALPOWERW = decodeBinary(resp, 12, 5);
                            vu.NOMINALBATTVOLT = decodeBinary(resp, 17, 3);
                            // Fallback for a battery count of 0 from the GI reply. Example: a
                            // nominal battery voltage of 240 gives 240 / 12 = 20 batteries.
                            if(vu.BATTERYNUMBER == 0) {
                                vu.BATTERYNUMBER = vu.NOMINALBATTVOLT / 12;
                            }
                            vu.NOMINALBATTCAP = decodeBinary(resp, 20, 3);
                            vu.NOMINALOUTVOLT = decodeBinary(resp, 23, 3);
                            vu.NOMINALOUTFREQ = decodeBinary(resp, 26, 3);

                            // Must follow the NOMINALPOWERVA assignment, because the model name
                            // and object id chosen there depend on the rated power.
                            updateUPSModel();

                            // Family '0' treats ratings above 4000 VA as dual input, so 4000
                            // itself counts as single. Family '5' is always dual input, and other
                            // families use the spare GI byte.
                            switch (vu.GPSERFAMILY) {
                                case '0':
                                    vu.DUAL_INPUT = vu.NOMINALPOWERVA > 4000;
                                    break;
                                case '5':
                                    vu.DUAL_INPUT = true;
                                    break;
                                default:
                                    //Otherwise read from the spare byte above
                                    vu.DUAL_INPUT = maybeDualInput == '1';
                            }

                            // Only the first GN reply starts the thread. Later GN replies refresh
                            // the ratings and model but leave the running thread alone.
                            if (setAccessory == null) {
                                setAccessory = new SetAccessory();
                                new Thread(setAccessory).start();
                            }
                            return 0;
                        default:
                            return 0;
                    }
                case 0x52: //R
                    switch (resp[4]) {
                        case 0x43: //C
                            // Reads 22 status bytes from two-character fields at 7 + 2i, so the
                            // last one is taken from offsets 49 and 50.
                            for (int i = 0; i < 22; i++)
                                vu.STATUSCODETT2[i] = (byte) decodeBinary(resp, 7 + i * 2, 2);

                            // Each alarm follows one or more bits of a status byte. A mask such as
                            // 0xE0 or 0x28 raises the alarm when any of its bits is set.
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN, (vu.STATUSCODETT2[3] & 0x08) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWBYP_OPEN, (vu.STATUSCODETT2[4] & 0x01) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, (vu.STATUSCODETT2[5] & 0x01) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_OPEN, (vu.STATUSCODETT2[7] & 0x02) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.EPO_COMMAND_ACTIVE, (vu.STATUSCODETT2[0] & 0x20) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.LOAD_THRESHOLD_EXCEEDED, (vu.STATUSCODETT2[4] & 0xE0) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_OVERTEMP, (vu.STATUSCODETT2[6] & 0x28) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_COMMAND_ACTIVE, (vu.STATUSCODETT2[0] & 0x82) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_NOT_PRESENT_A62, (vu.STATUSCODETT2[5] & 0x06) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_UPS, (vu.STATUSCODETT2[1] & 0x40) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_BATTERY, (vu.STATUSCODETT2[1] & 0x80) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, (vu.STATUSCODETT2[15] & 0x02) != 0);
                            // The anomaly alarm combines a whole byte (index 2) with bit groups of
                            // bytes 3 to 7. Any set bit in any group raises it.
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SYSTEM_ANOMALY, (vu.STATUSCODETT2[2] != 0) || ((vu.STATUSCODETT2[3] & 0x07) != 0) || ((vu.STATUSCODETT2[4] & 0x1c) != 0) || ((vu.STATUSCODETT2[5] & 0xf4) != 0) || ((vu.STATUSCODETT2[6] & 0x17) != 0) || ((vu.STATUSCODETT2[7] & 0xfc) != 0));
                            return 0;
                        case 0x45: //E
                            // Phases 2 and 3 are read only for IOCONFIGURATION '4'. Other
                            // configurations keep their previous per-phase values, while phase 1
                            // current, power and VA are always updated.
                            vu.OUTPUTCURRENT = decodeBinary(resp, 23, 4);
                            if (vu.IOCONFIGURATION == '4') {
                                vu.OUTPUTCURRENT2 = decodeBinary(resp, 27, 4);
                                vu.OUTPUTCURRENT3 = decodeBinary(resp, 31, 4);

                                vu.OUTPUTPOWER2 = decodeBinary(resp, 40, 5);
                                vu.OUTPUTPOWER3 = decodeBinary(resp, 45, 5);
                                vu.OUTPUTPOWERVA2 = decodeBinary(resp, 55, 5);
                                vu.OUTPUTPOWERVA3 = decodeBinary(resp, 60, 5);
                            }
                            vu.OUTPUTPOWER = decodeBinary(resp, 35, 5);
                            vu.OUTPUTPOWERVA1 = decodeBinary(resp, 50, 5);
                            return 0;
                        case 0x4b: //K
                            vu.OUTPUTCURRENTP1 = decodeBinary(resp, 41, 4);
                            vu.OUTPUTCURRENTP2 = decodeBinary(resp, 45, 4);
                            vu.OUTPUTCURRENTP3 = decodeBinary(resp, 49, 4);
                            vu.INVTEMP = (byte) decodeBinary(resp, 53, 2);
                            vu.RECTTEMP = (byte) decodeBinary(resp, 55, 2);
                            vu.TEMP1 = (byte) decodeBinary(resp, 57, 2);
                            vu.TEMP2 = (byte) decodeBinary(resp, 59, 2);
                            vu.TEMP3 = (byte) decodeBinary(resp, 61, 2);
                            vu.TEMP4 = (byte) decodeBinary(resp, 63, 2);
                            // Inverter temperature is the largest of the three fields at 53, 55
                            // and 57, taken as ints before any byte cast, so values above 127 are
                            // not sign-flipped here.
                            vu.INVERTERTEMP = Math.max(Math.max(decodeBinary(resp, 53, 2), decodeBinary(resp, 55, 2)), decodeBinary(resp, 57, 2));
                            return 0;
                        case 0x55: //U
                            // The low byte is the raw byte at 7 with bit 7 cleared, and the high
                            // byte is the decoded field at 8. Example: 0x85 with a decoded 0x12
                            // gives 0x1205.
                            vu.STATUSREGISTER1C = (resp[7] & 0x7F) + (decodeBinary(resp, 8, 2) << 8);
                            vu.STATUSREGISTER2C = decodeBinary(resp, 10, 2) + (decodeBinary(resp, 12, 2) << 8);
                            vu.STATUSREGISTER3C = decodeBinary(resp, 14, 2) + (decodeBinary(resp, 16, 2) << 8);
                            return 0;
                        case 0x4d: //M
                            // For the switch alarms a cleared bit means open, so they fire on ==
                            // 0. The EPO, service, redundancy, anomaly and PSU alarms fire on a
                            // set bit.
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN, (resp[15] & 0x04) == 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWBYP_OPEN, (resp[14] & 0x01) == 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, (resp[12] & 0x04) == 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_OPEN, (resp[9] & 0x08) == 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_EXT_OPEN, (resp[14] & 0x04) == 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.EPO_COMMAND_ACTIVE, (resp[14] & 0x08) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_UPS, (resp[7] & 0x01) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_BATTERY, (resp[7] & 0x02) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.LOW_REDUNDANCY, (resp[7] & 0x08) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.LOST_REDUNDANCY, (resp[7] & 0x04) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SYSTEM_ANOMALY, (resp[8] & 0x04) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.POWER_SUPPLY_PSU_FAIL, (resp[15] & 0x03) != 0);

                            // Built the same way as the RU status registers: a 7-bit low byte plus
                            // a decoded high byte. Battery and output currents also follow here,
                            // so RM replies overwrite values that DS and RK replies set.
                            vu.SENTRFLAGS1 = (resp[7] & 0x7f) + (decodeBinary(resp, 8, 2) << 8);
                            vu.SENTRFLAGS2 = decodeBinary(resp, 10, 2) + (decodeBinary(resp, 12, 2) << 8);
                            vu.SENTRFLAGS3 = decodeBinary(resp, 14, 2) + (decodeBinary(resp, 16, 2) << 8);
                            vu.SYSTEMHUMIDITY = decodeBinary(resp, 18, 2);
                            vu.INPUTCURRENT = decodeBinary(resp, 20, 4);
                            vu.INPUTCURRENT2 = decodeBinary(resp, 24, 4);
                            vu.INPUTCURRENT3 = decodeBinary(resp, 28, 4);
                            vu.DISCHARGECHARGE = resp[32];
                            vu.IBATPLUS = decodeBinary(resp, 33, 4);
                            vu.IBATMINUS = decodeBinary(resp, 37, 4);
                            vu.BATTERYCURRENT = Math.max(vu.IBATPLUS, vu.IBATMINUS);
                            vu.OUTPUTCURRENTP1 = decodeBinary(resp, 41, 4);
                            vu.OUTPUTCURRENTP2 = decodeBinary(resp, 45, 4);
                            vu.OUTPUTCURRENTP3 = decodeBinary(resp, 49, 4);
                            vu.TEMP2 = decodeBinary(resp, 53, 2);
                            vu.TEMP3 = decodeBinary(resp, 55, 2);
                            vu.TEMP4 = decodeBinary(resp, 57, 2);
                            vu.VBATPLUS = decodeBinary(resp, 59, 3);
                            vu.VBATMINUS = decodeBinary(resp, 62, 3);
                            return 0;
                        case 0x50: //P
                            // Copies 32 panel bytes. Each CHARnnn value takes every second byte
                            // from index 16, with bit 7 cleared. Index 16 of PANELDATA is
                            // resp[23], the byte also tested for the backfeed and BM alarms.
                            System.arraycopy(resp, 7, vu.PANELDATA, 0, 32);
                            vu.CHAR103 = (byte) (vu.PANELDATA[16] & 0x7f);
                            vu.CHAR104 = (byte) (vu.PANELDATA[18] & 0x7f);
                            vu.CHAR105 = (byte) (vu.PANELDATA[20] & 0x7F);
                            vu.CHAR106 = (byte) (vu.PANELDATA[22] & 0x7F);
                            vu.CHAR107 = (byte) (vu.PANELDATA[24] & 0x7F);
                            vu.CHAR108 = (byte) (vu.PANELDATA[26] & 0x7F);
                            vu.CHAR109 = (byte) (vu.PANELDATA[28] & 0x7F);
                            vu.CHAR110 = (byte) (vu.PANELDATA[30] & 0x7F);
                            // Module fault locks test bits 0x0C of every second reply byte from 25
                            // to 37, one byte per module.
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, (resp[23] & 0x40) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.PM1_FAULT_LOCK, (resp[25] & 0xc) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.PM2_FAULT_LOCK, (resp[27] & 0xc) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.PM3_FAULT_LOCK, (resp[29] & 0xc) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.PM4_FAULT_LOCK, (resp[31] & 0xc) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.PM5_FAULT_LOCK, (resp[33] & 0xc) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.PM6_FAULT_LOCK, (resp[35] & 0xc) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.PM7_FAULT_LOCK, (resp[37] & 0xc) != 0);
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BM_FAULT_LOCK, (resp[23] & 0xc) != 0);
                            return 0;
                        case 0x53: //S x S
                            // Keeps the five raw status bytes before any decoding. STATUSCODE[2]
                            // may be adjusted below when running on battery.
                            vu.STATUSCODE[0] = resp[7];
                            vu.STATUSCODE[1] = resp[8];
                            vu.STATUSCODE[2] = resp[9];
                            vu.STATUSCODE[3] = resp[10];
                            vu.STATUSCODE[4] = resp[11];
                            byte b = resp[7];

                            // Bit 0x08 of the first status byte set means powered on. The state
                            // calls always come in pairs, so exactly one of each pair runs per
                            // reply.
                            if ((b & 0x8) != 0x8) NetMan.cs.powerOFF();
                            else NetMan.cs.powerON();

                            vu.UPSLOCK = (b & 0x4) == 0x4;
                            if (vu.UPSLOCK) NetMan.cs.upsLock();
                            else NetMan.cs.upsSBlock();

                            vu.BATTERYWORK = (b & 0x2) == 0x2;
                            if ((b & 0x2) == 0x2) NetMan.cs.onBattery();
                            else NetMan.cs.onLine();

                            vu.BATTERYLOW = (b & 0x1) == 0x1;
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_LOW, (b & 0x1) == 0x1);
                            if (vu.BATTERYLOW) NetMan.cs.batteryLow();
                            else NetMan.cs.batteryNotLow();
                            b = resp[8];

                            // A bad input is only flagged while on battery.
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.INPUT_BAD, vu.BATTERYWORK && ((b & 0x08) != 0));

                            // Families '2' and '3' use bit 0x04 alone for eco mode; other families
                            // need both bits 0x0C. Example: 0x0C is eco on other families, and
                            // 0x08 means on bypass for all families.
                            if (isS3()) {
                                NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.ECO_MODE, (b & 0x04) != 0);
                            } else {
                                NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.ECO_MODE, (b & 0x0c) == 0x0c);
                            }
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.ON_BYPASS, (b & 0x0c) == 0x08);
                            if ((b & 0x0c) == 0x08) NetMan.cs.bypass();
                            else NetMan.cs.inverter();

                            vu.LINEINTERACTIVE = (b & 0x04) == 0x04;
                            vu.BOOSTACT = (b & 0x02) == 0x02;
                            vu.BUCKACT = (b & 0x01) == 0x01;
                            b = resp[9];

                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD, (b & 0x08) == 0x08);

                            // The charging bit is ignored on battery: BATTERYCHARGING is forced
                            // false and bit 0x04 is cleared in the stored STATUSCODE[2].
                            // BATTERYWORK must therefore be set above before this point.
                            vu.BATTERYCHARGING = (b & 0x04) == 0x04;
                            if (vu.BATTERYWORK) {
                                vu.BATTERYCHARGING = false;
                                vu.STATUSCODE[2] = (byte) (vu.STATUSCODE[2] & 0xfb);
                            }

                            vu.BATTERYCHARGED = (b & 0x02) == 0x02;
                            vu.REPLACEBATTERY = (b & 0x01) == 0x01;
                            if (vu.REPLACEBATTERY) NetMan.cs.batteryDepleted();
                            else NetMan.cs.batteryNormal();
                            b = resp[10];

                            vu.SHUTDOWNACTIVE = (b & 0x08) == 0x08;
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_ACTIVE_UPS, vu.SHUTDOWNACTIVE);

                            vu.SHUTDOWNIMMIN = (b & 0x04) == 0x04;
                            NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS, vu.SHUTDOWNIMMIN);
                            vu.TESTINPROGRESS = (b & 0x02) == 0x02;
                            vu.BEEPERON = (b & 0x01) == 0x01;
                            b = resp[11];

                            // faultBattNotPresent comes from the last DS reply, so UPS failure can
                            // stay raised after this bit clears until a DS reply clears the cached
                            // flag.
                            vu.UPSFAILURE = ((b & 0x08) == 0x08) || faultBattNotPresent;

                            if (vu.UPSFAILURE) NetMan.cs.upsFail();
                            else NetMan.cs.upsSuccess();

                            vu.ALARMOVERLOAD = (b & 0x04) == 0x04;
                            if ((b & 0x04) == 0x04) NetMan.cs.upsOverload();
                            else NetMan.cs.upsNorload();

                            vu.ALARMTEMPERATUR = (b & 0x02) == 0x02;
                            if (vu.ALARMTEMPERATUR) NetMan.cs.overtemperature();
                            else NetMan.cs.normaltemperature();

                            vu.INPUTFREQUENCY = decodeBinary(resp, 12, 3);
                            vu.INPUTVOLTAGE = decodeBinary(resp, 15, 3);
                            // The line counts as present only above 80; an input voltage of
                            // exactly 80 counts as absent.
                            vu.LINEPRESENT = vu.INPUTVOLTAGE > 80;
                            vu.OUTPUTFREQUENCY = decodeBinary(resp, 18, 3);
                            vu.OUTPUTVOLTAGE = decodeBinary(resp, 21, 3);
                            vu.OUTPUTLOAD = decodeBinary(resp, 24, 2);
                            // Estimates used only when RE is not supported. Example: 3000 VA at 50
                            // percent load gives 3000 * 50 / 2300 = 65 with integer division, and
                            // 3000 * 50 / 6900 = 21 for IOCONFIGURATION '4'.
                            if (notSupportsCommandRE) {
                                vu.OUTPUTCURRENT = vu.NOMINALPOWERVA * vu.OUTPUTLOAD / 2300;
                                if (vu.IOCONFIGURATION == '4')
                                    vu.OUTPUTCURRENT = vu.NOMINALPOWERVA * vu.OUTPUTLOAD / 6900;
                                vu.OUTPUTPOWER = vu.NOMINALPOWERW * vu.OUTPUTLOAD / 100;
                            }
                            vu.BYPASSFREQUENCY = decodeBinary(resp, 26, 3);
                            vu.BYPASSVOLTAGE = decodeBinary(resp, 29, 3);
                            vu.BATTERYVOLTAGE = decodeBinary(resp, 32, 4);
                            vu.BATTERYESTCHARG = decodeBinary(resp, 36, 2);
                            vu.BATTERYESTTIME = decodeBinary(resp, 38, 3);
                            vu.SYSTEMTEMP = decodeBinary(resp, 41, 2);

                            // Configuration '1' reads no extra phases, any other value reads input
                            // phases 2 and 3, and only '4' also reads the output and bypass values
                            // for those phases.
                            if (vu.IOCONFIGURATION != '1') {
                                vu.INPUTVOLTAGE2 = decodeBinary(resp, 43, 3);
                                vu.INPUTVOLTAGE3 = decodeBinary(resp, 46, 3);
                                if (vu.IOCONFIGURATION == '4') {
                                    vu.OUTPUTVOLTAGE2 = decodeBinary(resp, 49, 3);
                                    vu.OUTPUTLOAD2 = decodeBinary(resp, 52, 2);
                                    vu.BYPASSVOLTAGE2 = decodeBinary(resp, 54, 3);
                                    vu.OUTPUTVOLTAGE3 = decodeBinary(resp, 57, 3);
                                    vu.OUTPUTLOAD3 = decodeBinary(resp, 60, 2);
                                    vu.BYPASSVOLTAGE3 = decodeBinary(resp, 62, 3);
                                    if (notSupportsCommandRE) {
                                        vu.OUTPUTCURRENT2 = vu.NOMINALPOWERVA * vu.OUTPUTLOAD2 / 6900;
                                        vu.OUTPUTPOWER2 = vu.NOMINALPOWERW * vu.OUTPUTLOAD2 / 100;
                                        vu.OUTPUTCURRENT3 = vu.NOMINALPOWERVA * vu.OUTPUTLOAD3 / 6900;
                                        vu.OUTPUTPOWER3 = vu.NOMINALPOWERW * vu.OUTPUTLOAD3 / 100;
                                    }
                                }
                            }

                            // Runs after every field of the RS reply is stored, so derived values
                            // are computed from one consistent reply.
                            vu.updateValues();

                            return 0;
                        default:
                            return 0;
                    }
                default:
                    return 0;
            }
        }
        // Reached by NAK codes other than the not-supported ones, which only break out of the
        // inner switch.
        return 0;
    }

    /**
     * Request templates shared by every instance. The four zero bytes before the end byte 3 are
     * rewritten in place by integrity(), and callers get these very arrays, not copies.
     */
    static byte[] DS = {2, 0x20, 0x21, 0x44, 0x53, 0x30, 0x30, 0, 0, 0, 0, 3};
    static byte[] DE = {2, 0x20, 0x21, 0x44, 0x45, 0x30, 0x30, 0, 0, 0, 0, 3};
    /**
     * Unlike the other templates its four trailing bytes are preset and never passed to
     * integrity(), which fits the checksum-only handling of GI during initialisation.
     */
    static byte[] GI = {2, 0x20, 0x21, 0x47, 0x49, 0x30, 0x30, 0x30, 0x31, 0x33, 0x31, 3};
    static byte[] GN = {2, 0x20, 0x21, 0x47, 0x4E, 0x30, 0x30, 0, 0, 0, 0, 3};
    static byte[] RS = {2, 0x20, 0x21, 0x52, 0x53, 0x30, 0x30, 0, 0, 0, 0, 3};
    static byte[] RC = {2, 0x20, 0x21, 0x52, 0x43, 0x30, 0x30, 0, 0, 0, 0, 3};
    static byte[] RE = {2, 0x20, 0x21, 0x52, 0x45, 0x30, 0x30, 0, 0, 0, 0, 3};
    static byte[] RK = {2, 0x20, 0x21, 0x52, 0x4B, 0x30, 0x30, 0, 0, 0, 0, 3};
    static byte[] RM = {2, 0x20, 0x21, 0x52, 0x4D, 0x30, 0x30, 0, 0, 0, 0, 3};
    static byte[] RP = {2, 0x20, 0x21, 0x52, 0x50, 0x30, 0x30, 0, 0, 0, 0, 3};
    static byte[] RU = {2, 0x20, 0x21, 0x52, 0x55, 0x30, 0x30, 0, 0, 0, 0, 3};
    /**
     * Template for the accessory settings frame. setAccessory() overwrites the address, netmask,
     * MAC, version and status slots in place before each send.
     */
    static byte[] SA = {
        2, 0x20, 0x21, 0x53, 0x41, 0x33, 0x30, 0x30, 0x31,
        0, 0, 0, 0, 0, 0, 0, 0,                                                            //IP ADDRESS
        0, 0, 0, 0, 0, 0, 0, 0,                                                            //NETMASK
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                                                //ADDRESS MAC
        0, 0, 0, 0,                                                                        //VERSION
        0x30, 0x30,                                                                        //STATUS FLAGS
        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
        0, 0, 0, 0, 3
        };
    /**
     * Its three 0x3F bytes are fixed, and testBattery() builds the same request letters with an
     * encoded number in their place.
     */
    static byte[] TB = {2, 0x20, 0x21, 0x54, 0x42, 0x30, 0x33, 0x3F, 0x3F, 0x3F, 0, 0, 0, 0, 3};
    static byte[] TC = {2, 0x20, 0x21, 0x54, 0x43, 0x30, 0x30, 0, 0, 0, 0, 3};

    /**
     * Static, so it can be read before any instance exists. It hands out the shared GI array
     * itself.
     */
    public static byte[] getIdentification() {
        return GI;
    }

    /**
     * Returns the shared GN array without refreshing its check bytes; those are refreshed when a
     * GI reply is decoded.
     */
    public byte[] getNominal() {
        return GN;
    }

    /**
     * Builds a memory-read frame around the four address bytes. The 12 extra bytes are the 7-byte
     * header, four bytes before the end marker and the end marker. Example: 4 address bytes give a
     * 16-byte frame with length byte 0x34.
     */
    public byte[] getMemory(int addr, int num) {

        byte[] data = addressMap(addr, num);
        byte[] b = new byte[data.length + 12];
        ArrayUtils.arraycopy(data, 0, b, 7, data.length);

        b[0] = 2;
        b[1] = 0x20;
        b[2] = 0x21;
        b[3] = 0x47;
        b[4] = 0x4D;
        b[5] = 0x30;
        b[6] = (byte) (0x30 + data.length);
        b[b.length - 1] = 3;
        integrity(b);

        return b;
    }

    /**
     * Encodes one 16-bit word as four nibble characters from 0x30. Example: 0x1A2B gives 0x31,
     * 0x3A, 0x32, 0x3B. The first nibble is not masked, so words of 0x10000 or more give a first
     * byte above 0x3F.
     */
    public byte[] writeNum(int addr, int word) {
        byte[] b = new byte[4];
        b[0] = (byte) (0x30 + (word / 4096));
        b[1] = (byte) (0x30 + ((word & 0xF00) / 256));
        b[2] = (byte) (0x30 + ((word & 0xF0) / 16));
        b[3] = (byte) (0x30 + (word & 0xF));
        return setMemory(addr, 1, b);
    }

    /**
     * Sizes are counted in two-byte words from the byte length. Example: a 14-byte value gives a
     * 5-word write at addr and a (14 >>> 1) - 5 = 2 word write at addr + 5.
     */
    public byte[][] writeString(int addr, String value) {
        byte[] val = value.getBytes();
        byte[][] commands;

        // Longer than 5 words: split into a 5 word write and a write of the rest
        if((val.length > 10)) {
            byte[] val1 = value.substring(0,10).getBytes();
            byte[] val2 = value.substring(10).getBytes();
            commands = new byte[2][];
            commands[0] = setMemory(addr, 5, val1);
            // With an odd length the last byte is still copied into the frame but not counted in
            // num. Example: 11 bytes give num 0 with one data byte.
            commands[1] = setMemory(addr+5, (val.length >>> 1) - 5, val2);
        } else {
            commands = new byte[1][];
            commands[0] = setMemory(addr, val.length >>> 1, val);
        }
        return commands;
    }

    /**
     * Shared by writeNum() and writeString(). The frame is the header, address bytes, value bytes,
     * four check slots and the end byte 3.
     */
    private byte[] setMemory(int addr, int num, byte[] value) {
        byte[] data = addressMap(addr, num);
        byte[] b = new byte[data.length + value.length + 12];
        ArrayUtils.arraycopy(data, 0, b, 7, data.length);
        ArrayUtils.arraycopy(value, 0, b, 7 + data.length, value.length);

        b[0] = 2;
        b[1] = 0x20;
        b[2] = 0x21;
        b[3] = 0x53;
        b[4] = 0x4D;
        b[5] = 0x30;
        // The length byte counts address and value bytes from 0x30. Example: writeNum() gives 4 +
        // 4 = 8, so 0x38, and a 10-byte string gives 0x3E.
        b[6] = (byte) (0x30 + data.length + value.length);
        b[b.length - 1] = 3;
        integrity(b);

        return b;
    }

    /**
     * Builds a fresh fixed frame on every call, so its check bytes always match the current
     * error-control mode. syncUpsClock() sends it right before setTime().
     */
    public byte[] setLogin() {
        byte[] b = {2, 0x20, 0x21, 0x53, 0x4C, 0x30, 0x3A, 0x35, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0, 0, 0, 0, 3};
        integrity(b);
        return b;
    }

    /**
     * Each argument is split into two decimal digits ORed onto 0x30, which holds for 0..99.
     * Example: 25 gives 0x32, 0x35. The caller passes a two-digit year.
     */
    public byte[] setTime(int gg, int me, int aa, int hh, int mi, int ss) {
        byte[] b = {2, 0x20, 0x21, 0x53, 0x54, 0x30, 0x3C, (byte) (0x30 | (gg / 10)), (byte) (0x30 | (gg % 10)), //Giorno
         (byte) (0x30 | (me / 10)), (byte) (0x30 | (me % 10)),                                                         //Mese
         (byte) (0x30 | (aa / 10)), (byte) (0x30 | (aa % 10)),                                                         //Anno
         (byte) (0x30 | (hh / 10)), (byte) (0x30 | (hh % 10)),                                                         //Ora
         (byte) (0x30 | (mi / 10)), (byte) (0x30 | (mi % 10)),                                                         //Minuti
         (byte) (0x30 | (ss / 10)), (byte) (0x30 | (ss % 10)),                                                         //secondi
         0, 0, 0, 0,
         3};
        integrity(b);
        return b;
    }

    /**
     * Encodes the low 12 bits of num as three nibble characters at 7..9. Example: 300 = 0x12C
     * gives 0x31, 0x32, 0x3C; higher bits are dropped.
     */
    public byte[] testBattery(int num) {
        byte[] b = {2, 0x20, 0x21, 0x54, 0x42, 0x30, 0x33, 0, 0, 0, 0, 0, 0, 0, 3};
        b[7] = (byte) (0x30 | (((num >>> 8) & 0x00F)));
        b[8] = (byte) (0x30 | (((num >>> 4) & 0x00F)));
        b[9] = (byte) (0x30 | (((num) & 0x00F)));
        integrity(b);
        return b;
    }

    /**
     * Returns the shared TB template. Its check bytes are current only after a GI reply has
     * refreshed them.
     */
    public byte[] testB() {
        return TB;
    }

    public byte[] testC() {
        return TC;
    }

    public byte[] testPanel() {
        byte[] b = {2, 0x20, 0x21, 0x54, 0x50, 0x30, 0x30, 0, 0, 0, 0, 3};
        integrity(b);
        return b;
    }

    public byte[] testGeneral() {
        byte[] b = {2, 0x20, 0x21, 0x54, 0x47, 0x30, 0x30, 0, 0, 0, 0, 3};
        integrity(b);
        return b;
    }

    /**
     * Fixed frame around two caller characters. An acknowledgement of this O command sets
     * Modbus.commandStatus[6] in decode().
     */
    public byte[] commandOff(char number, char module) {
        byte[] b = {2, 0x20, 0x21, 0x43, 0x4F, 0x30, 0x35, (byte) number, (byte) module, 0x3D, 0x39, 0x30, 0, 0, 0, 0, 3};
        integrity(b);
        return b;
    }

    /**
     * Two-character mode selector without a parameter; the length byte 0x32 counts only those two
     * characters.
     */
    public byte[] commandMode(char high, char low) {
        byte[] b = {2, 0x20, 0x21, 0x43, 0x4D, 0x30, 0x32, (byte) high, (byte) low, 0, 0, 0, 0, 3};
        integrity(b);
        return b;
    }

    public byte[] commandMode(char high, char low, int par) {
        byte[] b = {2, 0x20, 0x21, 0x43, 0x4D, 0x30, 0x34, (byte) high, (byte) low, 0, 0, 0, 0, 0, 0, 3};
        // Only the low 8 bits of par are sent, as two nibble characters. Example: 0xA5 gives 0x3A,
        // 0x35.
        b[9] = (byte) (0x30 + ((par / 16) & 0x0F));
        b[10] = (byte) (0x30 + (par & 0x0F));
        integrity(b);
        NetMan.logger.info("New command mode: {} {} {} {}", high, low, b[7], b[8], b[9], b[10]);
        return b;
    }

    public byte[] commandPower(char number, char module) {
        byte[] b = {2, 0x20, 0x21, 0x43, 0x50, 0x30, 0x35, (byte) number, (byte) module, 0x3E, 0x30, 0x38, 0, 0, 0, 0, 3};
        integrity(b);
        return b;
    }

    /**
     * Sends the low 16 bits of sec as four nibble characters. Example: 120 = 0x78 gives 0x30,
     * 0x30, 0x37, 0x38.
     */
    public byte[] commandShutdown(int sec) {
        byte[] b = {2, 0x20, 0x21, 0x43, 0x53, 0x30, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 3};
        b[7] = (byte) (0x30 + ((sec / 4096) & 0x0F));
        b[8] = (byte) (0x30 + ((sec / 256) & 0x0F));
        b[9] = (byte) (0x30 + ((sec / 16) & 0x0F));
        b[10] = (byte) (0x30 + (sec & 0x0F));
        integrity(b);
        return b;
    }

    /**
     * Two 16-bit values, each encoded like commandShutdown(): seconds at 7..10, then minutes at
     * 11..14.
     */
    public byte[] commandRestore(int secShutdown, int minRestore) {
        byte[] b = {2, 0x20, 0x21, 0x43, 0x52, 0x30, 0x38, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3};
        b[7] = (byte) (0x30 + ((secShutdown / 4096) & 0x0F));
        b[8] = (byte) (0x30 + ((secShutdown / 256) & 0x0F));
        b[9] = (byte) (0x30 + ((secShutdown / 16) & 0x0F));
        b[10] = (byte) (0x30 + (secShutdown & 0x0F));

        b[11] = (byte) (0x30 + ((minRestore / 4096) & 0x0F));
        b[12] = (byte) (0x30 + ((minRestore / 256) & 0x0F));
        b[13] = (byte) (0x30 + ((minRestore / 16) & 0x0F));
        b[14] = (byte) (0x30 + (minRestore & 0x0F));
        integrity(b);
        return b;
    }

    public byte[] commandDelete() {
        byte[] b = {2, 0x20, 0x21, 0x43, 0x44, 0x30, 0x30, 0, 0, 0, 0, 3};
        integrity(b);
        return b;
    }

    /**
     * The request getters that call integrity() refresh the shared template each time.
     * requestModular(), requestUnit() and requestPanel() do not, and rely on the refresh done by
     * the last GI reply.
     */
    public byte[] requestStatus() {
        integrity(RS);
        return RS;
    }

    public byte[] requestCode() {
        integrity(RC);
        return RC;
    }

    public byte[] requestExtended() {
        integrity(RE);
        return RE;
    }

    public byte[] requestPeak() {
        integrity(RK);
        return RK;
    }

    public byte[] requestModular() {
        return RM;
    }

    public byte[] requestUnit() {
        return RU;
    }

    public byte[] requestPanel() {
        return RP;
    }

    /**
     * Fills SA from the live network settings and config flags and then refreshes its check bytes.
     * The same shared array is returned and reused on every call.
     */
    public byte[] setAccessory() {
        byte[] ipv4 = TININet.getIPAddressByteV4();
        byte[] nmv4 = TININet.getSubnetMaskByteV4();
        byte[] macAddress = TININet.getEthernetAddress();

        // Each address byte becomes two nibble characters. The & 0xF masks away sign extension, so
        // a byte of 192 (stored as -64) gives 0x3C then 0x30.
        SA[9] = (byte) (0x30 + ((ipv4[0] >>> 4) & 0xF));
        SA[10] = (byte) (0x30 + (ipv4[0] & 0xF));
        SA[11] = (byte) (0x30 + ((ipv4[1] >>> 4) & 0xF));
        SA[12] = (byte) (0x30 + (ipv4[1] & 0xF));
        SA[13] = (byte) (0x30 + ((ipv4[2] >>> 4) & 0xF));
        SA[14] = (byte) (0x30 + (ipv4[2] & 0xF));
        SA[15] = (byte) (0x30 + ((ipv4[3] >>> 4) & 0xF));
        SA[16] = (byte) (0x30 + (ipv4[3] & 0xF));

        SA[17] = (byte) (0x30 + ((nmv4[0] >>> 4) & 0xF));
        SA[18] = (byte) (0x30 + (nmv4[0] & 0xF));
        SA[19] = (byte) (0x30 + ((nmv4[1] >>> 4) & 0xF));
        SA[20] = (byte) (0x30 + (nmv4[1] & 0xF));
        SA[21] = (byte) (0x30 + ((nmv4[2] >>> 4) & 0xF));
        SA[22] = (byte) (0x30 + (nmv4[2] & 0xF));
        SA[23] = (byte) (0x30 + ((nmv4[3] >>> 4) & 0xF));
        SA[24] = (byte) (0x30 + (nmv4[3] & 0xF));

        SA[25] = (byte) (0x30 + ((macAddress[0] >>> 4) & 0xF));
        SA[26] = (byte) (0x30 + (macAddress[0] & 0xF));
        SA[27] = (byte) (0x30 + ((macAddress[1] >>> 4) & 0xF));
        SA[28] = (byte) (0x30 + (macAddress[1] & 0xF));
        SA[29] = (byte) (0x30 + ((macAddress[2] >>> 4) & 0xF));
        SA[30] = (byte) (0x30 + (macAddress[2] & 0xF));
        SA[31] = (byte) (0x30 + ((macAddress[3] >>> 4) & 0xF));
        SA[32] = (byte) (0x30 + (macAddress[3] & 0xF));
        SA[33] = (byte) (0x30 + ((macAddress[4] >>> 4) & 0xF));
        SA[34] = (byte) (0x30 + (macAddress[4] & 0xF));
        SA[35] = (byte) (0x30 + ((macAddress[5] >>> 4) & 0xF));
        SA[36] = (byte) (0x30 + (macAddress[5] & 0xF));
        // Copies characters 0, 1, 3 and 4 of APP_VERSION and skips index 2; a version shorter than
        // five bytes throws here.
        SA[37] = Slush.APP_VERSION[0];
        SA[38] = Slush.APP_VERSION[1];
        SA[39] = Slush.APP_VERSION[3];
        SA[40] = Slush.APP_VERSION[4];
        // Both status bytes start at 0x30, and the ORs set low-nibble bits 8, 4, 2 and 1. Example:
        // Wi-Fi on plus the lock file gives 0x30 | 0x38 | 0x31 = 0x39.
        byte statusByte1 = 0x30;
        byte statusByte2 = 0x30;
        //WiFi enabled?
        if (ConfigDB.getBool("wifi_enable")) {
            statusByte1 |= 0x38;
        }
        //Debug flag
        if (ConfigDB.getBool("debug_netman")) {
            statusByte1 |= 0x34;
        }
        //Major version
        if (Slush.APP_VERSION.length == 9) {
            statusByte1 |= 0x32;
        }
        //Lock flag
        if (lockSetup.exists()) {
            statusByte1 |= 0x31;
        }
        //Sensors enabled
        if (ConfigDB.getBool("sensors_enable")) {
            statusByte2 |= 0x38;
        }

        // The status bytes go into slots 41 and 42, right after the four version bytes.
        SA[41] = statusByte1;
        SA[42] = statusByte2;
        integrity(SA);
        return SA;
    }

    public byte[] debugExtended() {
        integrity(DE);
        return DE;
    }

    public byte[] debugStatus() {
        integrity(DS);
        return DS;
    }

    /**
     * Builds the four address bytes: the count's low nibble, a fixed 0x30, then the address as two
     * nibbles. Example: addr 0x1C with num 1 gives 0x31, 0x30, 0x31, 0x3C.
     */
    private byte[] addressMap(int addr, int num) {
        byte[] b = new byte[4];
        b[0] = (byte) (0x30 + (num & 0x0F));
        b[1] = 0x30;
        // The high part is not masked, so addresses of 256 or more give a byte above 0x3F.
        b[2] = (byte) (0x30 + (addr >>> 4));
        b[3] = (byte) (0x30 + (addr & 0x0F));
        return b;
    }

    /**
     * Only families '2' and '3' get clock frames, sent through asyncExecute() as a login frame
     * followed by the time. Other families are only logged.
     */
    @Override
    public void syncUpsClock(Date d) {
        try {
            if (isS3()) {
                asyncExecute(setLogin());
                // getMonth() counts from 0, hence + 1. getYear() counts from 1900, so subtracting
                // 100 gives 00..99 for years 2000 to 2099.
                asyncExecute(setTime(d.getDate(), d.getMonth() + 1, d.getYear() - 100, d.getHours(), d.getMinutes(), d.getSeconds()));
            } else {
                logger.info("This model don't support clock synching");
            }
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }


    /**
     * The family code is unset until a GI reply is decoded, so before that this returns false.
     */
    public boolean isS3() {
        return (vu.GPSERFAMILY == '2') || (vu.GPSERFAMILY == '3');
    }

    /**
     * Checked by the SetAccessory thread on each loop. Besides families '2' and '3', it also
     * allows any unit for which NetMan.isMPW() is true.
     */
    public boolean supportSetAccessory() {
        if (isS3()) return true;
        if (NetMan.isMPW()) return true;
        return false;
    }

    /**
     * Runs every check in order, so a later match overrides both the model text and SYS_OBJECT_ID.
     * The final UPSTYPE and part-number checks can therefore replace earlier choices.
     */
    private void updateUPSModel() {
        String model = new String(vu.PARTNUMBER);
        // Power in kVA as a float. Example: 3000 VA gives 3.0, which (int) (power * 1000) turns
        // back into 3000 and (int) power into 3.
        float power = vu.NOMINALPOWERVA / 1000f;

        // Text is renamed only when the vendor flag is set, but the object id is always set. A
        // rename can stop later prefix checks on the same part number from matching.
        if (model.startsWith("UIDR")) {
            SNMPv3.SYS_OBJECT_ID = 104;
        }

        if (model.startsWith("ULC2")) {
            if (NetMan.isVendorRiello) model = "VST " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 202;
        }

        if (model.startsWith("ULC5")) {
            if (NetMan.isVendorRiello) model = "VSR " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 203;
        }
        if (model.startsWith("ULC3")) {
            if (NetMan.isVendorRiello) model = "VSD " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 204;
        }

        if (model.startsWith("UOD1")) {
            if (NetMan.isVendorRiello) model = "SEP " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 301;
        }
        if (model.startsWith("UOD2")) {
            if (NetMan.isVendorRiello) model = "SEP " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 301;
        }
        if (model.startsWith("UMO3")) {
            if (NetMan.isVendorRiello) model = "SDH " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 302;
        }
        if (model.startsWith("UOD3")) {
            if (NetMan.isVendorRiello) model = "SDH " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 302;
        }

        if (model.startsWith("USDU")) {
            if (NetMan.isVendorRiello) model = "SDU " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 303;
        }

        if (model.startsWith("UMO4")) {
            if (NetMan.isVendorRiello) model = "SDL " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 304;
        }

        if (model.startsWith("UM6K")) {
            if (NetMan.isVendorRiello) model = "SDL " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 304;
        }

        if (model.startsWith("UTM3")) {
            if (NetMan.isVendorRiello) model = "SDL " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 304;
        }

        // Matches only an exact 6.0. With the vendor flag the rename keeps the broader check below
        // from matching; without it, that check sets the same id.
        if ((model.startsWith("SPH")) && (power == 6)) {
            if (NetMan.isVendorRiello) model = "SPM 6";
            SNMPv3.SYS_OBJECT_ID = 306;
        }

        if (model.startsWith("SPH")) {
            if (NetMan.isVendorRiello) model = "SPH " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 306;
        }

        // Ratings under 6.5 kVA get their own name. The broader check below then reapplies only
        // when no rename took place, and the id is the same either way.
        if ((model.startsWith("UTM4")) && (power < 6.5)) {
            if (NetMan.isVendorRiello) model = "SPW " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 307;
        }

        if (model.startsWith("UTM4")) {
            if (NetMan.isVendorRiello) model = "SPT " + (int) (power * 1000);
            SNMPv3.SYS_OBJECT_ID = 307;
        }

        if (model.contains("MST")) {
            if (NetMan.isVendorRiello) model = "MST " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 308;
        }

        if (model.contains("MSM")) {
            if (NetMan.isVendorRiello) model = "MSM " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 308;
        }

        if (model.contains("MCM")) {
            if (NetMan.isVendorRiello) model = "MCM " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 308;
        }

        if (model.contains("MCT")) {
            if (NetMan.isVendorRiello) model = "MCT " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 308;
        }

        if (model.contains("S3M")) {
            int pos = model.indexOf("S3M");
            // Reads the character six positions after the match. A match too close to the end of
            // the part number throws here, and any other character keeps the part number as the
            // model.
            switch (model.charAt(pos + 6)) {
                case 'B':
                    if (NetMan.isVendorRiello) model = "S3M ACT " + (int) (power);
                    break;
                case 'C':
                    if (NetMan.isVendorRiello) model = "S3M CPT " + (int) (power);
                    break;
                case 'J':
                    if (NetMan.isVendorRiello) model = "S3M XTD " + (int) (power);
                    break;
            }
            SNMPv3.SYS_OBJECT_ID = 317;
        }

        if (model.contains("S3T")) {
            int pos = model.indexOf("S3T");
            switch (model.charAt(pos + 6)) {
                case 'B':
                    if (NetMan.isVendorRiello) model = "S3T ACT " + (int) (power);
                    break;
                case 'C':
                    if (NetMan.isVendorRiello) model = "S3T CPT " + (int) (power);
                    break;
                case 'J':
                    if (NetMan.isVendorRiello) model = "S3T XTD " + (int) (power);
                    break;
            }
            SNMPv3.SYS_OBJECT_ID = 317;
        }

        if (model.contains("S3U")) {
            int pos = model.indexOf("S3U");
            switch (model.charAt(pos + 6)) {
                case 'B':
                    if (NetMan.isVendorRiello) model = "S3U ACT " + (int) (power);
                    break;
                case 'C':
                    if (NetMan.isVendorRiello) model = "S3U CPT " + (int) (power);
                    break;
                case 'J':
                    if (NetMan.isVendorRiello) model = "S3U XTD " + (int) (power);
                    break;
            }
            SNMPv3.SYS_OBJECT_ID = 318;
        }

        if (model.startsWith("STW")) {
            if (NetMan.isVendorRiello) model = "STW " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 311;
        }

        // These UPSTYPE checks read the type from the GI reply, not the model text, so they apply
        // even after an earlier rename.
        if (vu.UPSTYPE == 'C') {
            if (NetMan.isVendorRiello) model = "MPW " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 314;
        }

        if (vu.UPSTYPE == 'P') {
            if (NetMan.isVendorRiello) model = "MPW " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 314;
        }

        if (vu.UPSTYPE == 'V') {
            if (NetMan.isVendorRiello) model = "MPW " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 314;
        }

        if (model.contains("GMI")) {
            if (NetMan.isVendorRiello) model = "GMI " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 315;
        }

        if (vu.UPSTYPE == 'A') {
            if (NetMan.isVendorRiello) model = "MPX " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 316;
        }

        if (vu.UPSTYPE == 'B') {
            if (NetMan.isVendorRiello) model = "MPX " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 316;
        }

        if (vu.UPSTYPE == 'D') {
            if (NetMan.isVendorRiello) model = "MPX " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 316;
        }

        if (vu.UPSTYPE == 'E') {
            if (NetMan.isVendorRiello) model = "MPX " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 316;
        }

        if (model.contains("C1M")){
            if(NetMan.isVendorRiello) model = "C1M " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 501;
        }

        if (model.contains("C1T")){
            if(NetMan.isVendorRiello) model = "C1T " + (int) (power);
            SNMPv3.SYS_OBJECT_ID = 502;
        }

        // The chosen text becomes the published model name; SYS_OBJECT_ID is static and shared by
        // all instances.
        vu.UPSMODEL = model.getBytes();
    }

    /**
     * Background loop started by the first GN reply. It runs until the UPS rejects SA, and
     * exceptions are only logged so the loop keeps going.
     */
    class SetAccessory implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    // Waits 10 seconds before each attempt, including the first, so the first SA
                    // frame goes out at least 10 seconds after the GN reply.
                    Thread.sleep(10000);
                    // Checked after the sleep, so a rejection ends the thread at the next wake-up
                    // at most 10 seconds later.
                    if (notSupportsCommandSA) {
                        logger.info("Device don't support S/A. So sad, I'm giving up.");
                        return;
                    }
                    // Sends only once initialisation has finished and the family or unit type
                    // supports it. Otherwise the loop just sleeps again.
                    if (isFinishedInit() && supportSetAccessory()) {
                        asyncExecute(setAccessory());
                    }
                } catch (Exception ex) {
                    logger.error(null, ex);
                }

            }
        }
    }
}
