/*
 * Runs the host program as a child process for tests. Requests go in as lines on its stdin,
 * answers come back as lines on its stdout up to a "done" line, and stderr collects in a temp file
 * that err reads. Tests call request any number of times, then finish for the exit code; close
 * kills the process in every case.
 */
package com.alnetro.extractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the host stand-in (stubs/Host.java), which starts the driver as a child process and frames
 * each request line, the way README says a user runs the program.
 */
public class HostProcess implements AutoCloseable {
    private final Process m_process;
    private final BufferedReader m_out;
    private final OutputStream m_in;
    private final File m_err;

    public HostProcess(String... args) throws Exception {
        // Launches the source file with the test's class path; the path is relative to the working
        // directory, so tests run from the project root.
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), "stubs/Host.java"));
        command.addAll(List.of(args));
        m_err = File.createTempFile("host", ".err");
        // Stderr goes to a file instead of a pipe, so it can't fill up and block the child, and
        // err can still read it after the process exits.
        m_process = new ProcessBuilder(command).redirectError(m_err).start();
        m_out = new BufferedReader(new InputStreamReader(m_process.getInputStream(), StandardCharsets.UTF_8));
        m_in = m_process.getOutputStream();
    }

    // Sends one request line and returns the answer's lines, up to "done" or the end of output.
    public List<String> request(String line) throws Exception {
        m_in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        m_in.flush();
        List<String> answer = new ArrayList<>();
        // Returns what it has collected if the output ends first, as when the driver exits on an
        // error.
        for (String l = m_out.readLine(); l != null && !l.equals("done"); l = m_out.readLine()) {
            answer.add(l);
        }
        return answer;
    }

    // Ends the input and returns the exit code.
    public int finish() throws Exception {
        m_in.close();
        // Drains the rest of stdout so that the child isn't blocked writing while it is awaited.
        while (m_out.readLine() != null) {
        }
        // A process still running after two minutes is killed, and -1 is returned in place of an
        // exit code.
        if (!m_process.waitFor(2, TimeUnit.MINUTES)) {
            m_process.destroyForcibly();
            return -1;
        }
        return m_process.exitValue();
    }

    public String err() throws Exception {
        return Files.readString(m_err.toPath());
    }

    @Override
    public void close() throws Exception {
        // Kills the process even after finish, when it has already ended.
        m_process.destroyForcibly().waitFor();
    }

    // the values of the answer lines that start with the key
    public static List<String> values(List<String> answer, String key) {
        // Example: for the answer ["partition t 0:1:1", "cookie c1"] and key "partition", gives
        // ["t 0:1:1"]; a line that is just the key, without a space, isn't matched.
        return answer.stream().filter(l -> l.startsWith(key + " ")).map(l -> l.substring(key.length() + 1)).toList();
    }

    public static String value(List<String> answer, String key) {
        List<String> values = values(answer, key);
        // null when no line starts with the key.
        return values.isEmpty() ? null : values.get(0);
    }
}
