package tw.com.velrenia.log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class which extract the specified zip file. Also, we can know how many bytes have been written and check if it has
 * finished by calling the getter method. The class is observable, so when each time how many bytes it has written, we
 * can hook the listener to check the progress.
 * 
 */
public class ZipExtractor extends Observable {

    /**
     * The path of a zip file which is used to extract
     */
    private String zipPath;

    /**
     * The destination directory
     */
    private String destDir;
    
    /**
     * The used to remember how many the bytes have written
     */
    private long bytesWritten;
    
    /**
     * User only notify every time it's written a certain number of bytes
     */
    private long notifyInterval;
    
    /**
     * Indicate it if has finished 
     */
    private boolean finished  = false;
    
    /**
     * Creates a instance with the zip path and the destination directory 
     * 
     * @param zipPath the zip path
     * @param destDir the destination directory
     */
    public ZipExtractor(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        
        // assume we never want to be notified
        notifyInterval = Long.MAX_VALUE;
    }

    /**
     * Sets how often it should call notifyObservers when it's extracting a zip file
     * 
     * @param bytes Call notifyObservers when it extracts bytes bytes.
     */
    public void setNotifyInterval(long bytes) {
        // The floor matches the 8192-byte read buffer. Each read adds at most one interval, so
        // after one notification the next threshold is ahead again and notifications never pile
        // up.
        if (bytes < 8192) {
            throw new IllegalArgumentException("sizeEveryNotify must be greater than or equal to 8192");
        }
        notifyInterval = bytes;
    }

    /**
     * Gets how many bytes it has written to file
     * 
     * @return	bytes
     */
    public long getBytesWritten() {
        return bytesWritten;
    }
    
    /**
     * Extracts the zip file
     * 
     * @return	The root directory of extracted files
     */
    public String extract() throws IOException {
        // The empty name resolves to destDir itself, so this creates the destination.
        createDirectory("");

        ZipInputStream zis =
                new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
        String rootDir;
        try {
            byte[] buf = new byte[8192];
            // With the default of Long.MAX_VALUE this is never reached, so only the final notification
            // fires.
            long nextNofityBytes = notifyInterval;

            // A first entry that is a directory is taken as the root directory; one that is a file
            // is written by the loop like the others, and the root is then the destination. Asserts
            // run only when assertions are enabled; otherwise an empty archive fails at isDirectory
            // with NullPointerException.
            ZipEntry ze = zis.getNextEntry();
            assert ze != null;

            rootDir = ze.isDirectory() ? ze.getName() : "";
            createDirectory(rootDir);

            for (; ze != null; ze = zis.getNextEntry()) {
                if (ze.isDirectory()) {
                    createDirectory(ze.getName());
                    continue;
                }

                // Parent directories are created here, so a file listed before its directory entry
                // can still be written.
                File target = resolveEntry(ze.getName());
                target.getParentFile().mkdirs();
                BufferedOutputStream os =
                        new BufferedOutputStream(new FileOutputStream(target));
                try {
                    int len;
                    while ((len = zis.read(buf)) != -1) {
                        os.write(buf, 0, len);
                        bytesWritten += len;
                        if (bytesWritten >= nextNofityBytes) {
                            notifyProgress();
                            nextNofityBytes += notifyInterval;
                        }
                    }
                    zis.closeEntry();
                } finally {
                    os.close();
                }
            }
        } finally {
            zis.close();
        }

        // Set only after every entry is written. This last notification fires whatever the
        // interval.
        finished = true;
        notifyProgress();
        
        return rootDir;
    }

    /**
     * Rejects names whose canonical path leaves destDir, such as "../x". The trailing separator in
     * prefix stops "/out2" from passing for base "/out", and the base itself is allowed.
     */
    private File resolveEntry(String name) throws IOException {
        String basePath = new File(destDir + File.separator).getCanonicalPath();
        File target = new File(destDir + File.separator + name);
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the destination directory - name = " + name);
        }
        return target;
    }

    private void createDirectory(String dir) throws IOException {
        File file = resolveEntry(dir);

        // mkdirs returns false when the directory already exists, so that case is checked first.
        if (!file.isDirectory()) {
            if (!file.mkdirs()) {
                // Cannot mkdirs
                throw new IOException("Cannot mkdirs - path = " + file.getAbsolutePath());
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }
    
    private void notifyProgress() {
        // notifyObservers does nothing unless the changed flag is set.
        setChanged();
        notifyObservers();
    }
    
}
