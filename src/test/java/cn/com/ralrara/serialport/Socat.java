/*
 * Starts socat for each test, linking a fresh pseudo-terminal to socat's own stdin and stdout, and
 * takes the PTY path that socat logs on stderr. read polls stdout without blocking, so a test can
 * also assert that nothing arrived. send writes into the port from the display's side, and after
 * stops socat.
 */
package cn.com.ralrara.serialport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.rules.ExternalResource;

/**
 * Debian's socat standing in for the LED display: what is written to {@link #path} comes out of
 * socat's stdout, and what is written to its stdin arrives at the port. As a rule, it runs for
 * each test.
 */
public class Socat extends ExternalResource {

    public String path;
    private Process process;
    private InputStream out;

    @Override
    protected void before() throws IOException {
        // With "-d -d", socat logs the PTY name on stderr. Raw mode with echo off passes bytes
        // unaltered and keeps them from echoing back to the writer.
        process = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "-").start();
        out = process.getInputStream();
        BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String line;
        do {
            line = err.readLine();
            if (line == null)
                throw new IOException("socat gave no PTY");
        } while (!line.contains("PTY is "));
        // For a line ending in "PTY is /dev/pts/3", the path is everything after those seven
        // characters, trimmed.
        path = line.substring(line.indexOf("PTY is ") + 7).trim();
    }

    /** The bytes that reached the display within the time, up to count of them. */
    public byte[] read(int count, long millis) throws Exception {
        byte[] buf = new byte[count];
        int got = 0;
        long end = System.currentTimeMillis() + millis;
        while (got < count && System.currentTimeMillis() < end) {
            // Reading only what available reports keeps the loop from blocking past the deadline
            // when the display stays silent.
            if (out.available() > 0)
                got += out.read(buf, got, count - got);
            else
                Thread.sleep(10);
        }
        // The array is trimmed to what arrived, so a short array means the time ran out, and an
        // empty one means nothing came.
        return Arrays.copyOf(buf, got);
    }

    public byte[] read(int count) throws Exception {
        return read(count, 5000);
    }

    /** Sends bytes from the display's side to the port. */
    public void send(byte[] dat) throws IOException {
        process.getOutputStream().write(dat);
        process.getOutputStream().flush();
    }

    @Override
    protected void after() {
        process.destroy();
    }
}
