package com.brirerio.auxiliary.sync;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A recording as BaseSvcSync hands it to a plugin.
 */
public interface IIRecordForSync {
    long RecordSize();

    /**
     * Throws when the record's file cannot be opened.
     */
    FileInputStream GetStreamFile() throws FileNotFoundException;

    String GetUserFrendlyFileName();

    long GetTimeRecord();

    String GetComment();
}
