package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.RootPageIdContext;

/**
 * The gai app's micro-service "GaiService".
 */
public class GaiService {

    /**
     * Pushes a side-bar config (GaiInitConfig JSON) to the chat session of that root page's side
     * bar; nothing when it has none.
     */
    public void sideBarInit(String rootPageId, String configJson) {
        RootPageIdContext root = FlowCacheData.getContextByRootPageId(rootPageId);
        if (root != null) {
            GaiInitConfig config = JSON.parseObject(configJson, GaiInitConfig.class);
            FlowCacheData.getContext(root.getChatSessionId()).send(ResultVoHelper.buildInitial(config));
        }
    }
}
