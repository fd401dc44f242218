// Host platform stand-in: actions sent to the client of a view.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String name, Object arg);
}
