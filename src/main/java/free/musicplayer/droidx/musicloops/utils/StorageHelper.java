package free.musicplayer.droidx.musicloops.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Folders and files under the app's external storage, such as the artist image cache: each
 * artist's image is a file named after the artist in the thumb folder of the external files
 * folder.
 */
public class StorageHelper {

    private static final String THUMB_DIR_NAME = "thumbs";

    private Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    public String getThumbDirName() {
        return THUMB_DIR_NAME;
    }

    /**
     * The named folder under the external files folder (the external cache folder when inCache),
     * made when missing.
     */
    public File createSubDirectory(String name, boolean inCache) throws ExternalFileWriterException {
        File parent = inCache ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
        if (parent == null) {
            throw new ExternalFileWriterException("External storage is not available", null);
        }
        File directory = new File(parent, name);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new ExternalFileWriterException("Cannot create " + directory.getPath(), null);
        }
        return directory;
    }

    public boolean isFileExists(String name, File dir) {
        return new File(dir, name).exists();
    }

    public void writeDataToFile(File dir, String name, byte[] data) throws ExternalFileWriterException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, name));
            out.write(data);
        } catch (IOException e) {
            throw new ExternalFileWriterException("Cannot write " + name, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Where the artist's image is (or would be) cached: the file named after the artist in the
     * thumb folder of the external files folder.
     */
    public String getArtistThumbPath(String artistName) {
        File directory = new File(context.getExternalFilesDir(null), THUMB_DIR_NAME);
        return new File(directory, artistName).getPath();
    }

    /**
     * Thrown when a folder or file on external storage cannot be made or written.
     */
    public static class ExternalFileWriterException extends Exception {
        public ExternalFileWriterException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
