// Host platform stand-in: a custom control, whose data goes to the client.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;

public class CustomControl extends Control {

    public CustomControl(String key, FormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        view.record("data " + key + ": " + JSON.toJSONString(data));
    }
}
