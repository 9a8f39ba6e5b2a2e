/*
 * Copies the APK's assets to the resource folder on the device. initRes walks the asset tree
 * recursively and writes each file through saveDataToPath, which creates parent folders and can
 * append to, keep or delete a file. saveResBigfile uses the same writer to join numbered asset
 * pieces into one file, and retries the whole join when a piece fails.
 */
package com.dorvito.armedwarriors;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs the game's resources from the APK's assets to the resource path.
 */
public class ResApkManager {

    private final AssetManager am;
    private final String path;

    public ResApkManager(AssetManager am, String path) {
        this.am = am;
        this.path = path;
    }

    // copies every asset file to the resource path, keeping its folders; game.prop is BaseActivity.initRes's
    public void initRes() throws IOException {
        copyAssets("");
    }

    private void copyAssets(String dir) throws IOException {
        for (String name : am.list(dir)) {
            String asset = dir.length() == 0 ? name : dir + File.separator + name;
            // An entry that lists children is treated as a folder. Only the root game.prop is
            // skipped, since a nested one has a longer path. For dir "maps" and name "a.dat", the
            // file goes to path + "maps" + separator + "a.dat".
            if (am.list(asset).length > 0) {
                copyAssets(asset);
            } else if (!asset.equals("game.prop")) {
                saveDataToPath(am.open(asset), name, path + dir + File.separator, false, false);
            }
        }
    }

    // writes in to dir+name (or, with in == null, deletes that file)
    public static void saveDataToPath(InputStream in, String name, String dir, boolean append, boolean keepExisting) throws IOException {
        File f = new File(dir + name);
        if (in == null) {
            f.delete();
            return;
        }
        try {
            // With keepExisting set, an existing file is left as it is, and the outer finally
            // still closes the input stream.
            if (keepExisting && f.exists()) {
                return;
            }
            Bridge.createPath(f);
            OutputStream out = new FileOutputStream(f, append);
            try {
                byte[] buf = new byte[8192];
                // Stops when read returns -1 or 0.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // joins the asset pieces dir+name+i+ext into dir+name+ext on the resource path, with up to tries attempts
    public static void saveResBigfile(String dir, String name, String ext, int count, int tries) {
        String target = Bridge.getResPath(BaseActivity.RES_PATH_NAME) + dir;
        AssetManager am = Bridge.main.getAssets();
        for (int t = 0; t < tries; t++) {
            try {
                for (int i = 0; i < count; i++) {
                    // The first piece overwrites and later pieces append. With count 3 and ext
                    // ".bin", map0.bin, map1.bin and map2.bin become map.bin.
                    saveDataToPath(am.open(dir + name + i + ext), name + ext, target, i > 0, false);
                }
                return;
            } catch (IOException e) {
                Logger.getLogger(ResApkManager.class.getName()).log(Level.WARNING, dir + name + ext, e);
                // Deleting the partial file lets the next try start fresh; after tries failures
                // the file is left absent.
                new File(target + name + ext).delete();
            }
        }
    }
}
