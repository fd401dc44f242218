/*
 * Backs the modal dialog that edits one model instance's id, name, url and maximum concurrency
 * (qps). beforeBindData copies the opener's custom parameters into the model. On ok, click
 * validates the fields, returns them to the parent as a map and closes the dialog. On exit, the
 * dialog closes without returning data, so the parent's close callback receives null.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/**
 * 金蝶大模型实例配置
 */
public class GaiAssistantInstanceKingdeePlugin extends AbstractGaiProcessSetPlugin {


    /**
     * 确定
     */
    private static final String BT_OK = "ok";
    /**
     * 退出
     */
    private static final String BT_CANCEL = "exit";

    /**
     * Hidden field that carries the instance id through the dialog unchanged; the parent sends an
     * update when this is non-zero and a create when it is null or 0.
     */
    private static final String KEY_ID = "gai_instant_id";

    /**
     * 参数name
     */
    private static final String KEY_NAME = "gai_instant_name";
    /**
     * 参数url
     */
    private static final String KEY_URL = "gai_instant_url";
    /**
     * 参数qps,最大并发数
     */
    private static final String KEY_QPS = "gai_instant_qps";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        // The opener passes every value as text, so id and qps are parsed here; a missing qps
        // becomes 0 rather than null.
        Long id = params.get("id") == null ? null : Long.parseLong((String) params.get("id"));
        String url = (String) params.get("url");
        String name = (String) params.get("name");
        Integer qps = params.get("qps") == null ? 0 : Integer.parseInt( (String) params.get("qps") );

        this.getModel().setValue(KEY_ID, id);
        this.getView().setVisible(Boolean.FALSE, KEY_ID);
        this.getModel().setValue(KEY_URL, url);
        this.getModel().setValue(KEY_NAME, name);

        this.getModel().setValue(KEY_QPS, qps);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control)evt.getSource();
        String btKey = btn.getKey();
        switch(btKey) {
            case BT_CANCEL:
                this.getView().close();
                break;
            case BT_OK:
                Long id = (Long) this.getModel().getValue(KEY_ID);
                Integer qps = (Integer) this.getModel().getValue(KEY_QPS);
                String url = (String) this.getModel().getValue(KEY_URL);
                String name = (String) this.getModel().getValue(KEY_NAME);

                // Checks run in the order url, qps, name; the first one that fails shows a tip and
                // returns, leaving the dialog open for correction.
                if(StringUtils.isEmpty(url)) {
                    this.getView().showTipNotification("请输入url。");
                    return;
                }
                if(qps == null) {
                    this.getView().showTipNotification("请输入最大并发数。");
                    return;
                }
                if(StringUtils.isEmpty(name)) {
                    this.getView().showTipNotification("请输入名称。");
                    return;
                }
                Map<String,Object> map = new HashMap<>();
                // Authentication type is fixed to NONE for this dialog; the parent stores it as
                // the instance's authtype.
                map.put("authType", "NONE");
                map.put("qps", qps);
                // Url and name are trimmed before being returned, so surrounding spaces never
                // reach the url parsing in the parent.
                map.put("url", url.trim());
                map.put("name", name.trim());
                map.put("id",id);
                // 返回数据给父界面
                this.getView().returnDataToParent(map);
                this.getView().close();
                break;
            // Clicks on any other control are ignored.
            default:
                return;
        }
    }
}
