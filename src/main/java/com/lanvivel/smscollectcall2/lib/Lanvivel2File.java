/*
 * Small file helpers that split a name at its last dot, locate the internal and external app
 * directories, create directories and files when missing, and read, write or copy whole files. The
 * methods share no state. I/O failures in the create, read, write and copy methods come back as
 * null or false rather than as exceptions.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

public class Lanvivel2File {

    private String TAG = "Deowave2File";

    /**
     * A dot at index 0 is not treated as an extension separator: ".profile" stays ".profile",
     * while "a.b.txt" gives "a.b".
     */
    public String getFileTitle(String filename)
    {
        String result = filename;
        int last_dot = filename.lastIndexOf(".");

        if (last_dot > 0) {
            result = filename.substring(0,last_dot);
        }
        return result;
    }

    /**
     * Follows the same rule as getFileTitle: "a.b.txt" gives "txt", while "noext", ".profile" and
     * "name." all give "".
     */
    public String getFileExt(String filename)
    {
        String result = "";
        int last_dot = filename.lastIndexOf(".");
        if (last_dot > 0) {
            result = filename.substring(last_dot + 1);
        }

        return result;
    }

    public File getIntDir(Context context)
    {
        return context.getFilesDir();
    }

    /**
     * The directory is "Lanvivel/<third package segment>", e.g. "com.lanvivel.smscollectcall2" gives
     * "Lanvivel/smscollectcall2". The package needs at least three segments. The mkdirs() result is
     * not checked.
     */
    public File getExtDir(Context context)
    {
        File external = Environment.getExternalStorageDirectory();
        File dir = null;
        String dirname = context.getPackageName();
        String[] separated = dirname.split("\\.");

        String run_dir = "Lanvivel/" + separated[2];
        dir = new File(external, run_dir);
        if (dir.exists()) {
            return dir;
        }
        dir.mkdirs();
        return dir;
    }
    /**
     * A null filename makes dir itself the target. The method returns null only when the directory
     * is missing and mkdirs() fails.
     */
    public File createDir(File dir, String filename)
    {
        if (filename != null) {
            dir = new File(dir, filename);
        }
        if (dir.exists()) {
            return dir;
        }
        if (dir.mkdirs()){
            return dir;
        }
        return null;
    }
    /**
     * An existing file is returned untouched. The createNewFile() result is ignored, so null comes
     * only from an IOException, for example when dir does not exist.
     */
    public File createFile(File dir, String filename)
    {
        File file = new File(dir, filename);

        if (file.exists()) {
            return file;
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }

        return file;
    }
    /**
     * Replaces any existing content with content encoded as UTF-8. result is set to true before
     * the writer closes, but if closing or flushing throws, the catch sets it back to false.
     */
    public boolean writeTextFile(String filename, String content)
    {
        boolean result = false;

        File file = new File(filename);
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter outWriter = new OutputStreamWriter(fos, "UTF-8")) {
            outWriter.write(content);

            result = true;
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads with the platform default charset and drops line terminators, so "a\nb\n" comes back
     * as "ab". An empty file gives "", and null means the file could not be opened or read.
     */
    public String readTextFile(String filename) {
        String result = null;
        String line_content;

        File file = new File(filename);

        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader fReader = new InputStreamReader(fis);
             BufferedReader bufReader = new BufferedReader(fReader)) {
            StringBuffer buffer = new StringBuffer();
            while((line_content = bufReader.readLine()) != null) {
                buffer.append(line_content);
            }
            result = buffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Overwrites outputPath if it already exists, and returns false on any IOException, including
     * a missing input file.
     */
    public boolean copyFile(String inputPath, String outputPath) {
        boolean result = false;

        // Closing each stream also closes its channel, on every path.
        try (FileInputStream inputStream = new FileInputStream(inputPath);
             FileOutputStream outputStream = new FileOutputStream(outputPath)) {
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            result = true;
        } catch (IOException e) {
            result = false;
        }

        return result;
    }
}
