package com.brirerio.auxiliary.mplugs;

public class PlugUtils {

    /**
     * How far the set-up of the sync plugin has come; stored as an int.
     */
    public enum PlugStatusConfigure {
        NotRun,
        NotUploadModule,
        ReadyConfig;

        /**
         * The ordinal is what gets stored: NotRun 0, NotUploadModule 1, ReadyConfig 2. Reordering
         * the constants changes the meaning of stored values.
         */
        public static int getIntStatus(PlugStatusConfigure aStatus) {
            return aStatus.ordinal();
        }
    }
}
