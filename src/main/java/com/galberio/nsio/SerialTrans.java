package com.galberio.nsio;

import java.io.InputStream;
import java.io.OutputStream;

public class SerialTrans extends Serial0Interface{
    
    public SerialTrans(InputStream s4in, OutputStream s4out, InputStream s0in, OutputStream s0out) {
        this.s4in = s4in;
        this.s4out = s4out;
        setS0(s0in, s0out);
    }
    
    /**
     * An open sN always gets its turn before s0 is read, even when s0 has nothing.
     */
    @Override
    public void serialTrans() {
        //se sono in trans allora invio le info dal serial alla sN e se ho il sN altrimenti subito al seriale primario GPSER/VUSER(e anche se ho la sN va informata)
        if(sN != null && sN.isOpen()) {
            sN.serialTrans();
        }
        try {
            if(s0in.available() == 0) return; // nothing received
            // Waits so the rest of a burst arrives before parsing.
            Thread.sleep(100L);
            if(s0in.available() != 0) serialTransLeggiS0();
            // Drops whatever parsing left unread, so the next call starts on a fresh burst.
            s0in.skip(s0in.available());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        
    public void serialTransLeggiS0() throws Exception {//leggo il seriale sperando di trovare almeno un nsio
        timeout = 0;
        timeoutMAX = 600;
        // Ends only by a return or when timeout reaches timeoutMAX; the body only resets timeout
        // to 0, so tick() alone can move it toward the limit.
        while(timeout < timeoutMAX) {
            tick();
            if(s0in.available() == 0) continue;
            rxByte = (byte) s0in.read();
            if(rxByte == 0x02) {//GPSER?
                transGPSER();
                return;
            }
            // Masking restores the range 0..255: (byte)0xC0 is -64, and -64 & 0xFF is 192. These
            // two ranges end the read; the later ones keep reading and restart the wait.
            if(((rxByte & 0xFF) >= 0xC0 && (rxByte & 0xFF) <= 0xC7) || /*SENTRY*/   //SENTRY o SENTRY Crypto
               ((rxByte & 0xFF) >= 0xF0 && (rxByte & 0xFF) <= 0xF7) /*SNMP*/) {     //SNMP o SNMP Crypto 
                transSENTR();
                return;
            }
            if(((rxByte & 0xFF) >= 0xCC && (rxByte & 0xFF) <= 0xD3) ||              //IGNORO FIRST TALK
               ((rxByte & 0xFF) >= 0xE0 && (rxByte & 0xFF) <= 0xE7)) {              //IGNORO FIRST TALK
                transSENTR();
                timeout = 0;
            }
            if(((rxByte & 0xFF) >= 0xB0) && ((rxByte & 0xFF) <= 0xB7)) {            //SENTRY MEM REQUEST
                transSENTRCMD(rxByte);
                timeout = 0;
            }
            if(((rxByte & 0xFF) >= 0x57) && ((rxByte & 0xFF) <= 0x58)) {            //ignoro i primi e secondi byte di una risposta EXFL/EXEX/WRFL/WREX
                transSENTRRAM(rxByte);
                timeout = 0;
            }
        }
    }
    
}
