/*
 * Keeps a user identifier mirrored in two files under the external storage root. Save writes both
 * files, clear deletes both, and load prefers the Android/keystore.local copy, copying it over the
 * .keychain file when the two differ. Every file access first checks that external storage is
 * mounted; when it isn't, saves return false, loads return null and clear does nothing. Files are
 * overwritten whole, and values are trimmed on write and on read.
 */
package de.altaro.android.sdk.internal.backup;

import android.os.Environment;
import android.text.TextUtils;

import de.dalrelor.logger.Level;
import de.altaro.android.sdk.internal.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class BackupService {

    public static final String KEYCHAIN_FILE = ".keychain";
    public static final String KEYSTORE_LOCAL = "Android/keystore.local";

    public static boolean save(String p4sUserId) {
        // Both writes are attempted even if the first fails; the result is true only when both
        // succeed.
        boolean savedKeychain = saveInSD(p4sUserId);
        boolean saveKeystore = saveInTmp(p4sUserId);

        return savedKeychain && saveKeystore;
    }

    public static boolean saveInTmp(String p4sUserId) {
        return save(p4sUserId, KEYSTORE_LOCAL);
    }

    public static boolean saveInSD(String p4sUserId) {
        return save(p4sUserId, KEYCHAIN_FILE);
    }

    private static boolean save(String p4sUserId, String filePath) {
        boolean isSaved = false;

        // A null or empty identifier is never written, so an existing file keeps its old content.
        if(isExternalStorageEnabled()
                && !TextUtils.isEmpty(p4sUserId)) {
            File sdCard = Environment.getExternalStorageDirectory();

            File savedKeyChainFile = new File(sdCard, filePath);
            // rewrite keyChain
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(savedKeyChainFile, false);
                fos.write(p4sUserId.trim().getBytes());
                isSaved = true;
            } catch (FileNotFoundException ex) {
                LogUtil.log(Level.ERROR, ex.getLocalizedMessage(), ex);
            } catch (IOException ioe) {
                LogUtil.log(Level.ERROR, ioe.getLocalizedMessage(), ioe);
            } finally {
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    LogUtil.log(Level.DEBUG, e.getLocalizedMessage(), e);
                }
            }
        }
        return isSaved;
    }


    public static String load() {
        String p4sUserIdFromKeyStore = loadFromTmp();
        String p4sUserIdFromKeyChain = loadFromSD();

        // The keystore.local copy wins: with keystore "A" and keychain "b", "A" is written to
        // .keychain and returned. A non-empty keychain value is copied back into keystore.local
        // only when the keystore value is empty or missing; if both are empty, the keystore result
        // (null or empty) is returned.
        String result = p4sUserIdFromKeyStore;
        if(!TextUtils.isEmpty(p4sUserIdFromKeyStore)) {
            if(!p4sUserIdFromKeyStore.equalsIgnoreCase(p4sUserIdFromKeyChain)) {
                saveInSD(p4sUserIdFromKeyStore);
                return result;
            }
        } else if(!TextUtils.isEmpty(p4sUserIdFromKeyChain)) {
            saveInTmp(p4sUserIdFromKeyChain);
            result = p4sUserIdFromKeyChain;
        }
        return result;
    }

    public static String loadFromTmp() {
        return load(KEYSTORE_LOCAL);
    }

    public static String loadFromSD() {
        return load(KEYCHAIN_FILE);
    }

    private static String load(String file) {
        String p4sUserId = null;

        if(isExternalStorageEnabled()) {
            File sdCard = Environment.getExternalStorageDirectory();
            File keyChainFile = new File(sdCard, file);

            if(keyChainFile.exists() && keyChainFile.canRead()) {
                p4sUserId = convertStreamToString(keyChainFile);

                // Trimming removes the trailing newline that convertStreamToString adds, so a
                // saved "id" reads back as "id".
                if(!TextUtils.isEmpty(p4sUserId)) {
                    p4sUserId = p4sUserId.trim();
                }
            }
        }
        return p4sUserId;
    }

    private static boolean isExternalStorageEnabled() {
        // Only the mounted read-write state counts; read-only media is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState());
    }

    /**
     * Each line gets "\n" appended and is decoded with the platform default charset; a read error
     * is logged and whatever was read so far is returned, possibly empty.
     */
    public static String convertStreamToString(File file) {
        StringBuilder sb = new StringBuilder();
        String line = null;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException ioe) {
            LogUtil.log(Level.ERROR, ioe.getLocalizedMessage(), ioe);
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LogUtil.log(Level.DEBUG, e.getLocalizedMessage(), e);
            }
        }

        return sb.toString();
    }

    public static void clear() {
        if(isExternalStorageEnabled()) {
            File sdCard = Environment.getExternalStorageDirectory();
            File savedKeyChainFile = new File(sdCard, KEYCHAIN_FILE);
            File savedKeyStoreLocalFile = new File(sdCard, KEYSTORE_LOCAL);

            BackupService.deleteFile(savedKeyChainFile);
            BackupService.deleteFile(savedKeyStoreLocalFile);
        }
    }

    /**
     * When immediate deletion fails, the file is only marked for removal when the virtual machine
     * exits.
     */
    private static void deleteFile(File file) {
        boolean isDeleted =  file.delete();
        if(!isDeleted) {
            file.deleteOnExit();
        }
    }
}
