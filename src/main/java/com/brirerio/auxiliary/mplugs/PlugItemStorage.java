package com.brirerio.auxiliary.mplugs;

/**
 * An installed plugin as its package declares it: package, tag and the package to open in the
 * market.
 */
public class PlugItemStorage implements PlugItem {
    private String pckgName, tag, market;

    /**
     * ManagerPlugins passes the package name as both aPckgName and aMarket.
     */
    public PlugItemStorage(String aPckgName, String aTag, String aMarket) {
        pckgName = aPckgName;
        tag = aTag;
        market = aMarket;
    }

    @Override
    public String getPckgName() {
        return pckgName;
    }

    @Override
    public String getTag() {
        return tag;
    }

    /**
     * When built by ManagerPlugins, this equals getPckgName.
     */
    public String getMarket() {
        return market;
    }
}
