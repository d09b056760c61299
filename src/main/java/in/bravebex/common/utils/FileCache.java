package in.bravebex.common.utils;

import java.io.File;

/**
 * Files in one folder, named by the hash of their key.
 */
public class FileCache {
    private final File dir;

    public FileCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public File getFile(String key) {
        return new File(dir, Integer.toHexString(key.hashCode()));
    }
}
