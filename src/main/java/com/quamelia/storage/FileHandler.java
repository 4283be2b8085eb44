/*
 * Stores and reads page plists as files named after the page in the app's internal files
 * directory. Reading parses the file each time.
 */
package com.quamelia.storage;

import android.content.Context;
import android.util.Log;

import com.quamelia.entity.Screen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps the pages fetched from the server in the app's files.
 */
public class FileHandler {

    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    public void saveScreen(String page, byte[] plist) throws IOException {
        // The page name is the file name, and an existing file is overwritten.
        Files.write(new File(context.getFilesDir(), page).toPath(), plist);
    }

    /**
     * Returns null both when the file is absent and when it no longer parses.
     */
    public Screen getScreen(String page) {
        File file = new File(context.getFilesDir(), page);
        if (!file.exists()) {
            return null;
        }
        try {
            return new Screen(page, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            Log.e("FileHandler", "Could not read " + page, e);
            return null;
        }
    }
}
