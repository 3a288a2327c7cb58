package com.brirerio.auxiliary.mplugs;

/**
 * An installed plugin as its package declares it: package, tag and the package to open in the
 * market.
 */
public class PlugItemStorage implements PlugItem {
    private String pckgName, mn, market;

    public PlugItemStorage(String aPckgName, String aMn, String aMarket) {
        pckgName = aPckgName;
        mn = aMn;
        market = aMarket;
    }

    @Override
    public String getPckgName() {
        return pckgName;
    }

    @Override
    public String getMn() {
        return mn;
    }

    public String getMarket() {
        return market;
    }
}
