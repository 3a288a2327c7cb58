/*
 * Plain holder for one plugin's package, tag, name, description, version and state, filled by
 * ManagerSyncPlugins and kept in plugin storage.
 */
package ru.brirerio.plugs;

public class PlugItem implements com.brirerio.auxiliary.mplugs.PlugItem {
    private String PckgName, Tag, Name, Desc;
    private int Vers, State;

    public void setName(String name) {
        Name = name;
    }

    public String getName() {
        return Name;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    @Override
    public String getTag() {
        return Tag;
    }

    public void setPckgName(String pckgName) {
        PckgName = pckgName;
    }

    public void setVers(int vers) {
        Vers = vers;
    }

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }

    public String getPckgName() {
        return PckgName;
    }

    public int getVers() {
        return Vers;
    }

    @Override
    public String toString() {
        // Used in debug logs; for example, package pkg, name Sync, version 3 and state 1 give
        // "PlugItem: pkg (Sync) 3 / 1".
        return "PlugItem: " + getPckgName() + " (" + getName() + ") " + getVers() + " / " + getState();
    }
}
