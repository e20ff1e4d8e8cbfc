/*
 * Wraps a StreamingOutputFile as a Parquet OutputFile so that ParquetFileWriter writes into the
 * in-memory buffer. Each returned stream forwards writes and position queries to a stream from
 * file.create().
 */
package com.alnetro.extractor.iceberg;

import java.io.IOException;

import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

/**
 * Adapts a StreamingOutputFile to the Parquet OutputFile that ParquetFileWriter takes (Iceberg's
 * own adapter is package-private).
 */
class IcebergParquetIO {
  static OutputFile file(StreamingOutputFile file) {
    return new OutputFile() {
      @Override
      public PositionOutputStream create(long blockSizeHint) {
        // Each create opens a new stream over the file's one buffer and position, so the offsets
        // Parquet records are the file's running count.
        org.apache.iceberg.io.PositionOutputStream stream = file.create();
        return new PositionOutputStream() {
          @Override
          public long getPos() throws IOException {
            return stream.getPos();
          }

          @Override
          public void write(int b) throws IOException {
            stream.write(b);
          }

          @Override
          public void write(byte[] b, int off, int len) throws IOException {
            stream.write(b, off, len);
          }
        };
      }

      @Override
      public PositionOutputStream createOrOverwrite(long blockSizeHint) {
        return create(blockSizeHint);
      }

      @Override
      public boolean supportsBlockSize() {
        // The hint passed to create is ignored, and 0 is reported as the default.
        return false;
      }

      @Override
      public long defaultBlockSize() {
        return 0;
      }
    };
  }
}
