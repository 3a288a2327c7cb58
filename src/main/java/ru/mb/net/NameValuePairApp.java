/*
 * Holds one name and one value string, set only in the constructor and read through getters;
 * either may be null.
 */
package ru.mb.net;

public class NameValuePairApp {
    private String nameParameter = null;
    private String valueParameter = null;

    public NameValuePairApp(String nameParameter, String valueParameter)
    {
        this.nameParameter  = nameParameter;
        this.valueParameter = valueParameter;
    }

    public String getNameParameter()
    {
        return nameParameter;
    }

    public String getValueParameter()
    {
        return valueParameter;
    }
}
