/*
 * Collects the bytes written through its streams in one in-memory buffer, which a caller takes
 * with toByteArray and clears with reset. Every stream from create shares the buffer and the
 * position counter, and reset clears only the buffer.
 */
package com.alnetro.extractor.iceberg;

import java.io.ByteArrayOutputStream;

import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;

/**
 * An OutputFile that keeps what is written in memory until IcebergFileReader.flush takes it. The
 * position keeps counting across reset, since the Parquet footer records absolute offsets.
 */
public class StreamingOutputFile implements OutputFile {
  private final ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();
  private long m_position = 0;

  @Override
  public PositionOutputStream create() {
    return new PositionOutputStream() {
      @Override
      public long getPos() {
        // Example: writing 100 bytes, calling reset, then writing 10 more gives a position of 110
        // while the buffer holds 10 bytes.
        return m_position;
      }

      @Override
      public void write(int b) {
        m_buffer.write(b);
        m_position++;
      }

      @Override
      public void write(byte[] b, int off, int len) {
        m_buffer.write(b, off, len);
        m_position += len;
      }
    };
  }

  @Override
  public PositionOutputStream createOrOverwrite() {
    return create();
  }

  @Override
  public String location() {
    return "stream";
  }

  @Override
  public InputFile toInputFile() {
    // Only writing is supported; anything that tries to read the output back through this file
    // fails.
    throw new UnsupportedOperationException("A streamed file can't be read back");
  }

  public boolean hasContents() {
    return m_buffer.size() > 0;
  }

  public byte[] toByteArray() {
    // ByteArrayOutputStream returns a copy, so the bytes stay valid after reset.
    return m_buffer.toByteArray();
  }

  public void reset() {
    m_buffer.reset();
  }
}
