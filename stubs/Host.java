/*
 * Stand-in for the database engine that starts the extractor as a child process: not the engine,
 * only its side of the protocol (see ExtractorDriver and PartitionInfo). Run with the program's
 * libraries on the class path:
 *
 *   java -cp 'target/lib/*' stubs/Host.java EXTRACTOR_CLASS [--debug-logging]
 *     reads request lines, one JSON object a line: command (0 fetch latest, 1 data, 2 infer,
 *     3 wait for data, 4 list a snapshot's files), connection, config, credentials (objects or
 *     strings), handle, file (object or string), start, end, sync_id, cookie (base64; without it
 *     the last cookie received is sent, as the engine does) and out (where a data answer goes).
 *   java -cp 'target/lib/*' stubs/Host.java --get-schema-projection SCHEMA_FILE COLUMNS PARQUET_FILE
 *     sends the schema JSON (an infer payload), the column paths and the file's Parquet footer.
 *
 * Answers are printed one field a line; the extractor's log and errors go to stderr, and its exit
 * code ends the host.
 */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class Host {
    static DataOutputStream toExtractor;
    static DataInputStream fromExtractor;

    static Process start(String mainClass, List<String> args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path") + File.pathSeparator + "target/extractor.jar", mainClass));
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        toExtractor = new DataOutputStream(process.getOutputStream());
        fromExtractor = new DataInputStream(process.getInputStream());
        return process;
    }

    static void sendBytes(byte[] bytes) throws Exception {
        toExtractor.writeLong(bytes.length);
        toExtractor.write(bytes);
    }

    static void sendString(String str) throws Exception {
        sendBytes(str.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readBytes() throws Exception {
        byte[] bytes = new byte[(int) fromExtractor.readLong()];
        fromExtractor.readFully(bytes);
        return bytes;
    }

    static String readString() throws Exception {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static long number(JsonObject request, String key, long absent) {
        return request.has(key) ? request.get(key).getAsLong() : absent;
    }

    static int exit(Process process) throws Exception {
        toExtractor.close();
        int code = process.waitFor();
        System.out.println("exit " + code);
        return code;
    }

    static int schemaProjection(String schemaFile, String columns, String parquetFile) throws Exception {
        Process process = start("com.alnetro.extractor.iceberg.IcebergExtractor", List.of("--get-schema-projection"));
        byte[] file = Files.readAllBytes(Path.of(parquetFile));
        int footerLength = ByteBuffer.wrap(file, file.length - 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        sendString(Files.readString(Path.of(schemaFile)).trim());
        sendString(columns);
        sendBytes(Arrays.copyOfRange(file, file.length - 8 - footerLength, file.length - 8));
        toExtractor.flush();
        try {
            System.out.println("columns " + readString());
        } catch (Exception e) {
            System.out.println("no answer");
        }
        return exit(process);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 4 && args[0].equals("--get-schema-projection")) {
            System.exit(schemaProjection(args[1], args[2], args[3]));
        }
        Process process = start("com.alnetro.extractor.impl.ExtractorDriver", Arrays.asList(args));
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        byte[] cookie = new byte[0];
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            JsonObject request = JsonParser.parseString(line).getAsJsonObject();
            long command = number(request, "command", 0);
            if (request.has("cookie")) {
                cookie = Base64.getDecoder().decode(text(request, "cookie"));
            }
            toExtractor.writeLong(command);
            for (String key : List.of("connection", "config", "credentials")) {
                sendString(text(request, key));
            }
            sendBytes(cookie);
            sendString(text(request, "handle"));
            sendString(text(request, "file"));
            toExtractor.writeLong(number(request, "start", 0));
            toExtractor.writeLong(number(request, "end", 0));
            toExtractor.writeLong(number(request, "sync_id", -1));
            toExtractor.flush();
            try {
                if (command == 1) {
                    File out = request.has("out") ? new File(text(request, "out")) : File.createTempFile("extracted", ".data");
                    long size = 0;
                    try (OutputStream file = new FileOutputStream(out)) {
                        for (byte[] chunk = readBytes(); chunk.length > 0; chunk = readBytes()) {
                            file.write(chunk);
                            size += chunk.length;
                        }
                    }
                    System.out.println("data " + out + " " + size + " bytes");
                } else {
                    for (long tag = fromExtractor.readLong(); tag != 0; tag = fromExtractor.readLong()) {
                        if (tag == 1) {
                            System.out.println("file " + readString());
                        } else {
                            System.out.println("partition " + readString() + " " + fromExtractor.readLong() + ":"
                                    + fromExtractor.readLong() + ":" + fromExtractor.readLong());
                            String payload = readString();
                            if (!payload.isEmpty()) {
                                System.out.println("payload " + payload);
                            }
                        }
                    }
                    cookie = readBytes();
                    System.out.println("cookie " + Base64.getEncoder().encodeToString(cookie));
                    String cookieText = new String(cookie, StandardCharsets.UTF_8);
                    if (cookieText.chars().allMatch(c -> c >= ' ' && c < 127)) {
                        System.out.println("cookie-text " + cookieText);
                    }
                    System.out.println("extra " + fromExtractor.readLong());
                }
            } catch (Exception e) {
                System.out.println("no answer");
                break;
            }
            System.out.println("done");
        }
        System.exit(exit(process));
    }
}
