package com.brirerio.auxiliary.mplugs;

/**
 * A plugin as the sync service needs it: the package to bind to and the plugin's tag.
 */
public interface PlugItem {
    /**
     * The package name of the service to bind to.
     */
    String getPckgName();

    String getTag();
}
