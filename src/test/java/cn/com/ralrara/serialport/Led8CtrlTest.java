/*
 * Drives Led8Ctrl directly against a socat pseudo-terminal and checks both what each call returns
 * and the exact bytes that reach the display. The port is opened inside the test and closed after
 * every test, so no later test finds it already open.
 */
package cn.com.ralrara.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Led8Ctrl's calls that the test screen does not make, against socat standing in for the display. */
@RunWith(RobolectricTestRunner.class)
public class Led8CtrlTest {

    private final Led8Ctrl led = Led8Ctrl.getHinst();
    @Rule
    public final Socat display = new Socat();

    @After
    public void tearDown() {
        led.closePort();
    }

    @Test
    public void numbersAndAutoTestEdges() throws Exception {
        assertTrue(led.openPort(display.path));

        // Six bytes make the frame: escape, 'Q', 'A', the two digits and a carriage return. The
        // double 3.0 prints as "3.0", which gives seven.
        assertEquals(6, led.showLed_Number(42));
        assertArrayEquals("\u001BQA42\r".getBytes(), display.read(6));
        assertEquals(7, led.showLed_Number(3.0));
        assertArrayEquals("\u001BQA3.0\r".getBytes(), display.read(7));

        assertEquals("0.0.0.0.0.0.0.0", led.autoTest(10));
        assertArrayEquals("\u001BQA0.0.0.0.0.0.0.0\r".getBytes(), display.read(19));
        // Step 15 returns " 找零" but sends only the three-byte escape, 's', '4' sequence.
        assertEquals(" 找零", led.autoTest(15));
        assertArrayEquals(new byte[]{0x1B, 's', '4'}, display.read(3));
        // Step 16 returns an empty string, and nothing reaches the display within a second.
        assertEquals("", led.autoTest(16));
        assertEquals(0, display.read(1, 1000).length);
    }
}
