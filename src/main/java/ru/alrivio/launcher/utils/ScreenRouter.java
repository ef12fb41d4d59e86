/*
 * Maps each Screen value to the activity that shows it and starts that activity from the current
 * one, recording the target in currentScreen. A single instance is created lazily by getInstance
 * and kept in a static field, so every caller shares one currentScreen. open and
 * openAndMaybeFinish both pass through launch with an empty Bundle.
 */
package ru.alrivio.launcher.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import app.build.AppResources;
import ru.alrivio.launcher.activity.HomeActivity;
import ru.alrivio.launcher.activity.InstallActivity;
import ru.alrivio.launcher.activity.SplashActivity;

public class ScreenRouter {

    public static ScreenRouter instance;
    public Screen currentScreen;
    public Map<Screen, Class<?>> screenActivities;

    public ScreenRouter() {
        currentScreen = Screen.INIT;
        screenActivities = new HashMap<>();
        screenActivities.put(Screen.INIT, SplashActivity.class);
        screenActivities.put(Screen.HOME, HomeActivity.class);
        screenActivities.put(Screen.DOWNLOAD, InstallActivity.class);
    }

    public static ScreenRouter getInstance() {
        if (instance == null) {
            instance = new ScreenRouter();
        }
        return instance;
    }

    /**
     * Открыть с сохранением стека
     */
    public void open(Activity activity, Screen targetScreen) {
        launch(activity, targetScreen, new Bundle(), false);
    }

    /**
     * Открыть с указанием - очистить стек или нет
     */
    public void openAndMaybeFinish(Activity activity, Screen targetScreen, boolean clearStack) {
        launch(activity, targetScreen, new Bundle(), clearStack);
    }

    public void launch(Activity activity, Screen targetScreen, Bundle bundle, boolean clearStack) {
        // currentScreen is set before the intent is built, so it names the target as soon as
        // launch begins.
        currentScreen = targetScreen;
        Intent intent = new Intent(activity, screenActivities.get(targetScreen));
        intent.putExtras(bundle);
        // With clearStack, CLEAR_TOP is set and the calling activity is finished. finish only
        // schedules its end, so the activity can still start the intent below.
        if (clearStack) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.finish();
        }
        activity.startActivity(intent);
        // Must come right after startActivity so this transition replaces the default one.
        activity.overridePendingTransition(AppResources.AnimRes.enterAnim, AppResources.AnimRes.exitAnim);
    }

    public enum Screen {
        INIT,
        HOME,
        DOWNLOAD
    }
}
