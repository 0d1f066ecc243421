/*
 * Keeps one process-wide theme, whose folder name getCurrentTheme hands out.
 */
package com.norlenia.ads;

import com.norlenia.utils.JarUtils;

/**
 * The theme of the bundled button images; its name is the images' folder.
 */
public final class AdStyleManager {

    public enum Theme {
        LIGHT("light"), DARK("dark");

        private final String mFolder;

        Theme(String folder) {
            mFolder = folder;
        }
    }

    /**
     * volatile, so a theme set on one thread is seen by readers on any other.
     */
    private static volatile Theme sTheme = Theme.LIGHT;

    private AdStyleManager() {
    }

    public static String getCurrentTheme() {
        return sTheme.mFolder;
    }

    /**
     * The images are loaded again on their next use.
     */
    public static void setTheme(Theme theme) {
        sTheme = theme;
        JarUtils.drop();
    }
}
