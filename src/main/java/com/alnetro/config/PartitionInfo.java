/*
 * Decodes one host request from an input stream. read consumes the ten frames in a fixed order and
 * fills a new PartitionInfo, whose getters and public fields then hand the values to an extractor.
 * The read order is the wire order, so swapping any two calls shifts every later field.
 */
package com.alnetro.config;

import com.alnetro.utils.StdHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.OptionalLong;

/**
 * One request of the host. On the wire, each a StdHelper frame in this order: int command id,
 * string connection, string config JSON, string credentials JSON, bytes cookie, string handle
 * (hex), string file name, int start offset, int end offset, int sync id (negative for none).
 */
public class PartitionInfo {
    /**
     * Ints on the wire are 8-byte longs, so the command id is narrowed to int here.
     */
    public int commandId;
    public OptionalLong m_syncId = OptionalLong.empty();
    public long startOffset;
    public long endOffset;
    private String m_connectionString = "";
    private String m_config = "";
    private String m_credentials = "";
    /**
     * Empty defaults keep the getters from returning null on an instance that read didn't fill.
     */
    private byte[] m_cookie = new byte[0];
    private String m_handle = "";
    private String m_fileName = "";

    public static PartitionInfo read(InputStream in) throws IOException {
        PartitionInfo info = new PartitionInfo();
        // An EOFException on this first frame means the host closed stdin; a request cut off
        // partway also ends in EOFException, since every frame read throws it.
        info.commandId = (int) StdHelper.readInt(in);
        info.m_connectionString = StdHelper.readString(in);
        info.m_config = StdHelper.readString(in);
        info.m_credentials = StdHelper.readString(in);
        info.m_cookie = StdHelper.readBytes(in);
        info.m_handle = StdHelper.readString(in);
        info.m_fileName = StdHelper.readString(in);
        info.startOffset = StdHelper.readInt(in);
        info.endOffset = StdHelper.readInt(in);
        // Example: -1 gives an empty OptionalLong, while 0 and 7 give OptionalLong.of(0) and
        // OptionalLong.of(7).
        long syncId = StdHelper.readInt(in);
        info.m_syncId = syncId < 0 ? OptionalLong.empty() : OptionalLong.of(syncId);
        return info;
    }

    public String getConnectionString() {
        return m_connectionString;
    }

    public String getConfig() {
        return m_config;
    }

    public String getCredentials() {
        return m_credentials;
    }

    public byte[] getCookie() {
        return m_cookie;
    }

    public String getHandle() {
        return m_handle;
    }

    public String getFileName() {
        return m_fileName;
    }
}
