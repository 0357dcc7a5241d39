/*
 * Uses SerialPort as a library over a socat pseudo-terminal. Bytes socat sends must arrive
 * unchanged through the receive listener. Each write overload must report and send exactly the
 * bytes it covers. A closed port must report zero, and an unsupported baud rate must fail in the
 * constructor.
 */
package cn.com.ralrara.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SerialPort as a library, against socat standing in for the display. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    @Rule
    public final Socat display = new Socat();

    @Test
    public void receivesThroughTheListenerAndWritesExactBytes() throws Exception {
        SerialPort port = new SerialPort(display.path, 2400, true);
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        port.setOnDataReceiveListener(new SerialPort.OnDataReceiveListener() {
            @Override
            public void onDataReceive(byte[] buffer, int size) {
                // The listener runs on a thread other than the test's, so its writes and the final
                // check both lock the same stream.
                synchronized (received) {
                    received.write(buffer, 0, size);
                }
            }
        });
        byte[] sent = {0x1B, 0x0D, 'o', 'k'};
        display.send(sent);
        // Polls for up to five seconds because the four bytes may come in several listener calls.
        long end = System.currentTimeMillis() + 5000;
        while (received.size() < sent.length && System.currentTimeMillis() < end)
            Thread.sleep(10);
        synchronized (received) {
            assertArrayEquals(sent, received.toByteArray());
        }

        assertEquals(2, port.write("AB"));
        // Offset 1 with length 2 sends bytes 2 and 3, while the two-argument form sends the first
        // two bytes, 5 and 6.
        assertEquals(2, port.write(new byte[]{1, 2, 3, 4}, 1, 2));
        assertEquals(2, port.write(new byte[]{5, 6, 7}, 2));
        assertArrayEquals(new byte[]{'A', 'B', 2, 3, 5, 6}, display.read(6));

        port.closePort();
        // After closePort a write reports 0 instead of throwing.
        assertEquals(0, port.write(new byte[]{1}));
    }

    @Test
    public void unknownBaudRateFailsToOpen() {
        // A rate the constructor does not accept, such as 12345, throws IOException instead of
        // opening.
        assertThrows(IOException.class, () -> new SerialPort(display.path, 12345, false));
    }
}
