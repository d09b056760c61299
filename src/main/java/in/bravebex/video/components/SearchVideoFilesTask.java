/*
 * Scans device storage in the background for video files and groups them by folder. doInBackground
 * builds a list of candidate root folders, including those from getMountedStoragePaths, and walks
 * each with scanFolder. scanFolder recurses into subfolders, skips hidden, excluded and already
 * seen entries, and records each file whose extension is a known video type. A video's title may
 * be replaced by its metadata title, and each description goes into one flat list and into its
 * folder's list. onPostExecute passes both lists to the subclass through publishResults, and
 * thumbnails are made on demand from the memory cache, the file cache or a VLC snapshot.
 */
package in.bravebex.video.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import in.bravebex.common.utils.FileCache;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.utils.MemoryCache;
import in.bravebex.media.VLCInstance;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.Extensions;
import org.videolan.libvlc.util.VLCUtil;

public abstract class SearchVideoFilesTask extends AsyncTask<Object, Object, Object> {
    public static final String TAG = SearchVideoFilesTask.class.getSimpleName();
    /**
     * Lower-case fragments matched anywhere in a lower-cased folder path, so
     * /storage/emulated/0/android/data/x is not entered because it contains /android/data.
     */
    public static final String[] excludedPaths = {
            "/alarms",
            "/notifications",
            "/ringtones",
            "/android/data",
            "/android/obb",
            "/android/media"
    };
    /**
     * Absolute paths of folders already entered. The roots overlap (scanning /storage reaches
     * /storage/emulated/0 before that root comes up), so a later root or a repeat visit returns at
     * once.
     */
    public final HashSet<String> scannedPaths = new HashSet<>();
    /**
     * Size, time and name keys of every non-hidden file seen, so the same file reached through two
     * folder paths is listed once.
     */
    public final HashSet<String> seenFileKeys = new HashSet<>();
    private final ArrayList<VideoFileDescription> allDescriptions = new ArrayList<>();
    /**
     * Snapshot size asked of VLC and also the size of the bitmap the bytes are copied into; 400 by
     * 225 is a 16:9 frame.
     */
    private final int thumbWidth = 400;
    private final int thumbHeight = 225;
    private final LibVLC libVlc;
    private final MemoryCache memoryCache;
    private final FileCache fileCache;
    /**
     * One entry per folder holding at least one video. scanFolder recurses before adding the
     * current folder's list, so subfolder lists come before their parent's.
     */
    private ArrayList<VideoFileDescriptionList> folderLists = new ArrayList<>();

    protected SearchVideoFilesTask(final Context context, final MemoryCache memoryCache, final FileCache fileCache) {
        libVlc = VLCInstance.get(context);
        this.memoryCache = memoryCache;
        this.fileCache = fileCache;
    }

    /**
     * Reads the whole output of the mount command, keeps mount points from suitable lines, then
     * adds the colon-separated entries of SECONDARY_STORAGE. A failure in either step is printed
     * and the method goes on with what it has, so the worst result is an empty set.
     */
    public static HashSet<String> getMountedStoragePaths() {
        HashSet<String> result = new HashSet<>();
        String mounts = "";
        try {
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                mounts += new String(buffer, 0, count);
            }
            is.close();
            // Waits for the exit only after reading, so a long output cannot fill the pipe and
            // block the process.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] mountArray = mounts.split("\n");
        // Lines with asec are dropped. The rest are used only if they mention vold, a listed file
        // system and then rw, ignoring case. From /dev/block/vold/x /mnt/ext vfat rw, the first
        // token is skipped for containing vold and /mnt/ext is kept.
        for (final String line : mountArray) {
            if (line.toLowerCase(Locale.US).contains("asec")) {
                continue;
            }

            if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                String[] pieces = line.split(" ");
                for (String piece : pieces) {
                    if (piece.startsWith("/") && !piece.toLowerCase(Locale.US).contains("vold") && !result.contains(piece)) {
                        result.add(piece);
                    }
                }
            }
        }

