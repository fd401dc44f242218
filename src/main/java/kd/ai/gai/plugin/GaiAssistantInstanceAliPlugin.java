/*
 * Dialog plugin that edits a model-service instance reached through a url and a single key. It
 * pre-fills the fields from the caller's show parameters. On OK it validates the fields and
 * returns them to the parent with authType "OAUTHTOKEN", then closes; "exit" closes without
 * returning anything.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;

public class GaiAssistantInstanceAliPlugin extends AbstractGaiProcessSetPlugin {

    private static final String BT_OK = "ok";
    private static final String BT_CANCEL = "exit";

    private static final String KEY_ID = "gai_instant_id";
    private static final String KEY_NAME = "gai_instant_name";
    private static final String KEY_URL = "gai_instant_url";
    private static final String KEY_KEY = "gai_instant_key";
    private static final String KEY_QPS = "gai_instant_qps";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // id and qps arrive as strings and are parsed here, so non-numeric text throws. A missing
        // qps shows as 0 and a missing id leaves the field empty.
        Long id = params.get("id") == null ? null : Long.parseLong((String) params.get("id"));
        String url = (String) params.get("url");
        String name = (String) params.get("name");
        Integer qps = params.get("qps") == null ? 0 : Integer.parseInt((String) params.get("qps"));

        this.getModel().setValue(KEY_ID, id);
        // The id is kept in the model for the OK handler but hidden from the user.
        this.getView().setVisible(Boolean.FALSE, KEY_ID);
        this.getModel().setValue(KEY_URL, url);
        this.getModel().setValue(KEY_NAME, name);
        this.getModel().setValue(KEY_QPS, qps);

        // For a saved instance, meaning a non-zero id, the key field only shows a mask. If the
        // user leaves it unchanged, the mask text itself is sent back as the key.
        if (null != id && !id.equals(0L)) {
            this.getModel().setValue(KEY_KEY, "******");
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
                String key = (String) this.getModel().getValue(KEY_KEY);
                String name = (String) this.getModel().getValue(KEY_NAME);

                // Checks run in order and the first empty field shows a tip and stops, leaving the
                // dialog open. qps is null only if the user cleared the field, since binding sets
                // at least 0.
                if (StringUtils.isEmpty(url)) {
                    this.getView().showTipNotification("请输入url。");
                    return;
                }
                if (StringUtils.isEmpty(key)) {
                    this.getView().showTipNotification("请输入key。");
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

                // url and name are trimmed and key is passed as entered; id may be null for a new
                // instance.
                Map<String, Object> map = new HashMap<>();
                map.put("authType", "OAUTHTOKEN");
                map.put("qps", qps);
                map.put("url", url.trim());
                map.put("key", key);
                map.put("name", name.trim());
                map.put("id", id);

                // The data is returned before the view is closed so that the parent's close
                // callback can receive it.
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
