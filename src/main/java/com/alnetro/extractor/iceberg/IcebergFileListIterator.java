/*
 * Produces the data file paths of a snapshot, reading one data manifest at a time. The paths of
 * the current manifest are buffered in a list. m_currFile always holds the next path to return, or
 * null once every manifest is used up. The constructor primes that value, and hasNext only tests
 * it. Only data manifests are read; delete manifests are never opened.
 */
package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.GlobalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.ManifestFiles;
import org.apache.iceberg.ManifestReader;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.io.CloseableIterator;
import org.apache.iceberg.io.FileIO;

class IcebergFileListIterator implements Iterator<String> {
    private Map<Integer, PartitionSpec> m_partitionSpecs;
    private FileIO m_fileIO;
    private Iterator <ManifestFile> m_dataManifests;
    private Iterator<String> m_currFileList;
    /**
     * A lookahead value: null means the iteration is finished.
     */
    String m_currFile;

    IcebergFileListIterator(Snapshot snapshot,  Map<Integer, PartitionSpec> partitionSpecs, FileIO fileIO) {
        m_dataManifests = snapshot.dataManifests(fileIO).iterator();
        m_currFileList = new ArrayList<String>().iterator();
        m_partitionSpecs = partitionSpecs;
        m_fileIO = fileIO;
        // Primes m_currFile so that hasNext is correct before the first next().
        moveForwardCommon(true);
    }

    // Called by next to advance to the following data file.
    public void moveForward() {
        moveForwardCommon(false);
    }

    /**
     * Called on every advance with the delay from GlobalConfig; 0 returns at once, and an
     * interrupted sleep simply ends early.
     */
    public void safeSleep(int ms) {
      if (ms == 0) {
        return;
      }
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {}
    }
    public void moveForwardCommon(boolean first) {
        assert first || hasNext();
        safeSleep(GlobalConfig.s_forTestIcebergFileSleepMs);
        // Loops because a manifest can contain no data files; empty manifests are skipped until a
        // path is found or the manifests run out.
        while (!m_currFileList.hasNext()) {
          if (!m_dataManifests.hasNext()) {
              m_currFile = null;
              return;
          }
          ArrayList<String> files = new ArrayList<String>();
          ManifestFile manifest = m_dataManifests.next();
          // The specs map lets the reader decode partitions written under any spec; the reader and
          // its iterator are closed once the manifest's paths are copied.
          try(ManifestReader<DataFile> reader = ManifestFiles.read(manifest, m_fileIO, m_partitionSpecs);
              CloseableIterator<DataFile> it = reader.iterator()) {
              while (it.hasNext()) {
                  DataFile f = it.next();
                  String filePath = f.path().toString();
                  files.add(filePath);
              }
          } catch (IOException e) {
              ExtractorDriver.exitOnError("Failed to read a manifest file. Exception: %s", e.getMessage());
          }
          m_currFileList = files.iterator();
        }

        // The loop above guarantees that at least one path remains here.
        m_currFile = m_currFileList.next();
    }

    @Override
    public boolean hasNext() {
        return m_currFile != null;
    }

    @Override
    public String next() {
        // Returns the lookahead value and then advances, so the following path is already loaded
        // before this one is handed back.
        assert hasNext();
        String result = m_currFile;
        moveForward();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove is unsupported");
    }
}
