/*
 * Packs a file or folder into a zip archive, unpacks an archive from a File or a content Uri into
 * a folder, and lists an archive's top-level folders. zip handles a single file directly and walks
 * folders through the recursive zipSubFolder. Both unzip variants pass each entry with its open
 * stream to processZipEntry. Public methods log failures and return false or null instead of
 * propagating exceptions.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.sanselan.util.Debug;

public class ZipUtils {

    private static final String TAG = "ZipUtils";

    private static final int BUFFER_SIZE = 2048;

    /**
     * Returns false for a null argument or any exception; an archive left partly written by a
     * failure stays at dest.
     */
    public static boolean zip(final File source, final File dest, final boolean includeRootFolderName) {
        ZipOutputStream zos = null;
        try {
            if (Utils.isNullVarArgs(source, dest))
                return false;
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
            if (!source.isDirectory()) {
                byte data[] = new byte[BUFFER_SIZE];
                FileInputStream fi = new FileInputStream(source);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                ZipEntry entry = new ZipEntry(getLastPathComponent(source.getPath()));
                entry.setTime(source.lastModified()); // to keep modification time after unzipping
                zos.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    zos.write(data, 0, count);
                }
                } finally {
                    origin.close();
                }
            } else {
                // The prefix length decides where entry names start. For source /a/b/photos
                // holding x.jpg with the root name kept, the parent /a/b has length 4, plus 1 for
                // the separator, giving 5, so the entry is photos/x.jpg. Otherwise /a/b/photos
                // gives 11 + 1 = 12 and the entry is x.jpg. A source with no parent falls back to
                // the second form.
                if ( (includeRootFolderName) && (!Utils.isNull(source.getParent())) ) {
                    zipSubFolder(zos, source, source.getParent().length() + 1);
                } else {
                    zipSubFolder(zos, source, source.getPath().length() + 1);
                }
            }
            // Closing here writes out the archive's central directory, so a failure at this step
            // reaches the catch and returns false.
            zos.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "zip: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return false;
        }
        finally {
            FileUtils.closeQuietly(zos);
        }
    }

    /**
     * Stops at the first failing entry and returns false, leaving files already extracted in
     * place; a missing archive or a null target also gives false.
     */
    public static boolean unzip(File zipFile, File targetDirectory) {
        ZipFile zf = null;
        try {
            if ( (Utils.isNull(zipFile)) || (!zipFile.exists()) )
                return false;
            if (Utils.isNull(targetDirectory))
                return false;
            targetDirectory.mkdirs();
            zf = new ZipFile(zipFile);
            Enumeration<?> entained = zf.entries();
            while (entained.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entained.nextElement();
                BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(ze));
                processZipEntry(ze, bis, targetDirectory);
                bis.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unzip: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return false;
        }
        finally {
            try {
                if ( !Utils.isNull(zf) )
                    zf.close();
            } catch (IOException e1) {
                // do nothing
            }
        }

    }

    public static boolean unzip(DocumentFile zipDocumentFile, File targetDirectory, Context context) {
        ZipInputStream zis = null;
        try {
            if ( (Utils.isNull(zipDocumentFile)) || (!zipDocumentFile.exists()) )
                return false;
            if (Utils.isNull(targetDirectory))
                return false;
            targetDirectory.mkdirs();
            ZipEntry ze;
            zis = new ZipInputStream(context.getContentResolver().openInputStream(zipDocumentFile.getUri()));
            while ((ze = zis.getNextEntry()) != null) {
                // The shared ZipInputStream is passed directly: after getNextEntry its reads
                // return -1 at the end of the current entry, so processZipEntry copies just that
                // entry and must not close the stream.
                processZipEntry(ze, zis, targetDirectory);
            }
        } catch (Exception e) {
            Log.e(TAG, "unzip: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return false;
        } finally {
            try {
                if (zis != null)
                    zis.close();
            } catch (IOException io) {
                // do nothing
            }
        }
        return true;
    }

    private static void processZipEntry(ZipEntry ze, InputStream zipInputStream, File targetDirectory) throws IOException {
        String zipEntryNAme = ze.getName();
        int size;
        // The separator appended in the check below keeps a sibling such as /data/target2 from
        // passing as inside /data/target. An entry like ../x.jpg resolves outside and is skipped
        // silently, as is one resolving to the target itself.
        File file = new File(targetDirectory, zipEntryNAme);
        // skip entries that would be extracted outside the target directory
        if (!file.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator))
            return;
        File dir = file.getParentFile();

        if ((dir != null) && (!dir.exists())) {
            dir.mkdirs();
        }

        // For a directory entry only its parent folder exists at this point; the folder itself
        // appears once a file inside it is written.
        if (ze.isDirectory())
            return;
        byte[] buffer = new byte[BUFFER_SIZE];
        FileOutputStream fout = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fout, BUFFER_SIZE);
        try {
        while ((size = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
            bos.write(buffer, 0, size);
        }
        bos.flush();
        } finally {
            bos.close();
        }

    }

    /**
     * Entry names are file paths minus their first prefixLength characters. Only regular files get
     * entries, so an empty folder leaves nothing in the archive; a missing folder or a null
     * listing adds nothing.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder, int prefixLength) throws IOException {
        if ( (Utils.isNull(folder)) || (!folder.exists()) )
            return;

        File[] files;
        int bufferSize = BUFFER_SIZE;

        files = folder.listFiles();
        if (Utils.isNull(files))
            return;

        for (File file : files) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, prefixLength);
            } else {
                byte data[] = new byte[bufferSize];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(prefixLength);

                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi, bufferSize);
                try {
                ZipEntry entry = new ZipEntry(relativePath);

                entry.setTime(file.lastModified()); // to keep modification time after unzipping

                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, bufferSize)) != -1) {
                    out.write(data, 0, count);
                }
                } finally {
                    origin.close();
                }
            }
        }
    }
    /**
     * Splits on '/' only: /sdcard/DCIM/a.jpg gives a.jpg, while a path made only of slashes splits
     * into no segments and gives an empty name.
     */
    private static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }

    /**
     * Returns names of top-level folders that appear as explicit directory entries: trip1/ yields
     * trip1 because File drops the trailing slash and finds no parent, while trip1/day2/ is
     * skipped. Archives built by zip here hold no directory entries, so they give an empty list. A
     * null or missing file, or any read error, returns null.
     */
    public static List<String> unzipDirectoryList(File zipFile) {
        ZipFile zf = null;
        List<String> dirList = null;
        try {
            if ( (Utils.isNull(zipFile)) || (!zipFile.exists()) )
                return dirList;
            zf = new ZipFile(zipFile);
            Enumeration<?> entained = zf.entries();
            dirList = new ArrayList<>();
            while (entained.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entained.nextElement();
                if (ze.isDirectory()) {
                    File file = new File(ze.getName());
                    if (Utils.isNull(file.getParent()))
                        dirList.add(file.getName());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unzipDirectoryList: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            dirList = null;
        }
        finally {
            try {
                if ( !Utils.isNull(zf) )
                    zf.close();
            } catch (IOException e1) {
                // do nothing
            }
        }
        return dirList;
    }

}
