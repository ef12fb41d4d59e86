/*
 * Robolectric tests of game installation and update against a CDN built from a temporary copy of
 * stubs/cdn, which servers() alters: a broken archive, a changed models.txt, a new file whose name
 * holds a space, and a manifest listing three files. Host.start() runs before each test to give
 * the new application its bound services and storage figures. deviceFiles fills the storage dir
 * and the local list wl_files.json so that they differ from the manifest in known ways. Outcomes
 * are read from started intents, the screen's first text view, toasts, files on disk and the CDN's
 * request log.
 */
package ru.alrivio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.alrivio.launcher.StandIns.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.config.AppConfig;
import ru.alrivio.launcher.activity.HomeActivity;
import ru.alrivio.launcher.activity.InstallActivity;
import ru.alrivio.launcher.utils.FileUpdater;
import ru.alrivio.launcher.utils.GameDownloader;
import ru.alrivio.launcher.utils.PollingTask;

/** Game files (issue 4): install from the CDN stand-in, update against a changed file, the plan's rules. */
@RunWith(AppRunner.class)
public class InstallTest {
    /**
     * md5 values written into the manifests; NEW_FILE_MD5 is also expected after the ? of the new
     * file's download URL.
     */
    static final String GTA_MD5 = "da249f35265c543fe86a6ddba9eddbe7";
    static final String NEW_FILE_MD5 = "b1946ac92492d2347c6235b4d2611184";
    /**
     * Started once for the class from the altered copy and stopped after all tests.
     */
    static StandIns cdn;
    static Path served;

    /** A copy of stubs/cdn with a broken archive, a changed file and a new file whose name needs encoding. */
    @BeforeClass
    public static void servers() throws Exception {
        served = StandIns.cdnCopy();
        Path mobile = served.resolve("mobile");
        Files.write(mobile.resolve("broken.7z"), "not a 7z archive".getBytes(StandardCharsets.UTF_8));
        Files.write(mobile.resolve("files/models/models.txt"), "models v2\n".getBytes(StandardCharsets.UTF_8));
        Files.write(mobile.resolve("files/data/my file.txt"), "hello\n".getBytes(StandardCharsets.UTF_8));
        // Each manifest entry is path, size and md5 under the base files/. The sizes match the
        // files written above: 10 bytes for models v2 with its newline, and 6 for hello with its
        // newline.
        Files.write(mobile.resolve("manifest.json"), ("{\"base\":\"files/\",\"files\":[[\"data/gta.dat\",13,\"" + GTA_MD5 + "\"],"
                + "[\"models/models.txt\",10,\"bb7fc8d87b9d7001d151608c71519b75\"],[\"data/my file.txt\",6,\"" + NEW_FILE_MD5 + "\"]]}")
                .getBytes(StandardCharsets.UTF_8));
        cdn = StandIns.cdn(served);
    }

    @AfterClass
    public static void stop() throws Exception {
        cdn.stop();
    }

    @Before
    public void host() throws Exception {
        // Each test gets a new application, so services and storage stats are set up again every
        // time.
        Host.start();
    }

