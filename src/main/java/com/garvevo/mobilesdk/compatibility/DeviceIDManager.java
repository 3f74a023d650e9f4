/*
 * Supplies one identifier for the device and keeps it in a static field for the rest of the
 * process. From Gingerbread on it returns the ANDROID_ID secure setting; on older systems it reads
 * a UUID from an encrypted file, first on mounted external storage and then in the app's data
 * directory, and copies whichever copy it finds to the other place. When neither file yields an
 * id, it makes a random UUID and writes it to both places. The constructor sets the key on the
 * shared CryptoService that readDeviceId and writeDeviceId use, so an instance must be built
 * before those methods are called.
 */
package com.garvevo.mobilesdk.compatibility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.garvevo.mobilesdk.crypto.CryptoException;
import com.garvevo.mobilesdk.crypto.CryptoService;
import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DeviceIDManager {
    private static final String DEVICE_INFORMATION_FILE = "device.id";
    private static final String DEVICE_INFORMATION_FOLDER = "/deviceInformation/";

    /**
     * Handed to the CryptoService singleton by every constructor call, so files written with one
     * key can only be read back while that key is set.
     */
    private static final String CRYPTO_KEY = "YOUR_CRYPTO_KEY";

    private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(DeviceIDManager.class);

    private Context context;

    /**
     * Static, so every instance shares the first non-null id; a null result, for example a null
     * ANDROID_ID, is retried on the next call.
     */
    private static String deviceId;

    public DeviceIDManager(final Context context) {
        this.context = context;

        CryptoService.getInstance().setKey(DeviceIDManager.CRYPTO_KEY);
    }

    public String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            deviceId = getSecureAndroidID();
        } else {
            deviceId = getUUID();
        }

        return deviceId;
    }

    private String getUUID() {
        // try to get it from the storages
        String uuid = getGeneratedUUID();
        if (uuid == null) {
            // generate it
            uuid = generateUUID();
        }

        return uuid;
    }

    /**
     * Returns null only when neither file gives an id; a NameNotFoundException while finding the
     * app folder is logged and also ends in null.
     */
    private String getGeneratedUUID() {
        String deviceId = null;

        // external SD card
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deviceId = readDeviceId(getExternalStorageFile());

            if (deviceId != null) {
                try {
                    // Mirrors the external id into the internal file; a failure here is logged and
                    // the id is still returned.
                    writeDeviceId(getInternalStorageFile(), deviceId, getInternalDirectoryPath());
                } catch (Throwable t) {
                    LOGGER.e("Cannot persist the device id to the internal storage.", t);
                }

                return deviceId;
            }
        }

        // SDK storage
        try {
            deviceId = readDeviceId(getInternalStorageFile());
            if (deviceId != null) {
                try {
                    // Copies the internal id outward without checking whether external storage is
                    // mounted; any failure is only logged.
                    writeDeviceId(getExternalStorageFile(), deviceId, getExternalDirectoryPath());
                } catch (Throwable t) {
                    LOGGER.e("Cannot persist the device id to the internal storage.", t);
                }

                return deviceId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.e("Cannot find the application folder.", e);
        }

        return deviceId;
    }

    /**
     * Both writes share one try block, so a failed external write skips the internal one. The new
     * id is returned even if nothing was stored, and a new one is generated on the next process
     * start.
     */
    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        String deviceId = uuid.toString();

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                writeDeviceId(getExternalStorageFile(), deviceId, getExternalDirectoryPath());
            }

            writeDeviceId(getInternalStorageFile(), deviceId, getInternalDirectoryPath());
        } catch (Throwable t) {
            LOGGER.e("Cannot persist the device id.", t);
        }

        return deviceId;
    }

    private String getSecureAndroidID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public File getInternalStorageFile() throws PackageManager.NameNotFoundException {
        String path = getInternalDirectoryPath();
        // Gives <dataDir>/deviceInformation/device.id, since the folder constant starts and ends
        // with a slash.
        File file = new File(path + DEVICE_INFORMATION_FILE);
        return file;
    }

    public String getInternalDirectoryPath() throws PackageManager.NameNotFoundException {
        PackageManager m = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo p = m.getPackageInfo(packageName, 0);
        String path = p.applicationInfo.dataDir + DEVICE_INFORMATION_FOLDER;

        return path;
    }

    public String getExternalDirectoryPath() {
        String path = Environment.getExternalStorageDirectory() + DEVICE_INFORMATION_FOLDER;

        return path;
    }

    public File getExternalStorageFile() {
        String path = getExternalDirectoryPath();
        File file = new File(path + DEVICE_INFORMATION_FILE);
        return file;
    }

    /**
     * Reads the whole file in one read sized to its length, decrypts it, builds a String with the
     * platform default charset and trims it. A missing file, an empty result, or an I/O or
     * decryption error all give null.
     */
    public String readDeviceId(final File deviceFile) {
        String deviceId = null;

        if (deviceFile.exists()) {
            try {
                BufferedInputStream input = new BufferedInputStream(new FileInputStream(deviceFile));
                byte[] data = new byte[(int) deviceFile.length()];
                input.read(data);
                input.close();

                deviceId = new String(CryptoService.getInstance().decrypt(data));
                if (deviceId != null && !deviceId.equals("")) {
                    deviceId = deviceId.trim();
                } else {
                    deviceId = null;
                }
            } catch (FileNotFoundException e) {
                LOGGER.e("The device id could not be found.", e);
            } catch (IOException e) {
                LOGGER.e("The device id could not be read.", e);
            } catch (CryptoException e) {
                LOGGER.e("Cannot decrypt the data.", e);
            }
        }

        return deviceId;
    }

    /**
     * Deletes any old file, creates the parent folders and writes the encrypted id. Every
     * exception goes to the caller, which decides whether to log it.
     */
    public void writeDeviceId(final File file, final String deviceId, final String directoryPath) throws Throwable {
        // if exists, remove old device id
        if (file.exists()) {
            file.delete();
        }

        // create folder if not exists
        File directory = new File(directoryPath);
        directory.mkdirs();

        FileOutputStream fos = new FileOutputStream(file);
        fos.write(CryptoService.getInstance().encrypt(deviceId));
        fos.close();
    }

}
