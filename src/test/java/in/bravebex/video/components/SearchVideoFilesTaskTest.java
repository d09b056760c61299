/*
 * Tests of SearchVideoFilesTask's folder scan over a temporary tree. setUp writes a mix of video
 * and other files, and an anonymous subclass stores what publishResults receives in fields. Each
 * test calls scanFolder directly on the test thread and then onPostExecute to publish. It then
 * reads the flat list of files and the lists per folder. The cases cover which names count as
 * videos, grouping by folder with titles in order, and skipping folders and files already seen
 * under another path.
 */
package in.bravebex.video.components;

import static org.junit.Assert.assertEquals;

import in.bravebex.common.utils.FileCache;
import in.bravebex.common.utils.MemoryCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchVideoFilesTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private SearchVideoFilesTask task;
    private ArrayList<SearchVideoFilesTask.VideoFileDescription> all;
    private ArrayList<SearchVideoFilesTask.VideoFileDescriptionList> folders;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("videos");
        // Each file holds its own name as bytes, so "b.mp4" has 5 bytes and "sub/b.mp4" 9, and
        // files with the same title in different folders differ in size.
        for (String name : new String[]{"b.mp4", "a.MP4", "notes.txt", "README", ".hidden.mp4",
                ".folder/x.mp4", "Android/data/y.mp4", "Ringtones/r.mp4",
                "sub/c.mkv", "sub/Zed.avi", "sub/b.mp4", "sub/deep/d.mov"}) {
            File file = new File(root, name);
            // mkdirs creates nested folders such as sub/deep and Android/data, and finds the root
            // already there for top-level names.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes());
        }
        // The file cache gets its own temporary folder beside the scanned tree rather than inside
        // it.
        task = new SearchVideoFilesTask(RuntimeEnvironment.getApplication(), new MemoryCache(),
                new FileCache(tmp.newFolder("cache"))) {
            @Override
            protected void publishResults(ArrayList<VideoFileDescription> allFiles,
                                          ArrayList<VideoFileDescriptionList> videoFolderList) {
                all = allFiles;
                folders = videoFolderList;
            }
        };
    }

    private void publish() {
        // The results reach all and folders only through the overridden publishResults, so every
        // test must call this before reading them.
        task.onPostExecute(null);
    }

    private TreeSet<String> paths() {
        TreeSet<String> result = new TreeSet<>();
        for (SearchVideoFilesTask.VideoFileDescription d : all) {
            // Paths relative to the root, in a sorted set, so the assertion does not depend on the
            // order of the scan.
            result.add(root.toPath().relativize(d.file.toPath()).toString());
        }
        return result;
    }

    @Test
    public void findsVisibleVideosOutsideExcludedFolders() {
        task.scanFolder(root, null);
        publish();
        // excluded folders, hidden files and folders, .txt and names without a dot are left out;
        // the extension is matched ignoring case
        assertEquals("[a.MP4, b.mp4, sub/Zed.avi, sub/b.mp4, sub/c.mkv, sub/deep/d.mov]",
                paths().toString());
    }

    @Test
    public void eachFolderHasItsOwnListSortedByTitle() {
        task.scanFolder(root, null);
        publish();
        // Lists are keyed by folder name followed by their titles in a TreeSet: the order of
        // folders is ignored, but the order of titles within a list is checked.
        TreeSet<String> lists = new TreeSet<>();
        for (SearchVideoFilesTask.VideoFileDescriptionList list : folders) {
            List<String> titles = new ArrayList<>();
            for (SearchVideoFilesTask.VideoFileDescription d : list.files) {
                titles.add(d.title);
                // Every file's parent folder must carry the name of the list it is in.
                assertEquals(list.folderName, d.file.getParentFile().getName());
            }
            lists.add(list.folderName + titles);
        }
        // "Zed.avi" before "b.mp4" shows that capitals sort ahead of lower case; the root's list
        // takes the root folder's name, videos.
        assertEquals("[deep[d.mov], sub[Zed.avi, b.mp4, c.mkv], videos[a.MP4, b.mp4]]", lists.toString());
    }

    @Test
    public void filesSeenAlreadyAreSkippedOneByOne() throws Exception {
        File link = new File(tmp.newFolder("other"), "link");
        // A symbolic link to the root, so the same folders can be reached under a second path.
        Files.createSymbolicLink(link.toPath(), root.toPath());
        // a folder with a copy of b.mp4 (same name, size and date) and a video of its own
        File copy = new File(tmp.newFolder("copy"), "b.mp4");
        Files.copy(new File(root, "b.mp4").toPath(), copy.toPath());
        // The date is copied by hand because Files.copy without COPY_ATTRIBUTES does not carry it
        // over.
        copy.setLastModified(new File(root, "b.mp4").lastModified());
        Files.write(new File(copy.getParentFile(), "e.mp4").toPath(), new byte[] {1});
        task.scanFolder(root, null);
        // the same folder under another path adds nothing
        task.scanFolder(link, null);
        // The sub folder reached through the link has been seen already as well.
        task.scanFolder(new File(link, "sub"), null);
        task.scanFolder(copy.getParentFile(), null);
        publish();
        // 7 is the 6 videos of the first scan plus e.mp4, and 4 lists are deep, sub, videos and
        // the copy's folder. Had the copy of b.mp4 been kept, it would sort before e.mp4 in the
        // fourth list.
        assertEquals(7, all.size());
        assertEquals(4, folders.size());
        assertEquals("e.mp4", folders.get(3).files.get(0).title);
    }
}