    static File stored(String path) {
        return new File(AppConfig.STORAGE_DIR, path);
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The files of stubs/cdn on the device, listed in wl_files.json (gta.dat with the given md5), and a file the CDN dropped. */
    static void deviceFiles(String gtaMd5) throws Exception {
        // The copies come from the unaltered stubs, so models.txt on the device is the old
        // version, 6 bytes against the manifest's 10.
        for (String path : new String[]{"data/gta.dat", "models/models.txt"}) {
            Files.createDirectories(stored(path).toPath().getParent());
            Files.copy(Paths.get("stubs/cdn/mobile/files", path), stored(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // old.dat is on disk and in the local list but not in the manifest, so it is the file to
        // remove; my file.txt is deleted so that it counts as missing.
        Files.write(stored("data/old.dat").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        stored("data/my file.txt").delete();
        // gtaMd5 sets the md5 recorded locally for gta.dat, whose listed size 13 matches the
        // manifest either way.
        Files.write(stored("wl_files.json").toPath(), ("{\"files\":[[\"data/gta.dat\",13,\"" + gtaMd5 + "\"],"
                + "[\"models/models.txt\",6,\"ac5552fd6a3c08ad22387efbe42d137d\"],[\"data/old.dat\",3,\"" + GTA_MD5 + "\"]]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    static Activity install(Intent extras) {
        // setClass gives the extras intent its component before the activity is built and taken
        // through setup.
        return Robolectric.buildActivity(InstallActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), InstallActivity.class)).setup().get();
    }

    static String shown(Activity a) {
        // Reads the first child of the first child of the content root as a TextView, so a change
        // to the screen's layout changes what this finds.
        return ((TextView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static Intent awaitStarted() throws Exception {
        // peek leaves the intent queued while waiting for a start; the next call then takes and
        // removes it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** One test: FileDownloader keeps its service connection for the process, and each test has a new application. */
    @Test
    public void installDownloadsAndUnpacksTheGameThenHomeABrokenArchiveIsAnError() throws Exception {
        // type 3 with this URL selects the archive install; the next run swaps in the broken
        // archive.
        App.getInstance().gameArchiveUrl = "http://127.0.0.1:18080/mobile/game.7z";
        Activity screen = install(new Intent().putExtra("type", 3));
        // Success and failure both end by starting HomeActivity, so success is told by the shown
        // text and the files.
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("Игра установлена", shown(screen));
        // A HEAD request for the archive precedes the download, and the archive stays in the
        // downloads folder afterwards.
        assertTrue(cdn.log.toString().contains("HEAD /mobile/game.7z"));
        assertTrue(new File(AppConfig.DOWNLOADS_DIR, "game.7z").isFile());
        for (String dir : new String[]{"anim", "audio", "data", "models", "texdb"}) assertTrue(dir, stored(dir).isDirectory());

        App.getInstance().gameArchiveUrl = "http://127.0.0.1:18080/mobile/broken.7z";
        screen = install(new Intent().putExtra("type", 3));
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("Ошибка загрузки файлов игры", shown(screen));
        // A bad archive still returns to home, showing the load error and a toast that starts with
        // the unpacking error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка распаковки"));

        // Too little space: the archive left by the last install was removed before the space was measured.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        // External storage now reports only 10 free blocks of 100. The install returns home and no
        // archive is left.
        screen = install(new Intent().putExtra("type", 3));
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertFalse(new File(AppConfig.DOWNLOADS_DIR, "game.7z").exists());
    }

    @Test
    public void updateFetchesChangedFilesDeletesDroppedOnesAndAsksTheGate() throws Exception {
        deviceFiles(GTA_MD5);
        // update_files selects the file update; the test waits for the gate's no-connection toast,
        // the last step of the flow.
        Activity screen = install(new Intent().putExtra("update_files", true));
        await(() -> "Нет связи с сервером. Проверьте интернет.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Файлы игры обновлены", shown(screen));
        // The changed file is fetched and the new one downloaded, the dropped one deleted, and the
        // local list replaced by the served manifest text.
        assertEquals("models v2\n", text(stored("models/models.txt")));
        assertEquals("hello\n", text(stored("data/my file.txt")));
        assertFalse(stored("data/old.dat").exists());
        assertEquals(text(served.resolve("mobile/manifest.json").toFile()), text(stored("wl_files.json")));
        // The file URL names the manifest path, each segment encoded, the md5 after "?".
        assertTrue(cdn.log.toString(), cdn.log.toString().contains("GET /mobile/files/data/my%20file.txt?" + NEW_FILE_MD5));
        // The gate refuses: the game does not start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    static List<String> paths(List<FileUpdater.FileEntry> entries) {
        // Sorted, so the assertions don't depend on the plan's order.
        List<String> out = new ArrayList<>();
        for (FileUpdater.FileEntry e : entries) out.add(e.getPath());
        Collections.sort(out);
        return out;
    }

    @Test
    public void planRules() throws Exception {
        // Size differs or file missing: download; listed locally but gone from the manifest: remove.
        deviceFiles(GTA_MD5);
        // With the seeded files, two are needed: my file.txt is missing, and models.txt is 6 bytes
        // locally against 10. The total size is 6 + 10 = 16.
        FileUpdater.UpdatePlan plan = FileUpdater.INSTANCE.buildPlan(false, null);
        assertEquals(List.of("data/my file.txt", "models/models.txt"), paths(plan.getNeed()));
        assertEquals(16, plan.getTotalSize());
        assertEquals(List.of("data/old.dat"), plan.getRemove());
        assertFalse(plan.isUpToDate());
        // Same size, other md5 in the local list: suspect, unless the md5 on disk is checked and matches.
        deviceFiles("00000000000000000000000000000000");
        // Only the listed md5 for gta.dat differs here, so gta.dat has the right size but an md5
        // that doesn't match.
        assertEquals(List.of("data/gta.dat"), paths(FileUpdater.INSTANCE.buildPlan(false, null).getSuspect()));
        // With true, the md5 on disk is computed and matches the manifest, so gta.dat is neither
        // suspect nor needed and the need list stays at two.
        plan = FileUpdater.INSTANCE.buildPlan(true, null);
        assertTrue(plan.getSuspect().isEmpty());
        assertEquals(2, plan.getNeed().size());
        // game data v3 with a newline is 13 bytes, the same size as listed, so only the disk md5
        // check catches the change and puts gta.dat among the needed files.
        Files.write(stored("data/gta.dat").toPath(), "game data v3\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("data/gta.dat", "data/my file.txt", "models/models.txt"), paths(FileUpdater.INSTANCE.buildPlan(true, null).getNeed()));
        // A dropped file that is no longer on the disk is not removed again.
        stored("data/old.dat").delete();
        // The local list still names old.dat, but with the file gone the remove list is empty.
        assertTrue(FileUpdater.INSTANCE.buildPlan(false, null).getRemove().isEmpty());
    }

    @Test
    public void downloadTaskAndErrorReturns() throws Exception {
        deviceFiles(GTA_MD5);
        FileUpdater.UpdatePlan plan = FileUpdater.INSTANCE.buildPlan(false, null);
        // The first needed entry is fetched by a PollingTask run directly on the test thread.
        FileUpdater.FileEntry entry = plan.getNeed().get(0);
        AtomicReference<String> fail = new AtomicReference<>();
        AtomicLong done = new AtomicLong();
        // The pool's task hands its arguments to runDownload: the file is fetched, its bytes counted.
        new PollingTask(fail, plan, entry, (d, t) -> kotlin.Unit.INSTANCE, done, 16).run();
        assertNull(fail.get());
        assertEquals(entry.getSize(), done.get());
        assertEquals(entry.getSize(), stored(entry.getPath()).length());
        // A file the CDN does not have: net:path (interrupted, the retries end at once).
        FileUpdater.FileEntry missing = new FileUpdater.FileEntry("data/none.dat", 4, GTA_MD5);
        // The interrupt flag is set so the retries after the failed request end at once.
        // Thread.interrupted() clears it afterwards so later steps run normally.
        Thread.currentThread().interrupt();
        new PollingTask(fail, plan, missing, (d, t) -> kotlin.Unit.INSTANCE, done, 16).run();
        Thread.interrupted();
        // A missing file reports net: followed by its manifest path.
        assertEquals("net:data/none.dat", fail.get());

        // Not enough space: space:<MB more>, with the 64 MB margin.
        ShadowStatFs.registerStats(AppConfig.STORAGE_DIR, 100, 10, 10);
        assertEquals("space:64", FileUpdater.INSTANCE.applyPlan(plan, (d, t) -> kotlin.Unit.INSTANCE));
        // wl_files.json can't be written: write:wl_files.json.
        stored("wl_files.json").delete();
        // A directory with a child now sits where wl_files.json must be written, so writing the
        // list fails.
        assertTrue(stored("wl_files.json/keep").mkdirs());
        // Same base and raw manifest, but no files to fetch, check or remove, so the only work
        // left is writing the local list.
        FileUpdater.UpdatePlan nothing = new FileUpdater.UpdatePlan(plan.getBase(), plan.getRaw(), List.of(), List.of(), List.of());
        assertEquals("write:wl_files.json", FileUpdater.INSTANCE.applyPlan(nothing, (d, t) -> kotlin.Unit.INSTANCE));
        // The child is removed first and then the directory, so no directory named wl_files.json
        // is left in the storage dir.
        stored("wl_files.json/keep").delete();
        stored("wl_files.json").delete();
    }

    /** A download over 2 GB whose size only the check request gave: the percent and the total stay right. */
    @Test
    public void progressOfAnArchiveOver2GB() throws Exception {
        App.getInstance().gameArchiveUrl = "http://127.0.0.1:18080/mobile/game.7z";
        // A plain activity serves as the downloader's context.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GameDownloader downloader = new GameDownloader(screen);
        List<String> shown = new ArrayList<>();
        downloader.setCallback(new GameDownloader.DownloaderInterface() {
            @Override public void onStatus(int status) {}
            @Override public void onProgress(int progress, int downloaded, long total) { shown.add(progress + "% of " + total); }
        });
        Field total = GameDownloader.class.getDeclaredField("totalBytes");
        total.setAccessible(true);
        // 3,000,000,000 is above the int range and is set as if the earlier size check had
        // reported it.
        total.set(downloader, 3_000_000_000L);
        // FileDownloader is set up before the private createDownloadTask builds a task.
        FileDownloader.setup(screen);
        Method create = GameDownloader.class.getDeclaredMethod("createDownloadTask", int.class);
        create.setAccessible(true);
        BaseDownloadTask task = (BaseDownloadTask) create.invoke(downloader, 3);
        Method progress = FileDownloadSampleListener.class.getDeclaredMethod("progress", BaseDownloadTask.class, int.class, int.class);
        progress.setAccessible(true);
        // The listener gets 1,500,000,000 bytes so far, which still fits in an int, and -1 for the
        // total. The known 3,000,000,000 is used instead: half gives 50%, reported once with the
        // long total intact.
        progress.invoke(task.getListener(), task, 1_500_000_000, -1);
        assertEquals(List.of("50% of 3000000000"), shown);
    }
}
