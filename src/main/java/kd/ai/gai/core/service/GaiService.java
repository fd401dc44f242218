package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * The gai app's micro-service "GaiService".
 */
public class GaiService {

    /**
     * Pushes a side-bar config (GaiInitConfig JSON) to the gpt_gai control of the side bar
     * (gai_assistant) open under that root page; nothing when none is open.
     */
    public void sideBarInit(String rootPageId, String configJson) {
        IFormView sideBar = null;
        for (IFormView view : SessionManager.getCurrent().getViews()) {
            if ("gai_assistant".equals(view.getFormShowParameter().getFormId()) && GaiUtils.getRootPageId(view).equals(rootPageId)) {
                sideBar = view;
            }
        }
        CustomControl control = sideBar == null ? null : sideBar.getControl("gpt_gai");
        if (control != null) {
            control.setData(ResultVoHelper.buildInitial(JSON.parseObject(configJson, GaiInitConfig.class)));
        }
    }
}
