package com.inet.shared.loader;

import java.net.URL;

import javax.jnlp.DownloadServiceListener;

/**
 * A download listener that is also told about downloads that run in the background.
 */
public interface AsyncProgressListener extends DownloadServiceListener
{
    /**
     * @param size the number of files to download
     */
    void totalFiles( int size );

    /**
     * @param url the file whose download started
     */
    void downloadStarted( URL url );

    /**
     * @param url the file whose download finished
     */
    void downloadFinished( URL url );

    /**
     * All files to preload are there.
     */
    void allPreloadedFilesFinished();
}
