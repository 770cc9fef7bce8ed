/*
 * Static helpers shared by the tournament code: fixed-width username encoding, an image-host
 * prefix, text files under the external download folder, a SharedPreferences cache of score, win,
 * loss and tournament id, a stream copy and stack-trace formatting. All cache methods key off the
 * static cacheKey, so it must be set before any of them is called. readRaw reads myData0.txt, the
 * first name writeToSDFile tries.
 */
package com.galsatix.tournaments_sfs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

public class Utils {
    public static final int lengthOfUsername = 20;
    static final String PREF_NAME = "TOURNAMENT_PREF_NAME";
    public static String cacheKey;

    /**
     * No separator is added, so url needs its own leading slash; a null url yields the prefix
     * followed by "null".
     */
    public static String getImageUrl(String url) {
        return "203.0.113.12:8080" + url;
    }

    /**
     * Produces exactly 20 characters: longer names keep 17 and end in "...", and shorter ones are
     * padded with '*', so "bob" gets 17 stars. The byte count exceeds 20 when the name holds
     * multibyte UTF-8 characters.
     */
    public static byte[] getBytesUsername(String username) {
        String newUsername = username;
        if (username.length()>lengthOfUsername) {
            newUsername = username.substring(0, 17) + "...";
        } else {
            newUsername = newUsername + Utils.repeat("*", lengthOfUsername - username.length());
        }
        return newUsername.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Reverses the padding by cutting at the first '*'; index 0 is skipped, so a name starting
     * with '*' comes back whole, and a name containing '*' loses everything from that point.
     */
    public static String getUsernameFromBytes(byte[] b) {
        String username = new String(b, Charset.forName("UTF-8"));
        int i = username.indexOf("*");
        if (i>0) username = username.substring(0, i);
        return username;
    }

    public static String getHrefFromBytes(byte[] b) {
        return new String(b, Charset.forName("ASCII"));
    }

    /**
     * A char array of count NUL characters has each NUL replaced by repeater; count 0 gives "" and
     * a negative count throws NegativeArraySizeException.
     */
    public static String repeat(final String repeater, final int count) {
        return new String(new char[count]).replace("\0", repeater);
    }

    /**
     * Construct an array from collection of bytes
     *
     * @param collection of bytes
     * @return array of bytes
     */
    public static byte[] getArray(List<Byte> collection) {
        // Each Byte is unboxed, so a null element throws NullPointerException.
        byte[] result = new byte[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            result[i] = collection.get(i);
        }
        return result;
    }

    private static final String SEPARATOR = "\n";

    public static String readRaw() {
        File sdcard = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/download");

        //Get the text file
        sdcard.mkdirs();
        File file = new File(sdcard, "myData0.txt");

        String result = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            // available() is taken as the file size and a single read fills the buffer; null is
            // returned if the file is missing or unreadable.
            byte[] b = new byte[fis.available()];
            fis.read(b);
            result = new String(b);
            fis.close();
        } catch (IOException e) {
            Log.e("MainActivity", "read fail", e);
        }
        return result;
    }

    public static void writeToSDFile(String content) {
        File sdcard = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/download");

        //Get the text file
        sdcard.mkdirs();
        File file = null;
        // Picks the first of myData0 to myData19 that does not exist; if all 20 exist, the loop
        // ends on myData19.txt, which is then overwritten.
        for (int i=0; i<20; ++i) {
            file = new File(sdcard, "myData"+i+".txt");
            if (!file.exists()) break;
        }
        Log.e("MainActivity", "Write file: "+file.getName());

        try {
            FileOutputStream f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);
            pw.print(content);
            pw.flush();
            pw.close();
            f.close();
        } catch (FileNotFoundException e) {
            Log.e("MainActivity",
                    "******* File not found. Did you" +
                            " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?", e);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * score is stored under cacheKey itself and tournamentID under "_tournamentID";
     * cacheKey must be set before any cache call.
     */
    public static void setCache(Context context, int score, int win, int loss, int tournamentID) {
        Log.i("cocos_mp", "setCache:"+score+","+win+","+loss+","+tournamentID);
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The score uses the bare key, which is also the key checkCache tests and clearCache
        // removes.
        editor.putInt(cacheKey, score);
        editor.putInt(cacheKey +"_win", win);
        editor.putInt(cacheKey +"_loss", loss);
        editor.putInt(cacheKey +"_tournamentID", tournamentID);
        editor.apply();
    }

    public static boolean checkCache(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.contains(cacheKey);
    }

    public static int getCache(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // -1 marks a missing score; the other getters default to 0.
        return sharedPreferences.getInt(cacheKey, -1);
    }

    public static int getCacheWin(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(cacheKey +"_win", 0);
    }

    public static int getCacheLoss(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(cacheKey +"_loss", 0);
    }

    public static int getCacheTournamentID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(cacheKey +"_tournamentID", 0);
    }

    public static void clearCache(Context context) {
        Log.i("cocos_mp", "clearCache");
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(cacheKey);
        editor.remove(cacheKey +"_win");
        editor.remove(cacheKey +"_loss");
        editor.remove(cacheKey +"_tournamentID");
        editor.apply();
    }

    public static void copy(File src, File dst) throws IOException {
        // dst is deleted first; data moves 1024 bytes at a time until read returns -1, and both
        // streams are closed in finally blocks even when a read or write fails.
        if (dst.exists()) dst.delete();
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static StringBuilder formatStackTrace(StackTraceElement[] stes, int skip, int length) {
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement element : stes) {
            if (skip > 0) {
                --skip;
            } else {
                stack.append(element).append(SEPARATOR);
                // The count is tested after appending, so length+1 frames are written: with length
                // 2, three frames follow the skipped ones.
                if (length-- <= 0) {
                    break;
                }
            }
        }
        return stack;
    }

    public static StringBuilder formatCurrentStacktrace(int length) {
        // Drops the first three frames of the current thread's trace before formatting.
        return formatStackTrace(Thread.currentThread().getStackTrace(), 3, length);
    }
}
