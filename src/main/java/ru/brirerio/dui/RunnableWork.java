/*
 * Base work that does nothing; subclasses override DoExecute and set _result for display.
 */
package ru.brirerio.dui;

public class RunnableWork implements IRunnableWork {
    protected String _result;

    @Override
    public String GetResult() {
        return _result;
    }

    @Override
    public void DoExecute() {
    }
}
