package ru.alrivio.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** The stand-ins of stubs/servers, started as the README does: as processes on this machine. */
final class StandIns {
    /** What the stand-in printed (the CDN prints each request line). */
    final StringBuffer log = new StringBuffer();
    private final Process process;

    private StandIns(String... command) throws IOException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String[] cmd = Stream.concat(Stream.of(java), Stream.of(command)).toArray(String[]::new);
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Each prints one line once its port is bound.
        String first = out.readLine();
        if (first == null || !first.contains("stand-in on")) throw new IOException("stand-in did not start: " + first);
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) log.append(line).append('\n');
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The CDN stand-in on the port the tests point the app at (pom.xml), serving dir. */
    static StandIns cdn(Path dir) throws IOException {
        return new StandIns("stubs/servers/CdnServer.java", "18080", dir.toString());
    }

    /** The game server stand-in on the port the tests point the app at: players, max [password]. */
    static StandIns game(String... state) throws IOException {
        String[] args = Stream.concat(Stream.of("stubs/servers/GameServer.java", "17777"), Stream.of(state)).toArray(String[]::new);
        return new StandIns(args);
    }

    /** A temporary copy of stubs/cdn, for a test that serves other files. */
    static Path cdnCopy() throws IOException {
        Path from = Paths.get("stubs/cdn");
        Path to = Files.createTempDirectory("cdn");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dst);
                else Files.copy(p, dst);
            }
        }
        return to;
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /** Lets background work go on in real time, the main looper's clock with it, one message at a time, until done (at most 10 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            while (!done.getAsBoolean() && !looper.isIdle()) looper.runOneTask();
        }
        assertTrue(done.getAsBoolean());
    }
}
