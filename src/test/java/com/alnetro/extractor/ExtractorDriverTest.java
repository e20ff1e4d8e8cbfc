/*
 * Checks that the driver exits with code 1 and reports the failure on stderr when the extractor
 * class named on its command line can't be loaded.
 */
package com.alnetro.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ExtractorDriverTest {
    @Test
    public void unknownExtractorClassEndsTheProcess() throws Exception {
        // The message checked is the one exitOnException builds from "creating extractor" and the
        // class name.
        try (HostProcess host = new HostProcess("com.alnetro.extractor.NoSuchExtractor")) {
            assertEquals(1, host.finish());
            assertTrue(host.err().contains("Failed creating extractor com.alnetro.extractor.NoSuchExtractor"), host.err());
        }
    }
}
