/*
 * Checks DeviceIDManager on a Robolectric application. With the Android id set in secure settings,
 * getDeviceId returns it. An id written to the internal storage file does not appear in the file's
 * bytes but reads back unchanged. A file that holds the id as plain text reads back as null.
 */
package com.garvevo.mobilesdk.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import com.nornenix.kmp.KmpTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DeviceIDManagerTest extends KmpTestBase
{
    @Test
    public void givesTheAndroidIdAndReadsBackAnIdItWroteEncrypted() throws Throwable
    {
        Context context = RuntimeEnvironment.getApplication();
        // The value only has to match the assertion that follows.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        DeviceIDManager manager = new DeviceIDManager(context);
        assertEquals("9774d56d682e549c", manager.getDeviceId());

        File file = manager.getInternalStorageFile();
        manager.writeDeviceId(file, "0b7c2e9a-device", manager.getInternalDirectoryPath());
        // ISO-8859-1 maps every byte to a character, so any file content becomes a string that can
        // be searched for the id's text.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("0b7c2e9a"));
        assertEquals("0b7c2e9a-device", manager.readDeviceId(file));

        // a file that does not decrypt reads as no id
        Files.write(file.toPath(), "0b7c2e9a-device".getBytes(StandardCharsets.UTF_8));
        assertNull(manager.readDeviceId(file));
    }
}
