/*
 * Static helpers for locating Android external storage, measuring free space and building or
 * deleting files under it. Directory arguments are relative to the external storage root: newDir
 * only builds that File, makeDir also creates it, and newFile and newFileWithTimestamp put a file
 * name inside the created directory without creating the file. The free-space methods read StatFs
 * and hold back four blocks from the available count. The class holds no state and cannot be
 * instantiated.
 */
package com.jaltatec.library.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SDCardUtil
{
    /**
     * Throws so that no instance is ever made, even through reflection; every member is static.
     */
    private SDCardUtil(){
        throw new UnsupportedOperationException("cannot be instantiated");
    }
    
    public static boolean isSDCardEnable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator;
    }

    public static long getSDCardAvailableSize() {
        if (isSDCardEnable()) {
            StatFs stat = new StatFs(getSDCardPath());
            // Four blocks are held back, so with 1000 free blocks of 4096 bytes the result is 996
            // * 4096 = 4,079,616. The long cast makes the product long. Returns 0 when storage is
            // not mounted.
            long availableBlocks = (long) stat.getAvailableBlocks() - 4;
            return stat.getBlockSize() * availableBlocks;
        }
        return 0;
    }

    /**
     * return SDCard free bytes or dataDir bytes.
     * @return freeBytes
     */
    public static long getFreeBytes(String filePath) {
        String path;
        // A path under the external root, which ends with a separator, is measured on that volume;
        // any other path is measured on the data directory.
        if (filePath.startsWith(getSDCardPath())) {
            path = getSDCardPath();
        } else {
            path = Environment.getDataDirectory().getAbsolutePath();
        }
        StatFs sf = new StatFs(path);
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getAvailableBlocks() - 4;
        return blockSize * blockCount;
    }

    public static String getRootDirectoryPath() {
        return Environment.getRootDirectory().getAbsolutePath();
    }

    /**
     * Builds "<external root>/<path>/<mainName>_<timestamp>.<extName>", creating the directory
     * first and throwing if that fails.
     */
    public static File newFileWithTimestamp(String path, String mainName,
            String extName, String timeStampFormat) throws Exception
    {
        SimpleDateFormat sdf = new SimpleDateFormat(timeStampFormat);
        String timeStamp = sdf.format(new Date());
        File dir = makeDir(path);
        return new File(dir.getPath() + File.separator + mainName + "_"
                + timeStamp + "." + extName);
    }

    /**
     * Creates the directory under external storage if it does not exist yet.
     */
    private static File makeDir (String directory) throws Exception {
        File f = newDir(directory);
        // Throws only when the path is missing and mkdirs fails; an existing path is returned
        // unchanged.
        if (!f.exists() && !f.mkdirs()){
            throw new Exception("make dir failed.");
        }
        return f;
    }
    
    public static File newDir (String directory) {
        return new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + directory);
    }
    
    /**
     * Deletes only the direct children, then the path itself; returns true when nothing exists
     * there.
     */
    public static boolean delete (String directory) {
        File f = newDir(directory);
        boolean ret = true;
        if (f.exists()) {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (File file: files) {
                    file.delete();
                }
            }
            ret = f.delete();
        }
        return ret;
    }

    public static File newFileWithTimestamp(String path, String mainName,
            String extName) throws Exception
    {
        return newFileWithTimestamp(path, mainName, extName, "yyyyMMdd_HHmmss");
    }

    public static File newFile (String directory, String fileName) throws Exception {
        File dir = makeDir(directory);
        return new File(dir.getPath() + File.separator + fileName);
    }

    public static String getPath (String directory, String fileName) {
        // Builds the string only, and no directory is created.
        return getSDCardPath() + directory + File.separator + fileName;
    }
}
