// Host platform stand-in: the operation deleting records.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete(String operateKey) {
        super(operateKey);
    }
}
