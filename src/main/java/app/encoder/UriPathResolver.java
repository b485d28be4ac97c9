/*
 * Turns a Storage Access Framework tree URI into an absolute file path. The tree document id is
 * split at colons into a volume id and a path inside that volume. The volume id is matched against
 * the device's storage volumes: the primary volume answers to the literal id "primary", and the
 * others to their UUID. The volume root is read with the public API from API 30, by reflection on
 * getPath from API 24, and by reflection on getVolumeList below that. The root and the inner path
 * are then joined; a null URI gives null, and an unresolved volume gives the bare separator.
 */
package app.encoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import app.util.StringBuilders;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

@TargetApi(21)
public final class UriPathResolver {
    public static String getPathFromTreeUri(Uri treeUri, Context context) {

        if(treeUri==null) return null;
        String volumePath = null;
        String subPath = "";
        String volumeId;
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        // For a document id such as "primary:DCIM/Camera" this gives volumeId "primary"; the part
        // after the colon is taken further down.
        String[] split = docId.split(":");
        if (split.length > 0) {
            volumeId = split[0];
        } else {
            volumeId = null;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            StorageManager storageManager = null;
            try {
                storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                // A failed lookup here, or in any reflective call below, is caught at the end and
                // leaves volumePath null.
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

                if (Build.VERSION.SDK_INT >= 30) {
                    for (StorageVolume volume : storageManager.getStorageVolumes()) {
                        String uuid = volume.getUuid();
                        if (volume.isPrimary() && "primary".equals(volumeId)) {
                            File path = volume.getDirectory();
                            if (path != null) {
                                volumePath = path.getAbsolutePath();
                            }
                            // The loop stops at the first match even when that volume's directory
                            // is null, so volumePath can stay null.
                            break;
                        } else if (uuid != null && uuid.equals(volumeId)) {
                            File path = volume.getDirectory();
                            if (path != null) {
                                volumePath = path.getAbsolutePath();
                            }
                            break;
                        }
                    }
                } else {
                    // before API 30 the volume's path is read by reflection
                    Method storageVolumeUuidMethod = storageVolumeClazz.getMethod("getUuid");
                    Method storageVolumePathMethod = storageVolumeClazz.getMethod("getPath");
                    Method storageVolumeIsPrimaryMethod = storageVolumeClazz.getMethod("isPrimary");
                    Object result = null;

                    if (Build.VERSION.SDK_INT >= 24) {
                        for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
                            String uuid = (String) storageVolumeUuidMethod.invoke(storageVolume);
                            if ((Boolean) storageVolumeIsPrimaryMethod.invoke(storageVolume) && "primary".equals(volumeId)) {
                                result = storageVolumePathMethod.invoke(storageVolume);
                                break;
                            } else if (uuid != null && uuid.equals(volumeId)) {
                                result = storageVolumePathMethod.invoke(storageVolume);
                                break;
                            }
                        }
                    } else {
                        // getStorageVolumes exists only from API 24, so older releases list the
                        // volumes through getVolumeList and read the returned array with
                        // java.lang.reflect.Array.
                        Method getVolumeListMethod = storageManager.getClass().getMethod("getVolumeList");
                        Object storageVolumeList = getVolumeListMethod.invoke(storageManager);
                        int length = Array.getLength(storageVolumeList);
                        for (int i = 0; i < length; i++) {
                            Object storageVolumeElement = Array.get(storageVolumeList, i);
                            String uuid = (String) storageVolumeUuidMethod.invoke(storageVolumeElement);
                            if ((Boolean) storageVolumeIsPrimaryMethod.invoke(storageVolumeElement) && "primary".equals(volumeId)) {
                                result = storageVolumePathMethod.invoke(storageVolumeElement);
                                break;
                            } else if (uuid != null && uuid.equals(volumeId)) {
                                result = storageVolumePathMethod.invoke(storageVolumeElement);
                                break;

                            }
                        }
                    }
                    // Stays null when no volume matched.
                    volumePath = (String) result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any volume that could not be resolved ends as the bare separator rather than null.
        if(volumePath==null)
            return File.separator;
        // Dropping a trailing separator keeps the join below from doubling it.
        if (volumePath.endsWith(File.separator))
            volumePath=volumePath.substring(0,volumePath.length()-1);

        // Only the second part is used: "primary:DCIM" gives "DCIM". "primary:" yields a single
        // part, because split drops trailing empty strings, so subPath becomes the separator, is
        // trimmed to empty below, and the volume root is returned.
        String[] subPathParts = docId.split(":");
        if (subPathParts.length >= 2 && subPathParts[1] != null) {
            subPath = subPathParts[1];
        } else
            subPath = File.separator;

        if (subPath.endsWith(File.separator))
            subPath=subPath.substring(0,subPath.length()-1);
        // A separator is inserted only when subPath lacks a leading one: volumePath
        // "/storage/emulated/0" with subPath "DCIM/Camera" takes the second branch, with "/"
        // placed between them.
        if (subPath.length() > 0)
            return (subPath.startsWith(File.separator)) ? StringBuilders.joinPath(new StringBuilder(), volumePath, subPath) :
                    StringBuilders.joinPath(StringBuilders.fromString(volumePath), File.separator, subPath);
        else
            return volumePath;
    }
}
