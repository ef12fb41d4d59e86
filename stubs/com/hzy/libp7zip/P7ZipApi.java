package com.hzy.libp7zip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libp7zip (the p7zip command line in a native library), which no registry here
 * serves. It runs the one command the app gives, {@code 7z x 'ARCHIVE' '-oDIR' -aoa} (extract with
 * full paths into DIR, overwriting), through Apache Commons Compress. Returns 7-Zip's exit codes:
 * 0 done, 2 fatal error, 7 bad command line.
 */
public final class P7ZipApi {
    private P7ZipApi() {}

    public static int executeCommand(String command) {
        List<String> args = splitArgs(command);
        String archive = null;
        String outDir = ".";
        for (int i = 2; i < args.size(); i++) {
            String a = args.get(i);
            if (a.startsWith("-o")) outDir = a.substring(2);
            else if (!a.startsWith("-")) archive = a;
        }
        if (args.size() < 3 || !args.get(0).equals("7z") || !args.get(1).equals("x") || archive == null) return 7;
        File root = new File(outDir);
        try (SevenZFile zip = SevenZFile.builder().setFile(new File(archive)).get()) {
            byte[] buf = new byte[64 * 1024];
            for (SevenZArchiveEntry e; (e = zip.getNextEntry()) != null; ) {
                File dst = new File(root, e.getName());
                if (e.isDirectory()) {
                    dst.mkdirs();
                    continue;
                }
                dst.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dst)) {
                    for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }

    /** Splits on spaces, keeping single-quoted parts together. */
    private static List<String> splitArgs(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : command.toCharArray()) {
            if (c == '\'') { quoted = !quoted; any = true; }
            else if (c == ' ' && !quoted) {
                if (any) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else { cur.append(c); any = true; }
        }
        if (any) out.add(cur.toString());
        return out;
    }
}
