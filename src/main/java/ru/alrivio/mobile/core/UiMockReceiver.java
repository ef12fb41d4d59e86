/*
 * Replays a text file of UI events into the activity when the mock broadcast arrives, one line at
 * a time and in file order. Events for the loading screen and the other screens go through the
 * same SAMP methods the live code uses.
 */
package ru.alrivio.mobile.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads ui_mock.txt from the app's external files directory and feeds each
 * {@code <name>\t<value>} line to {@link SAMP#onUiEvent}; a line
 * "hideloading" hides the loading screen instead.
 */
public class UiMockReceiver extends BroadcastReceiver {
    private final SAMP samp;

    public UiMockReceiver(final SAMP samp) {
        this.samp = samp;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // If the file is missing, the open fails and is logged by the catch below. If a read fails
        // partway through, the lines already read have been dispatched.
        File f = new File(samp.getExternalFilesDir(null), "ui_mock.txt");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().equals("hideloading")) {
                    samp.hideLoadingScreen();
                } else {
                    int tab = line.indexOf('\t');
                    // Lines with no tab or an empty name are skipped. Only the first tab splits
                    // the line, so "inv:open\tA\tB" gives the name "inv:open" and the value
                    // "A\tB".
                    if (tab <= 0) continue;
                    samp.onUiEvent(line.substring(0, tab).getBytes(StandardCharsets.UTF_8),
                                   line.substring(tab + 1).getBytes(StandardCharsets.UTF_8));
                }
            }
            Log.i("SAMP", "ui mock: " + f);
        } catch (Exception e) {
            Log.e("SAMP", "ui mock: " + e.getMessage());
        }
    }

}
