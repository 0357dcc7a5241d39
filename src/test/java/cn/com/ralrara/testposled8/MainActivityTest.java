/*
 * Builds MainActivity under Robolectric and works its views as a user would, checking the toasts,
 * the message view and the bytes socat receives. Each click idles the main looper so posted work
 * finishes before the asserts run. waitShown keeps idling for up to five seconds because the
 * automatic test advances on a timer. Every test presses close afterwards so a running timer or an
 * open port cannot reach the next test.
 */
package cn.com.ralrara.testposled8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.ralrara.serialport.Socat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The test screen's jobs, pressed as a user would, with socat standing in for the display. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Socat display = new Socat();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        click(R.id.bt_closePort);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread, such as toasts and text
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openDisplay() {
        // The spaces around the path check that the screen trims the typed port before opening it.
        type(R.id.et_port, " " + display.path + " ");
        click(R.id.bt_openPort);
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.tv_show_msg)).getText().toString();
    }

    private void waitShown(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!text.equals(shown()) && System.currentTimeMillis() < end) {
            // Sleeping lets timer work become due, and the idle that follows runs it on the main
            // looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, shown());
    }

    @Test
    public void startsWithItsLayout() {
        String[] words = {"打开串口", "关闭串口", "发送", "汉字", "自动测试"};
        int[] ids = {R.id.bt_openPort, R.id.bt_closePort, R.id.bt_send, R.id.bt_hanzi, R.id.bt_autoTest};
        for (int i = 0; i < ids.length; i++)
            assertEquals(words[i], ((Button) activity.findViewById(ids[i])).getText().toString());
        assertNotNull((EditText) activity.findViewById(R.id.et_port));
        assertNotNull((EditText) activity.findViewById(R.id.et_msg));
        assertNotNull((TextView) activity.findViewById(R.id.tv_show_msg));
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void openPortToastsWhetherItOpened() {
        openDisplay();
        assertEquals("打开串口成功", ShadowToast.getTextOfLatestToast());

        type(R.id.et_port, "/nonexistent/ttyLED");
        click(R.id.bt_openPort);
        assertEquals("打开串口失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendFramesTheNumberOrClears() throws Exception {
        openDisplay();
        type(R.id.et_msg, "12.5");
        click(R.id.bt_send);
        // "12.5" goes out as escape, 'Q', 'A', the text and a carriage return, eight bytes in all,
        // and the toast reports that length.
        assertArrayEquals(new byte[]{0x1B, 'Q', 'A', '1', '2', '.', '5', 0x0D}, display.read(8));
        assertEquals("发送数据,len=8", ShadowToast.getTextOfLatestToast());

        type(R.id.et_msg, "");
        // An empty message sends the single byte 0x0C instead, and the toast reports a length of
        // 0.
        click(R.id.bt_send);
        assertArrayEquals(new byte[]{0x0C}, display.read(1));
        assertEquals("发送数据,len=0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hanziCyclesThroughTheFiveWords() throws Exception {
        openDisplay();
        // Six presses give types 0 to 4 and then 0 again, which shows the choice wraps around
        // after the fifth word.
        for (char type : "012340".toCharArray()) {
            click(R.id.bt_hanzi);
            assertArrayEquals(new byte[]{0x1B, 's', (byte) type}, display.read(3));
        }
    }

    @Test
    public void autoTestOpensThePortAndStepsThroughTheTest() throws Exception {
        type(R.id.et_port, "/nonexistent/ttyLED");
        click(R.id.bt_autoTest);
        assertEquals("打开串口失败", ShadowToast.getTextOfLatestToast());
        // Even after a second, the failed automatic test has written nothing to the message view.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", shown());

        type(R.id.et_port, display.path);
        click(R.id.bt_autoTest);
        assertEquals("打开串口成功", ShadowToast.getTextOfLatestToast());
        // The first step sends 0x0C and shows 清屏. Each later step n sends n eight times, each copy
        // followed by a dot, which makes 19 bytes with the framing: 3 + 15 + 1.
        assertArrayEquals(new byte[]{0x0C}, display.read(1));
        waitShown("显示内容:清屏");
        for (int step = 1; step <= 2; step++) {
            String digits = String.format("%d.%d.%d.%d.%d.%d.%d.%d", step, step, step, step, step, step, step, step);
            assertArrayEquals(("\u001BQA" + digits + "\r").getBytes(), display.read(19));
            waitShown("显示内容:" + digits);
        }
    }

    @Test
    public void closePortStopsTheTimerAndThePort() throws Exception {
        openDisplay();
        click(R.id.bt_autoTest);
        assertArrayEquals(new byte[]{0x0C}, display.read(1));

        click(R.id.bt_closePort);
        // No byte arrives for two seconds after close, which shows the timer stopped. A send then
        // reports a length of 0 because the port is closed.
        assertEquals(0, display.read(1, 2000).length);
        type(R.id.et_msg, "12.5");
        click(R.id.bt_send);
        assertEquals("发送数据,len=0", ShadowToast.getTextOfLatestToast());
    }
}
