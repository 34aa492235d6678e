package com.beldetix.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What the tests share: the application, its preferences and the device's property file. */
abstract class AppTest {
    static final Path PROPS = Paths.get(System.getenv("ANDROID_PROPS_FILE"));

    final DNSChangerApplication app = (DNSChangerApplication) RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Runs the main looper until the condition holds; background tasks run on their own. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Seeds the device with three adapters, each with its two DNS properties. */
    static void seedAdapters() throws IOException {
        seedProps("net.dns1=1.1.1.1", "net.dns2=1.0.0.1", "net.rmnet0.dns1=9.9.9.9",
                "net.rmnet0.dns2=149.112.112.112", "dhcp.eth0.dns1=4.2.2.1", "dhcp.eth0.dns2=4.2.2.2");
    }

    /** Each edit that makes the field's partial IPv4 address invalid is undone. */
    static void assertUndoesInvalidEdits(EditText edit, String valid) {
        edit.setText(valid);
        for (String bad : new String[] {"256", "01", "1.2.3.4.5", "a"}) {
            edit.setText(bad);
            assertEquals(valid, edit.getText().toString());
        }
    }

    /** Sets the device's properties, as "key=value" lines. */
    static void seedProps(String... lines) throws IOException {
        Files.write(PROPS, String.join("\n", lines).concat("\n").getBytes());
    }

    static String prop(String key) throws IOException {
        for (String line : Files.readAllLines(PROPS)) {
            if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
        }
        return null;
    }

    long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) last = i;
        return last;
    }
}
