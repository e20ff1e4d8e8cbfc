/*
 * Runs the request loop between the host and one extractor. main parses the arguments, moves
 * System.out to stderr, sets up logging and creates the extractor by reflection. It then reads a
 * PartitionInfo per request and passes it to answerData for CMD_GET_DATA or to answerMetadata for
 * any other command id, flushing after each answer. Any failure is logged, printed as an ERROR
 * line on stderr and ends the process with exit code 1; only the end of stdin ends it with 0.
 */
package com.alnetro.extractor.impl;

import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.Extractor.Partition;
import com.alnetro.utils.CloseableIterable;
import com.alnetro.utils.GlobalConfig;
import com.alnetro.utils.StdHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process the host starts: reads requests (see PartitionInfo) from stdin until it ends and
 * answers each on stdout; the log goes to stderr. A metadata answer is a list of entries, each
 * tagged with an int (1: string file path; 2: partition as string name, int low, int high, int
 * future offset, string payload), ended by 0, then the bytes cookie and the int extra metadata
 * (-1 for none). A data answer is the file as byte chunks, ended by an empty chunk.
 */
public class ExtractorDriver {
    /**
     * Every other command id is answered as a metadata request.
     */
    public static final int CMD_GET_DATA = 1;

    private static final int ENTRY_END = 0;
    private static final int ENTRY_FILE = 1;
    private static final int ENTRY_PARTITION = 2;
    private static final String LOG_PATTERN = "%d{ISO8601} %-5p [%t] %c{1}: %m%n";

    protected static final Logger LOGGER = LoggerFactory.getLogger(ExtractorDriver.class);

    /**
     * Never returns, since System.exit ends the JVM, so the code after a call in main runs only
     * when no error occurred.
     */
    public static void exitOnError(String format, Object... args) {
        String message = String.format(format, args);
        LOGGER.error(message);
        System.err.println("ERROR: " + message);
        System.err.flush();
        System.exit(1);
    }

    public static void exitOnException(String what, Throwable error) {
        LOGGER.error("Exception while " + what, error);
        // The exception's toString follows the colon. Example: a missing class X gives "Failed
        // creating extractor X: java.lang.ClassNotFoundException: X", the text that
        // ExtractorDriverTest looks for.
        exitOnError("Failed %s: %s", what, error);
    }

    // The log goes to stderr, since stdout carries the protocol.
    public static void setupLogging(boolean debugLogging, String layoutPattern) {
        // Stored first so that code reading GlobalConfig.getDebugLogging sees the same setting as
        // the log level.
        GlobalConfig.setDebugLogging(debugLogging);
        org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
        // Removing the existing appenders keeps any configured stdout appender from writing into
        // the protocol stream.
        root.removeAllAppenders();
        root.addAppender(new ConsoleAppender(new PatternLayout(layoutPattern == null ? LOG_PATTERN : layoutPattern),
                ConsoleAppender.SYSTEM_ERR));
        root.setLevel(debugLogging ? Level.DEBUG : Level.INFO);
    }

    private static void answerMetadata(Extractor extractor, PartitionInfo request, OutputStream out) throws Exception {
        Iterable<String> files = extractor.makeListFilesIterator(request);
        // A non-null file list wins, and partitions are then not asked for at all; both kinds of
        // entry share one loop that tells them apart by type.
        Iterable<?> entries = files != null ? files : extractor.makeListPartitionsIterator(request);
        for (Object entry : entries) {
            if (entry instanceof Partition) {
                Partition p = (Partition) entry;
                StdHelper.outputInt(ENTRY_PARTITION, out);
                StdHelper.outputString(p.name, out);
                // Each offset takes one 8-byte frame.
                StdHelper.outputInt(p.lowestAvailableOffset, out);
                StdHelper.outputInt(p.highestAvailableOffset, out);
                StdHelper.outputInt(p.futureAvailableOffset, out);
                // A null payload goes out as an empty string, so the host sees the two the same
                // way.
                StdHelper.outputString(p.extraPayload == null ? "" : p.extraPayload, out);
            } else {
                StdHelper.outputInt(ENTRY_FILE, out);
                StdHelper.outputString((String) entry, out);
            }
        }
        // Closed only after the whole listing has been written; an exception before this point
        // ends the process anyway.
        if (entries instanceof CloseableIterable) {
            ((CloseableIterable<?>) entries).close();
        }
        StdHelper.outputInt(ENTRY_END, out);
        // The cookie and the extra metadata are asked for after the listing has been iterated, so
        // they reflect the extractor's state at that point. Example: with no extra metadata, -1 is
        // written.
        StdHelper.outputBytes(extractor.getCookie(), out);
        StdHelper.outputInt(extractor.getExtraMetadata().orElse(-1L), out);
    }

    private static void answerData(Extractor extractor, PartitionInfo request, OutputStream out) throws Exception {
        try (InputStream data = extractor.extractFile(request)) {
            // Chunks hold up to 64 KiB, and each is trimmed to its exact length, so a read of 1000
            // bytes sends a 1000-byte chunk after an 8-byte length.
            byte[] chunk = new byte[64 * 1024];
            int read;
            while ((read = data.read(chunk)) >= 0) {
                StdHelper.outputBytes(Arrays.copyOf(chunk, read), out);
            }
        }
        // The empty chunk ends the answer; an empty file sends only this chunk.
        StdHelper.outputBytes(new byte[0], out);
    }

    public static void main(String[] args) {
        boolean debugLogging = false;
        String extractorClass = null;
        // The flag and the class name may come in either order. Example: "X --debug-logging" and
        // "--debug-logging X" both load X with debug logging, while a second class name is a usage
        // error.
        for (String arg : args) {
            if (arg.equals("--debug-logging")) {
                debugLogging = true;
            } else if (extractorClass == null) {
                extractorClass = arg;
            } else {
                exitOnError("Usage: ExtractorDriver EXTRACTOR_CLASS [--debug-logging], received %s", String.join(" ", args));
            }
        }
        if (extractorClass == null) {
            exitOnError("Usage: ExtractorDriver EXTRACTOR_CLASS [--debug-logging]");
        }
        // Kept before the redirect, as the only handle left on the real stdout.
        PrintStream realOut = System.out;
        // Anything printed to System.out goes to stderr, so only answers reach the real stdout.
        System.setOut(System.err);
        setupLogging(debugLogging, null);

        Extractor extractor = null;
        try {
            // Needs a no-argument constructor; any failure here, such as a class that isn't found
            // or doesn't implement Extractor, exits the process.
            extractor = (Extractor) Class.forName(extractorClass).getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            exitOnException("creating extractor " + extractorClass, e);
        }
        InputStream in = new BufferedInputStream(System.in);
        OutputStream out = new BufferedOutputStream(realOut);
        while (true) {
            PartitionInfo request = null;
            try {
                // An EOFException at any frame of a request ends the loop normally; any other read
                // error exits with 1.
                request = PartitionInfo.read(in);
            } catch (EOFException e) {
                break;
            } catch (Throwable e) {
                exitOnException("reading request", e);
            }
            try {
                if (request.commandId == CMD_GET_DATA) {
                    answerData(extractor, request, out);
                } else {
                    answerMetadata(extractor, request, out);
                }
                // The buffered output is flushed after each answer, or the host would wait for
                // bytes still held here.
                out.flush();
            } catch (Throwable e) {
                exitOnException("processing request", e);
            }
        }
        // Reached only at the end of stdin; System.exit then ends the JVM even if the extractor
        // left non-daemon threads running.
        extractor.close();
        System.exit(0);
    }
}
