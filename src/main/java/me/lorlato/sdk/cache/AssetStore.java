/*
 * Keeps named text and bitmap entries as files in one folder under the app's private files
 * directory, and holds one shared instance that the app sets. Each public file method is
 * synchronized on the store, so a read and a write through the same object never interleave; two
 * stores on one folder are not coordinated. Writes replace a file's contents. Reads return null
 * when the file is absent or cannot be read or decoded, and no I/O failure reaches the caller.
 */
package me.lorlato.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;

public final class AssetStore {

    /**
     * Stays null until setInstance runs, so getInstance callers must set it first or handle null.
     */
    private static AssetStore instance;

    public static synchronized AssetStore getInstance() {
        return instance;
    }

    public static synchronized void setInstance(AssetStore instance) {
        AssetStore.instance = instance;
    }

    private String mDir;

    /**
     * Builds the folder from the files directory plus dir and creates any missing parent folders,
     * so later methods only join names onto mDir.
     */
    public AssetStore(Context context, String dir) {
        File folder = new File(context.getFilesDir() + "/" + dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        this.mDir = folder.getPath();
    }

    public synchronized boolean delete(String name) {
        File file = new File(mDir + "/" + name);
        // Returns false both when no such file exists and when deletion fails.
        return file.delete();
    }

    public synchronized void writeString(String name, String data) {
        FileOutputStream fos = null;
        try {
            // Opening without append truncates any earlier content; getBytes uses the platform
            // default charset, which the reader in readFile also uses.
            fos = new FileOutputStream(mDir + "/" + name);
            fos.write(data.getBytes());
        } catch (IOException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public synchronized String readString(String name) {
        File file = new File(mDir + "/" + name);
        return readFile(file);
    }

    public synchronized void writeBitmap(String name, Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mDir + "/" + name);
            // PNG is lossless, so compress ignores the quality value 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (IOException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public synchronized Bitmap readBitmap(String name) {
        File file = new File(mDir + "/" + name);
        return decodeBitmap(file);
    }

    private static Bitmap decodeBitmap(File file) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    private static String readFile(File file) {
        String result = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();
            String line;
            // readLine strips line terminators and nothing re-adds them, so a file holding a,
            // newline, b comes back as ab.
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
            result = total.toString();
        } catch (FileNotFoundException e) {
        } catch (StreamCorruptedException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
        return result;
    }

}
