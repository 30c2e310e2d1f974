/*
 * Asks an NTP server for the current time in one UDP exchange and keeps the answer paired with a
 * monotonic clock reading. requestTime writes the request's transmit stamp from the wall clock and
 * measures the round trip with elapsedRealtime. It then reads the server's three stamps back from
 * the same buffer and computes the clock offset. The getters hold meaningful values only after a
 * call that returned true.
 */
package de.obvovan.lib.backend.util;

import android.os.SystemClock;

import de.obvovan.lib.kompost.log.LL;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client (RFC 4330): one request over UDP port 123, answering the server's time and the
 * {@link SystemClock#elapsedRealtime()} it belongs to.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;
    /**
     * These are byte offsets of the 64-bit timestamps in the 48-byte packet; each holds 32 bits of
     * seconds followed by 32 bits of fraction.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    /**
     * Seconds from 1900 (NTP era) to 1970 (Java epoch).
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * This is the server time in ms since 1970, valid at mNtpTimeReference. Both fields are zero
     * before the first success and stay unchanged after a failed request.
     */
    private long mNtpTime;
    private long mNtpTimeReference;

    /**
     * @return true when the server answered in time; then {@link #getNtpTime()} and
     * {@link #getNtpTimeReference()} hold the result.
     */
    public boolean requestTime(String _host, int _timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(_timeoutMs);
            final byte[] buffer = new byte[NTP_PACKET_SIZE];
            final DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(_host), NTP_PORT);
            // The first byte carries the mode in its low three bits and the version in bits 3 to
            // 5, so it is 3 | (3 << 3) = 27; all other bytes stay zero.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            final long requestTime = System.currentTimeMillis();
            final long requestTicks = SystemClock.elapsedRealtime();
            // The server copies this transmit stamp into the originate field of its reply, where
            // it is read back below as T1.
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(request);

            // The reply overwrites the same buffer, which is why the stamps are read from buffer
            // after receive.
            final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            final long responseTicks = SystemClock.elapsedRealtime();
            // T4 is the request's wall time plus the elapsed monotonic ticks, so a change of the
            // wall clock during the exchange does not skew it.
            final long responseTime = requestTime + (responseTicks - requestTicks);

            final long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            final long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            final long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // offset = ((T2 - T1) + (T3 - T4)) / 2
            final long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            // For example, T1 = 1000, T2 = 1600, T3 = 1610 and T4 = 1020 give an offset of (600 +
            // 590) / 2 = 595, so the server time is 1615.
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
        } catch (Exception _e) {
            LL.warn("SNTP request to " + _host + " failed", _e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }

    /**
     * @return the server's time in ms, as it was at {@link #getNtpTimeReference()}.
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    /**
     * @return {@link SystemClock#elapsedRealtime()} at the moment of {@link #getNtpTime()}.
     */
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    private static long read32(byte[] _buffer, int _offset) {
        return ((_buffer[_offset] & 0xFFL) << 24) | ((_buffer[_offset + 1] & 0xFFL) << 16)
                | ((_buffer[_offset + 2] & 0xFFL) << 8) | (_buffer[_offset + 3] & 0xFFL);
    }

    private static long readTimeStamp(byte[] _buffer, int _offset) {
        final long seconds = read32(_buffer, _offset);
        final long fraction = read32(_buffer, _offset + 4);
        // The seconds are moved to the 1970 epoch and the fraction is scaled from 2^32 parts to
        // ms; a fraction of 0x80000000 adds 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static void writeTimeStamp(byte[] _buffer, int _offset, long _time) {
        long seconds = _time / 1000L;
        final long milliseconds = _time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        // For example, 1500 ms splits into 1 s and 500 ms, and 500 * 2^32 / 1000 gives a fraction
        // of 0x80000000. Each part is then written big-endian.
        final long fraction = milliseconds * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            _buffer[_offset + i] = (byte) (seconds >> (24 - 8 * i));
            _buffer[_offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
