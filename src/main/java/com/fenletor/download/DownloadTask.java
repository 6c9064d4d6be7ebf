/*
 * Describes one file to fetch: its remote URL, the local paths derived from the URL's last
 * segment, and size, timestamp and status fields. DownloadFileTask sets srcFileSize and needUpdate
 * on it.
 */
package com.fenletor.download;

import com.fenletor.gomenu.core.GoMenuConfig;

import java.io.File;

public class DownloadTask {

    public static final int STATUS_INITIAL = 0x0001;
    public static final int STATUS_DOWNLOADING = 0x0002;
    public static final int STATUS_COMPLETED = 0x0003;

    public String sourceUri; // remote file URL
    public String downloadingPath; // local path in the download directory
    public String destinationPath; // local path in the project directory
    public String fileName; // last path segment of sourceUri
    public long srcFileSize;
    public long desFileSize;
    public long srcLastModified;
    public long desLastModified;
    public boolean needUpdate;
    public int status;

    public DownloadTask(String uri, String projectName) {
        sourceUri = uri;
        fileName = uri.substring(uri.lastIndexOf("/") + 1);
        File file = new File(sourceUri);
        String filename = File.separator + file.getName();
        downloadingPath = GoMenuConfig.LOCAL_DOWNLOAD_DIR + filename;
        // Simple concatenation: the project directory, then projectName, then "/" and the file
        // name.
        destinationPath = GoMenuConfig.LOCAL_PROJECT_DIR + projectName + filename;
        needUpdate = true;
        status = STATUS_INITIAL;
    }

}
