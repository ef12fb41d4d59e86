package ru.alrivio.mobile.core;

/**
 * Soft keyboard height for the game activity; SAMP listens through HeightListener.
 */
public class KeyboardHeightPopup {

    public interface HeightListener {
        void onHeightChanged(int height, int orientation);
    }
}
