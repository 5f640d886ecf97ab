/*
 * Asks a time server once and, if the answer passes the checks, stores the corrected current time
 * with the elapsed-realtime value it belongs to. requestTime builds a 48-byte client packet
 * stamped with the device time, sends it and receives the reply into the same buffer. It then
 * checks the header fields and the echoed timestamp and applies the usual offset formula. ntpTime
 * and ntpTimeReference change only on success, so after a failure they still hold the previous
 * answer, or 0 before any.
 */
package com.velnevio.ringmd.datamodel.model.datetime;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330): one unicast request to a server's port 123 over UDP. After a successful
 * requestTime, getNtpTime is the corrected time at the moment getNtpTimeReference (in
 * SystemClock.elapsedRealtime) was read.
 */
public class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    private static final int ORIGINATE_OFFSET = 24;
    private static final int RECEIVE_OFFSET = 32;
    private static final int TRANSMIT_OFFSET = 40;
    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private long ntpTime;
    private long ntpTimeReference;

    /**
     * @return true when a valid answer arrived within timeout milliseconds
     */
    public boolean requestTime(String host, int timeout) {
        // The socket is closed on every path, and any exception, including an unknown host or a
        // receive timeout, ends in false.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            // connected, so a host with no time server answers at once (port unreachable)
            socket.connect(address, NTP_PORT);
            byte[] buffer = new byte[PACKET_SIZE];
            // LI 0, version 4, mode 3 (client)
            buffer[0] = (4 << 3) | 3;

            long requestTime = System.currentTimeMillis();
            // Wall time feeds the NTP arithmetic, while elapsed time measures the round trip
            // without being affected by clock changes during the request.
            long requestElapsed = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, TRANSMIT_OFFSET, requestTime);
            byte[] sent = new byte[8];
            // Kept aside because receiving overwrites the shared buffer.
            System.arraycopy(buffer, TRANSMIT_OFFSET, sent, 0, 8);

            socket.send(new DatagramPacket(buffer, buffer.length));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseElapsed = SystemClock.elapsedRealtime();
            // Device time at reception is the request time plus the measured round trip: 1000 +
            // 120 = 1120.
            long responseTime = requestTime + (responseElapsed - requestElapsed);

            int leap = (buffer[0] >> 6) & 3;
            int mode = buffer[0] & 7;
            int stratum = buffer[1] & 0xff;
            // Rejects short replies, an unsynchronised leap indicator, modes other than server or
            // broadcast, and a stratum of 0 or above 15.
            if (response.getLength() < PACKET_SIZE || leap == 3 || (mode != 4 && mode != 5)
                    || stratum == 0 || stratum > 15) {
                return false;
            }
            // The server must echo our transmit timestamp as its originate timestamp.
            for (int i = 0; i < 8; i++) {
                if (buffer[ORIGINATE_OFFSET + i] != sent[i]) {
                    return false;
                }
            }
            long receiveTime = readTimestamp(buffer, RECEIVE_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_OFFSET);
            if (transmitTime == 0) {
                return false;
            }
            // For example, a request at 1000, server receive 1550, server transmit 1560 and
            // response 1120 give (550 + 440) / 2 = 495, so ntpTime is 1615.
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseElapsed;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    private static long read32(byte[] buffer, int offset) {
        // Reads 32 unsigned bits, big-endian; masking with 0xffL stops each byte being
        // sign-extended.
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /**
     * NTP timestamp to Unix ms. A seconds value with the top bit clear belongs to era 1 (from
     * 2036-02-07), as RFC 4330 section 3 says.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        if ((seconds & 0x80000000L) == 0) {
            seconds += 1L << 32;
        }
        // The fraction counts units of 2^-32 s, so 0x80000000 gives 500 ms.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / (1L << 32);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + SECONDS_1900_TO_1970;
        // 500 ms becomes 2^31; the loop then writes both values big-endian, keeping only their low
        // 32 bits.
        long fraction = (time % 1000) * (1L << 32) / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
