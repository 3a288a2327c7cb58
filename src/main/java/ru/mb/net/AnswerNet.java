/*
 * Pairs a text with a byte code, both fixed in the constructor, and prints them as "[code] text".
 * The NetConstant result codes share its byte type.
 */
package ru.mb.net;

public class AnswerNet {
    private String iTxt = "";
    private byte iCode = 100;

    public AnswerNet(String iTxt, byte iCode) {
        super();
        this.iCode = iCode;
        this.iTxt  = iTxt;
    }

    public byte getCode()
    {
        return iCode;
    }

    public String getTxt()
    {
        return iTxt;
    }

    @Override
    public String toString()
    {
        return "["+getCode()+"] "+getTxt();
    }
}
