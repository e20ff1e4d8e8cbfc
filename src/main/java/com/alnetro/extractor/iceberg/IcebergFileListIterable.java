/*
 * Iterates over the paths of the data files in one snapshot. The table's partition specs and
 * FileIO are captured at construction. Each iterator() call starts a new IcebergFileListIterator
 * over the snapshot's data manifests. close() releases the catalog when it is Closeable, so
 * nothing should be iterated after it.
 */
package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.io.FileIO;

class IcebergFileListIterable implements CloseableIterable<String> {
  Catalog m_catalog;
  Snapshot m_snapshot;
  Map<Integer, PartitionSpec> m_partitionSpecs;
  FileIO m_fileIO;

  IcebergFileListIterable(Catalog catalog, Snapshot snapshot, Table table) {
    m_catalog = catalog;
    m_snapshot = snapshot;

    m_partitionSpecs = table.specs();
    m_fileIO = table.io();
  }

  @Override
  public Iterator<String> iterator() {
    // Every call rereads the manifests from the beginning.
    return new IcebergFileListIterator(m_snapshot, m_partitionSpecs, m_fileIO);
  }

  @Override
  public void close() {
    try {
      // Some catalog implementations hold resources and must be closed
      if (m_catalog instanceof Closeable) {
        ((Closeable) m_catalog).close();
      }
    } catch (IOException e) {
      ExtractorDriver.exitOnException("closing files iterable", e);
    }
  }
}
