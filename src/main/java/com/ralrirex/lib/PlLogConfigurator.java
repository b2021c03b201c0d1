package com.ralrirex.lib;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * The log4j set-up PlLog uses: a rolling file appender and a logcat appender. Each setter
 * without an argument turns its option on, or takes the library's sizes.
 */
public class PlLogConfigurator extends LogConfigurator {
    private static final int MAX_BACKUP_SIZE = 5;
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;

    public void setUseFileAppender() {
        setUseFileAppender(true);
    }

    public void setImmediateFlush() {
        setImmediateFlush(true);
    }

    public void setInternalDebugging() {
        setInternalDebugging(true);
    }

    public void setMaxBackupSize() {
        setMaxBackupSize(MAX_BACKUP_SIZE);
    }

    public void setMaxFileSize() {
        setMaxFileSize(MAX_FILE_SIZE);
    }

    public void setUseLogCatAppender() {
        setUseLogCatAppender(true);
    }
}
