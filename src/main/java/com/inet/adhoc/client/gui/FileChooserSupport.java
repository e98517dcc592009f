package com.inet.adhoc.client.gui;

import com.inet.adhoc.base.i18n.Msg;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File filters of the client's file choosers and the directory last used in one of them.
 */
public class FileChooserSupport {

    /**
     * Filter for the saved settings of the wizard (*.adhocsave).
     */
    public static final FileFilter dumpFilter = new FileNameExtensionFilter( Msg.getMsg( "FileChooser.dumpFilter" ),
                                                                             "adhocsave" );

    /**
     * Filter for report files (*.rpt).
     */
    public static final FileFilter reportFilter = new FileNameExtensionFilter( Msg.getMsg( "FileChooser.reportFilter" ),
                                                                               "rpt" );

    private static File lastDirectory;

    /**
     * Returns the directory of the last chosen file.
     *
     * @return the directory, null if no file was chosen yet (the file chooser then starts in the home directory)
     */
    public static File getLastDirectory() {
        return lastDirectory;
    }

    /**
     * Remembers the directory of a chosen file for the next file chooser.
     *
     * @param file the chosen file or directory
     */
    public static void rememberDirectory( File file ) {
        lastDirectory = file.isDirectory() ? file : file.getParentFile();
    }

}
