/*
 * Defines the contract between ExtractorDriver and an extractor class, which the driver loads by
 * name through a no-argument constructor. For a metadata request the driver calls
 * makeListFilesIterator, then makeListPartitionsIterator only if that returned null, then
 * getCookie and getExtraMetadata. It calls extractFile once per data request and close once after
 * stdin ends.
 */
package com.alnetro.extractor.exposed;

import com.alnetro.config.PartitionInfo;

import java.io.InputStream;
import java.util.Optional;

/**
 * What the driver calls for each request of the host. A metadata request lists files through
 * makeListFilesIterator or, where that gives null, partitions through makeListPartitionsIterator;
 * a data request streams one file through extractFile.
 */
public interface Extractor {
    /**
     * One listing entry. The shorter constructors set the future offset to the highest offset and
     * the payload to null, which the driver sends as an empty string. Example: new Partition("t",
     * 0, 5) has future offset 5.
     */
    class Partition {
        public final String name;
        public final long lowestAvailableOffset;
        public final long highestAvailableOffset;
        public final long futureAvailableOffset;
        public final String extraPayload;

        public Partition(String name, long lowestAvailableOffset, long highestAvailableOffset) {
            this(name, lowestAvailableOffset, highestAvailableOffset, highestAvailableOffset);
        }

        public Partition(String name, long lowestAvailableOffset, long highestAvailableOffset,
                         long futureAvailableOffset) {
            this(name, lowestAvailableOffset, highestAvailableOffset, futureAvailableOffset, null);
        }

        public Partition(String name, long lowestAvailableOffset, long highestAvailableOffset,
                         long futureAvailableOffset, String extraPayload) {
            this.name = name;
            this.lowestAvailableOffset = lowestAvailableOffset;
            this.highestAvailableOffset = highestAvailableOffset;
            this.futureAvailableOffset = futureAvailableOffset;
            this.extraPayload = extraPayload;
        }
    }

    /**
     * The driver reads the returned stream to its end and then closes it.
     */
    InputStream extractFile(PartitionInfo partitionInfo) throws Exception;

    byte[] getCookie() throws Exception;

    Iterable<Partition> makeListPartitionsIterator(PartitionInfo partitionInfo) throws Exception;

    Iterable<String> makeListFilesIterator(PartitionInfo partitionInfo) throws Exception;

    /**
     * The driver sends an empty result as -1.
     */
    default Optional<Long> getExtraMetadata() throws Exception {
        return Optional.empty();
    }

    default void close() {
    }
}
