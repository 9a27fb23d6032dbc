/*
 * Tests the app's main screen under Robolectric against the serial printer stub. Each test chooses
 * whether a printer is attached, and which firmware version it reports, through the
 * printer.version system property, which must be set before Launch.start. Tests then click buttons
 * and read the log, buttons, progress bar and toast. Updates run on worker threads, so await
 * sleeps and drains the main looper until a condition holds or a deadline passes.
 */
package com.melnonia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // sizes of the placeholder firmware in src/main/assets
    private static final int USB_FIRMWARE = 3000;
    private static final int SERIAL_FIRMWARE = 5000;

    // starts the app with a printer that reports this version, or with none
    private static MainActivity start(String version) throws Exception {
        // System properties outlive a test within the same JVM, so without clearing it the
        // previous test's printer would still be attached.
        if (version == null) {
            System.clearProperty("printer.version");
        } else {
            System.setProperty("printer.version", version);
        }
        return (MainActivity) Launch.start();
    }

    private static String click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The text is read right after the click, so it holds only what the click handler wrote
        // synchronously; anything posted from worker threads needs await.
        return activity.log.getText().toString();
    }

    // runs what the worker threads post to the main thread until done holds
    private static void await(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call()) {
            // Fails the test once the deadline passes instead of looping forever; the condition is
            // checked first, so one already true costs no sleep.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs what worker threads have posted to the main looper, which otherwise stays
            // queued in the test.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startShowsTheVersionAndDisablesTheOtherFirmwareButton() throws Exception {
        MainActivity activity = start("ABC_1.01.27");
        assertEquals("打开打印机串口成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("Demo_1.01.27", activity.getTitle().toString());
        assertFalse(activity.btnUSB.isEnabled());
        assertTrue(activity.btnSerial.isEnabled());
        File dir = activity.getExternalFilesDir(null);
        // Starting the app copies both firmware files into its external files folder, and their
        // lengths match the asset sizes.
        assertEquals(USB_FIRMWARE, new File(dir, "00.bin").length());
        assertEquals(SERIAL_FIRMWARE, new File(dir, "01.bin").length());

        // A printer reporting 1.00.05 instead leaves the opposite firmware button enabled.
        activity = start("_1.00.05");
        assertTrue(activity.btnUSB.isEnabled());
        assertFalse(activity.btnSerial.isEnabled());
    }

    @Test
    public void startWithoutPrinterChangesNothing() throws Exception {
        MainActivity activity = start(null);
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertEquals("Demo", activity.getTitle().toString());
        assertTrue(activity.btnUSB.isEnabled());
        assertTrue(activity.btnSerial.isEnabled());
    }

    @Test
    public void enableAntiSunlight() throws Exception {
        assertEquals("启用防阳光成功", click(start("_1.01.27"), R.id.btnEnablePaper));
        assertEquals("启用防阳光失败", click(start(null), R.id.btnEnablePaper));
    }

    @Test
    public void disableAntiSunlight() throws Exception {
        assertEquals("不启用防阳光成功", click(start("_1.01.27"), R.id.btnDisEnablePaper));
        assertEquals("不启用防阳光失败", click(start(null), R.id.btnDisEnablePaper));
    }

    @Test
    public void usbUpdateDownloadsAndEnablesSerialAgain() throws Exception {
        final MainActivity activity = start("_1.00.05");
        click(activity, R.id.btnUSB);
        assertFalse(activity.btnUSB.isEnabled());
        // The download runs on a worker thread, and serial is enabled again only after it ends, so
        // that is the signal to stop waiting.
        await(() -> activity.btnSerial.isEnabled(), 5000);
        // The stub reports progress per 1024-byte block, so 3000 bytes arrive as 1024, 2048 and
        // 3000, and the bar ends full.
        assertEquals(USB_FIRMWARE, activity.progressBar.getMax());
        assertEquals(USB_FIRMWARE, activity.progressBar.getProgress());
        assertFalse(activity.btnUSB.isEnabled());
    }

    @Test
    public void usbUpdateWithoutPrinterEnablesSerialAgain() throws Exception {
        final MainActivity activity = start(null);
        click(activity, R.id.btnUSB);
        assertFalse(activity.btnSerial.isEnabled());
        await(() -> activity.btnSerial.isEnabled(), 5000);
        // With no printer, the stub's download fails at once with progress 0, so the bar never
        // moves.
        assertEquals(0, activity.progressBar.getProgress());
    }

    @Test
    public void serialUpdateAboveVersion27OrWithoutVersionEndsAfterTheDownload() throws Exception {
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        // An exception on a worker thread would not fail the test by itself, so it is captured
        // here and checked at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        // "ABC" holds no "_1.", so the version stays unknown
        for (String version : new String[] {"_1.01.28", "ABC"}) {
            final MainActivity activity = start(version);
            click(activity, R.id.btnSerial);
            await(() -> activity.progressBar.getProgress() == SERIAL_FIRMWARE, 5000);
            // Waits past the download so that any later step of the update can run and post to the
            // main thread before the checks.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SERIAL_FIRMWARE, activity.progressBar.getMax());
            assertEquals("", activity.log.getText().toString());
            assertFalse(activity.btnSerial.isEnabled());
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash.get());
    }

    @Test
    public void serialUpdateUpToVersion27RestartsThePrinterAndDisablesAntiSunlight() throws Exception {
        final MainActivity activity = start("_1.01.27");
        click(activity, R.id.btnSerial);
        assertFalse(activity.btnUSB.isEnabled());
        assertFalse(activity.btnSerial.isEnabled());
        await(() -> activity.log.getText().toString().equals(" 请稍候,打印机正在重启中..."), 5000);
        assertEquals(SERIAL_FIRMWARE, activity.progressBar.getProgress());
        long restart = System.currentTimeMillis();
        await(() -> activity.btnSerial.isEnabled(), 20000);
        // After the download, the printer restart takes at least 17 seconds before serial is
        // enabled again, hence the 20-second deadline.
        assertTrue(System.currentTimeMillis() - restart >= 17000);
        assertEquals("不启用防阳光成功", activity.log.getText().toString());
    }

    @Test
    public void serialUpdateWithoutPrinterEnablesSerialAfterThreeTries() throws Exception {
        final MainActivity activity = start(null);
        click(activity, R.id.btnSerial);
        await(() -> activity.btnSerial.isEnabled(), 5000);
    }
}
