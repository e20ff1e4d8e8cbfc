/*
 * Exposes each file scan task of a snapshot as an Extractor.Partition. Planning happens in the
 * constructor through a table scan pinned to the snapshot. The iterator converts tasks lazily as
 * the caller advances: each task is serialized to JSON and wrapped in an object under "task".
 * close() releases both the planned tasks and the catalog.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.FileScanTaskParser;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;

public class IcebergFileScanTaskToPartitionIterable implements CloseableIterable<Extractor.Partition> {
  private final org.apache.iceberg.io.CloseableIterable<FileScanTask> fileScanTasks;
  private final Catalog catalog;

  public IcebergFileScanTaskToPartitionIterable(Catalog catalog, Snapshot snapshot, Table table)
  {
    // The scan is pinned to this snapshot's ID, so later commits to the table do not change the
    // tasks.
    this.fileScanTasks = table.newScan().useSnapshot(snapshot.snapshotId()).planFiles();
    this.catalog = catalog;
  }

  @Override
  public void close() {
      try {
          fileScanTasks.close();
          if (catalog instanceof Closeable) {
              ((Closeable)catalog).close();
          }
      } catch (IOException e) {
          ExtractorDriver.exitOnException("closing tasks iterable", e);
      }
  }

  @Override
  public Iterator<Extractor.Partition> iterator() {
      // Each call wraps a new iterator over the same planned tasks; those iterators are released
      // only through close().
      return new Iterator<Extractor.Partition>()
      {
          private final Iterator<FileScanTask> taskIterator = fileScanTasks.iterator();

          @Override
          public boolean hasNext() {
              return taskIterator.hasNext();
          }

          @Override
          public Extractor.Partition next() {
              assert(hasNext());
              FileScanTask task = taskIterator.next();
              // The task JSON is stored as a string property, giving the payload {"task": "..."}.
              // That matches the extra_payload.task field that IcebergFileReader.read parses with
              // FileScanTaskParser.fromJson.
              String taskJsonString = FileScanTaskParser.toJson(task);
              JsonObject wrappedTaskObject = new JsonObject();
              wrappedTaskObject.addProperty("task", taskJsonString);
              taskJsonString = new Gson().toJson(wrappedTaskObject);

              // One partition per data file, carrying the serialized task as its payload.
              return new Extractor.Partition(task.file().path().toString() + ":task", 0L, 1L, 0L, taskJsonString);
          }
      };
  }
}
