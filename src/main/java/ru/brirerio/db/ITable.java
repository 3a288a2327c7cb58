/*
 * Declares a table's Size and Clear operations, both returning an int.
 */
package ru.brirerio.db;

public interface ITable
{

    public int Size();
    public int Clear();
}
