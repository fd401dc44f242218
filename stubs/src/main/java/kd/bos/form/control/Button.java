// Host platform stand-in: a button.
package kd.bos.form.control;

import kd.bos.mvc.FormView;

public class Button extends Control {

    public Button(String key, FormView view) {
        super(key, view);
    }
}
