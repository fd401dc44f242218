/*
 * Dialog plugin for a model-service instance authenticated by a client id and secret key pair. It
 * pre-fills url, name and max concurrency from the show parameters. For a saved instance it also
 * fills the client id and masks the secret. On OK it validates all fields and returns them to the
 * parent with authType "BAIDU"; "exit" only closes.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;

public class GaiAssistantInstanceBaiduPlugin extends AbstractGaiProcessSetPlugin {

    private static final String BT_OK = "ok";
    private static final String BT_CANCEL = "exit";

    private static final String KEY_ID = "gai_instant_id";
    private static final String KEY_NAME = "gai_instant_name";
    private static final String KEY_URL = "gai_instant_url";
    private static final String KEY_CLIENT_ID = "gai_instant_clientid";
    private static final String KEY_CLIENT_KEY = "gai_instant_secretkey";
    private static final String KEY_QPS = "gai_instant_qps";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Long id = params.get("id") == null ? null : Long.parseLong((String) params.get("id"));
        String url = (String) params.get("url");
        String name = (String) params.get("name");
        String clientId = (String) params.get("clientId");
        // qps and id are parsed from string parameters, so non-numeric text throws; a missing qps
        // defaults to 0.
        Integer qps = params.get("qps") == null ? 0 : Integer.parseInt((String) params.get("qps"));

        this.getModel().setValue(KEY_ID, id);
        // The id field is hidden, but the OK handler still reads it from the model.
        this.getView().setVisible(Boolean.FALSE, KEY_ID);
        this.getModel().setValue(KEY_URL, url);
        this.getModel().setValue(KEY_NAME, name);
        this.getModel().setValue(KEY_QPS, qps);

        // The client id is restored only for a saved instance, meaning a non-zero id, and only
        // there is the secret shown as a mask. An unchanged mask is returned as the client key
        // text.
        if (null != id && !id.equals(0L)) {
            this.getModel().setValue(KEY_CLIENT_ID, clientId);
            this.getModel().setValue(KEY_CLIENT_KEY, "******");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btKey = ((Control) evt.getSource()).getKey();
        switch (btKey) {
            case BT_OK: {
                Long id = (Long) this.getModel().getValue(KEY_ID);
                Integer qps = (Integer) this.getModel().getValue(KEY_QPS);
                String url = (String) this.getModel().getValue(KEY_URL);
                String clientId = (String) this.getModel().getValue(KEY_CLIENT_ID);
                String clientKey = (String) this.getModel().getValue(KEY_CLIENT_KEY);
                String name = (String) this.getModel().getValue(KEY_NAME);

                // Checks run url, client id, secret, qps, name in that order, and the first empty
                // one shows a tip and returns without closing.
                if (StringUtils.isEmpty(url)) {
                    this.getView().showTipNotification("请输入url。");
                    return;
                }
                if (StringUtils.isEmpty(clientId)) {
                    this.getView().showTipNotification("请输入clientId。");
                    return;
                }
                if (StringUtils.isEmpty(clientKey)) {
                    this.getView().showTipNotification("请输入secretKey。");
                    return;
                }
                if (qps == null) {
                    this.getView().showTipNotification("请输入最大并发数。");
                    return;
                }
                if (StringUtils.isEmpty(name)) {
                    this.getView().showTipNotification("请输入名称。");
                    return;
                }

                // The secret is returned under "clientKey". Only url and name are trimmed;
                // clientId and the secret go back as typed.
                Map<String, Object> map = new HashMap<>();
                map.put("authType", "BAIDU");
                map.put("qps", qps);
                map.put("url", url.trim());
                map.put("clientId", clientId);
                map.put("clientKey", clientKey);
                map.put("name", name.trim());
                map.put("id", id);

                // Returning the data precedes close so the parent's close callback receives the
                // map.
                this.getView().returnDataToParent(map);
                this.getView().close();

            }
            break;
            case BT_CANCEL:
                this.getView().close();
                break;
            default:
        }

    }


}
