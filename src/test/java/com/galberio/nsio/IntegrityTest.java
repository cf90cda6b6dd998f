package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntegrityTest {

    @Test
    void theFixedIdentificationRequestCarriesItsSum() {
        byte[] gi = GPSER.getIdentification().clone();
        Integrity.checkSum(gi);
        assertArrayEquals(GPSER.getIdentification(), gi);
        assertTrue(Integrity.checkcheckSum(gi, gi.length));
    }

    @Test
    void aReplyWithCrcErrorControlVerifiesAndOneChangedByteIsRefused() {
        byte[] reply = "\u0002! RS0400:5?0000\u0003".getBytes();
        Integrity.crc_ccitt(reply);
        assertTrue(Integrity.checkcrc_ccitt(reply, reply.length));
        assertFalse(Integrity.checkcheckSum(reply, reply.length));
        reply[8]++;
        assertFalse(Integrity.checkcrc_ccitt(reply, reply.length));

        byte[] summed = GPSER.getIdentification().clone();
        summed[4] = 'N';
        assertFalse(Integrity.checkcheckSum(summed, summed.length));
    }

    @Test
    void crcIsCcittFromFfffOverTheBytesAfterStx() {
        // CRC-16/CCITT-FALSE of "123456789" is 0x29B1.
        byte[] frame = "\u0002123456789____\u0003".getBytes();
        Integrity.crc_ccitt(frame);
        assertArrayEquals("29;1".getBytes(), java.util.Arrays.copyOfRange(frame, 10, 14));
    }

    @Test
    void siserFramesEndWithTheirSumHighByteFirst() {
        SISER siser = new SISER("/nonexistent/siser", System.out, new com.galberio.data.VirtualUps(), 96);
        byte[] readId = siser.readID();
        // 0xAA + 0xAA + 0x01 + 0x21 + 0x01 + 0x03 = 0x17A
        assertArrayEquals(new byte[] {0x01, 0x7A}, java.util.Arrays.copyOfRange(readId, 9, 11));
        assertTrue(Integrity.checkcheckSumPhoenixtec(readId, readId.length));
        readId[5] = 0x22;
        assertFalse(Integrity.checkcheckSumPhoenixtec(readId, readId.length));
    }
}
