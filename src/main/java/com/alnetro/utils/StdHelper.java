/*
 * Reads and writes the framed values of the host protocol. The string methods go through the bytes
 * methods, which go through the int methods. Example: "ab" goes out as the long 2 in 8 bytes
 * followed by 0x61 0x62, 10 bytes in all.
 */
package com.alnetro.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The binary framing shared by the host protocol and the cookies: an int is an 8-byte big-endian
 * long, and bytes or a UTF-8 string are an int length followed by that many bytes. A read past
 * the end of the stream throws EOFException.
 */
public class StdHelper {
    public static long readInt(InputStream in) throws IOException {
        // A fresh DataInputStream per call is enough, since it does no buffering of its own and
        // takes exactly 8 bytes.
        return new DataInputStream(in).readLong();
    }

    public static void outputInt(long value, OutputStream out) throws IOException {
        // Nothing is flushed here; the driver flushes once per answer.
        new DataOutputStream(out).writeLong(value);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        // The length is cast to int; readNBytes stops early only at the end of the stream, which
        // then becomes an EOFException.
        long length = readInt(in);
        byte[] bytes = in.readNBytes((int) length);
        if (bytes.length != length) {
            throw new EOFException("Expected " + length + " bytes, got " + bytes.length);
        }
        return bytes;
    }

    public static void outputBytes(byte[] bytes, OutputStream out) throws IOException {
        outputInt(bytes.length, out);
        out.write(bytes);
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    public static void outputString(String str, OutputStream out) throws IOException {
        outputBytes(str.getBytes(StandardCharsets.UTF_8), out);
    }
}