        try {
            String storagePaths = System.getenv("SECONDARY_STORAGE");
            if (storagePaths != null) {
                String[] storagePathItems = storagePaths.split(":");
                for (String storagePathItem : storagePathItems) {
                    if (!result.contains(storagePathItem)) {
                        result.add(storagePathItem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Plain substring test, so the caller must pass a lower-cased path to match the lower-case
     * fragments.
     */
    private boolean isExcludedPath(final String path) {
        for (String excludedPath : excludedPaths) {
            if (path.contains(excludedPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the key the first time and reports true for any later file with the same three
     * values. Size 2048, time 5000 and name clip.mp4 give 2048:5000:clip.mp4. The folder is not
     * part of the key, so equal copies in two folders count as duplicates.
     */
    private boolean isDuplicateFile(final String name, final long size, final long date) {
        String key = String.format(Locale.ENGLISH, "%d:%d:%s", size, date, name);

        boolean isDup = seenFileKeys.contains(key);

        if (!isDup) {
            seenFileKeys.add(key);
        }

        return isDup;
    }

    /**
     * The filename set by scanFolder stays unless the Title metadata is non-empty. The Media is
     * released after the read.
     */
    public void loadMetaTitle(final VideoFileDescription descr, final String path) {
        final Media media = new Media(libVlc, path);
        media.parse();
        String title = media.getMeta(Media.Meta.Title);
        if (!TextUtils.isEmpty(title)) {
            descr.title = title;
        }
        media.release();
    }

    /**
     * Folders that can't be listed give a null listing and are marked scanned with nothing added.
     */
    public void scanFolder(final File folder, final String folderName) {
        File[] files = folder.listFiles();
        String path = folder.getAbsolutePath();

        VideoFileDescriptionList list = new VideoFileDescriptionList();
        if (!scannedPaths.contains(path)) {
            scannedPaths.add(path);
            HLog.debug(TAG, "scan folder: "+path+"  "+((files == null)?"null":String.valueOf(files.length)));
            if (files != null) {

                for (File file : files) {
                    final String filename = file.getName();
                    if (filename.startsWith("."))
                        continue;

                    if (file.isDirectory()) {
                        String lowPath = file.getPath().toLowerCase(Locale.ENGLISH);
                        if (isExcludedPath(lowPath)) {
                            continue;
                        }
                        scanFolder(file, TextUtils.isEmpty(folderName) ? path : folderName);
                        continue;
                    }
                    // Runs before the extension test, so every non-hidden file goes into
                    // seenFileKeys, not only videos.
                    if (isDuplicateFile(filename, file.length(), file.lastModified()))
                        continue;

                    int dotIndex = filename.lastIndexOf(".");
                    // Skips names with no dot, and names whose only dot is the first character.
                    if (dotIndex <= 0) {
                        continue;
                    }

                    // The extension keeps its dot and is lower-cased before lookup, so movie.MKV
                    // is tested as .mkv.
                    String ext = filename.substring(dotIndex);
                    if (Extensions.VIDEO.contains(ext.toLowerCase(Locale.ENGLISH))) {
                        VideoFileDescription descr = new VideoFileDescription();
                        descr.file = file;
                        // The filename is the fallback title, so title is never null when the list
                        // is sorted.
                        descr.title = filename;
                        loadMetaTitle(descr, file.getAbsolutePath());

                        allDescriptions.add(descr);

                        if (list.folderName != null) {
                            // folderName starts as an empty string, so this runs for each video
                            // and sets the name of the folder being scanned.
                            list.folderName = file.getParentFile().getName();
                        }
                        list.files.add(descr);

                        HLog.debug(TAG, "added file: " + file.getAbsolutePath());
                    }
                }

                if (list != null && list.files.size() > 0) {
                    // String.compareTo orders by character code, so upper-case titles sort before
                    // lower-case ones.
                    Collections.sort(list.files, new Comparator<VideoFileDescription>() {
                        @Override
                        public int compare(VideoFileDescription first, VideoFileDescription second) {
                            return first.title.compareTo(second.title);
                        }

                    });
                    folderLists.add(list);
                }
            }
        }
    }

    protected abstract void publishResults(ArrayList<VideoFileDescription> allFiles, ArrayList<VideoFileDescriptionList> videoFolderList);

    /**
     * Updates the title as loadMetaTitle does. It then tries the memory cache, then the file
     * cache, both keyed by absolute path, and only then a VLC snapshot. A new snapshot is not
     * stored in either cache, and null means all three failed.
     */
    public Bitmap loadThumbnail(final VideoFileDescription descr, final String path) {
        Media media = new Media(libVlc, path);
        media.parse();
        String title = media.getMeta(Media.Meta.Title);
        if (!TextUtils.isEmpty(title)) {
            descr.title = title;
        }

        Bitmap bitmap = memoryCache.get(descr.file.getAbsolutePath());
        if (bitmap == null) {
            File cachePicture = fileCache.getFile(descr.file.getAbsolutePath());
            if (cachePicture != null && cachePicture.isFile() && cachePicture.exists()) {
                bitmap = BitmapFactory.decodeFile(cachePicture.getAbsolutePath());
            }
        }
        if (bitmap == null) {
            // ARGB_8888 uses 4 bytes per pixel, so copyPixelsFromBuffer reads 400 * 225 * 4 =
            // 360000 bytes from the array.
            final byte[] thumb = VLCUtil.getThumbnail(media, thumbWidth, thumbHeight);
            if (thumb != null) {
                bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(thumb));
            }
        }
        // Released only after getThumbnail, which reads from this Media.
        media.release();
        return bitmap;
    }

    /**
     * Roots are scanned in list order, so the first one that reaches a folder claims it in
     * scannedPaths. A root that does not exist gives a null listing.
     */
    @Override
    protected Object doInBackground(Object... params) {
        HLog.debug(TAG, "refresh");

        allDescriptions.clear();

        List<File> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory());
        paths.add(new File("/storage"));
        paths.add(new File("/storage/emulated/0"));
        paths.add(new File("/storage/emulated/legacy"));
        paths.add(new File("/sdcard"));
        paths.add(new File("/mnt/sdcard"));
        paths.add(new File("/storage/sdcard0"));
        paths.add(new File("/storage/sdcard1"));
        paths.add(new File("/mnt/media_rw/usbdisk"));
        paths.add(new File("/mnt/usbdisk"));
        paths.add(new File("/mnt"));

        for (String path : getMountedStoragePaths()) {
            paths.add(new File(path));
        }

        for (final File folder : paths) {
            scanFolder(folder, null);
        }

        HLog.debug(TAG, "refresh finish");
        return null;
    }

    /**
     * AsyncTask calls this on the UI thread after doInBackground returns, so the lists go out only
     * once the whole scan is done.
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        publishResults(allDescriptions, folderLists);

    }

    /**
     * Not static, so getThumbnail can reach the enclosing task's loadThumbnail and caches.
     */
    public class VideoFileDescription {
        public File file = null;
        public String title;
        public String summary;
        public String altTitle;

        /**
         * Tries the platform MINI_KIND thumbnail first and falls back to loadThumbnail, which may
         * also change title. file must be set before calling.
         */
        public Bitmap getThumbnail() {
            Bitmap result = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (result == null) {
                result = loadThumbnail(this, file.getAbsolutePath());
            }
            return result;
        }
    }

    public class VideoFileDescriptionList {
        public String folderName = "";
        public ArrayList<VideoFileDescription> files = new ArrayList<>();

    }
}
