/*
 * Declares what a database holder provides: its file, start-up, closing, its table and its
 * version.
 */
package ru.brirerio.db;

public interface IStorage
{
    public String GetFileBd();
    public boolean IntWork();
    public void CloseBd();
    public ITable GetTable();
    public int GetVersion();
}
