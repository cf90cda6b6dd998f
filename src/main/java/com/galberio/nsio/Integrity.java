package com.galberio.nsio;

/**
 * Integrity bytes of the frames. GPSER frames end with four digit characters ('0' plus a hex
 * digit) and ETX, and the integrity covers the bytes from index 1 up to those four. SISER frames
 * end with a 16-bit sum, high byte first.
 */
public class Integrity {

    private static int sum(byte[] frame, int size) {
        int sum = 0;
        // Index 0 and the last five bytes (four digits and ETX) are left out, e.g. a 10-byte frame
        // sums indexes 1 to 4.
        for (int i = 1; i < size - 5; i++) sum += frame[i] & 0xFF;
        return sum & 0xFFFF;
    }

    private static int crc(byte[] frame, int size) {
        int crc = 0xFFFF;
        for (int i = 1; i < size - 5; i++) {
            crc ^= (frame[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // CRC-CCITT, polynomial 0x1021, most significant bit first, starting from 0xFFFF.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public static void checkSum(byte[] frame) {
        // Writes the four digits in place, so the frame must already have its final length.
        Protocol.encodeBinary(frame, sum(frame, frame.length), frame.length - 5, 4);
    }

    public static void crc_ccitt(byte[] frame) {
        Protocol.encodeBinary(frame, crc(frame, frame.length), frame.length - 5, 4);
    }

    public static boolean checkcheckSum(byte[] frame, int size) {
        // Fewer than 6 bytes leave no room for a start byte, four digits and ETX.
        return size >= 6 && Protocol.decodeBinary(frame, size - 5, 4) == sum(frame, size);
    }

    public static boolean checkcrc_ccitt(byte[] frame, int size) {
        return size >= 6 && Protocol.decodeBinary(frame, size - 5, 4) == crc(frame, size);
    }

    private static int sumPhoenixtec(byte[] frame, int size) {
        int sum = 0;
        // Unlike GPSER, the sum starts at index 0 and stops before the two sum bytes.
        for (int i = 0; i < size - 2; i++) sum += frame[i] & 0xFF;
        return sum & 0xFFFF;
    }

    public static void checkSumPhoenixtec(byte[] frame) {
        int sum = sumPhoenixtec(frame, frame.length);
        frame[frame.length - 2] = (byte) (sum >>> 8);
        frame[frame.length - 1] = (byte) sum;
    }

    public static boolean checkcheckSumPhoenixtec(byte[] frame, int size) {
        // The frame must hold at least the two sum bytes.
        return size >= 2 && ((frame[size - 2] & 0xFF) << 8 | (frame[size - 1] & 0xFF)) == sumPhoenixtec(frame, size);
    }
}
