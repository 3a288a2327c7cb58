package ru.brirerio.rmt.call;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Other apps must hold these permissions to read or write the lrec storage.
     */
    public static final class permission {
        public static final String READ = "com.brirerio.storage.lrec.READ";
        public static final String WRITE = "com.brirerio.storage.lrec.WRITE";
    }
}
