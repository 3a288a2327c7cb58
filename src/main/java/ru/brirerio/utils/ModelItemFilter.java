package ru.brirerio.utils;

/**
 * One row of the friends or blocked list: the number, its comment and its id in PhonesWB. Row
 * type 1 is the placeholder row of an empty list.
 */
public class ModelItemFilter {
    private String name;
    /**
     * The comment starts empty, never null.
     */
    private String comment = "";
    /**
     * The id is 0 until setIdItem is called.
     */
    private int idItem;
    private boolean isSelect = false;
    /**
     * Every row starts as an ordinary row, 0; only setTypeRow(1) makes it the placeholder.
     */
    private byte typeRow = 0;

    public ModelItemFilter(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String aComment) {
        comment = aComment;
    }

    public int getIdItem() {
        return idItem;
    }

    public void setIdItem(int aIdItem) {
        idItem = aIdItem;
    }

    public boolean IsSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean aIsSelect) {
        isSelect = aIsSelect;
    }

    public byte getTypeRow() {
        return typeRow;
    }

    public void setTypeRow(byte aTypeRow) {
        typeRow = aTypeRow;
    }
}
