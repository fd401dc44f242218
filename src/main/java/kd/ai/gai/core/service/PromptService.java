/*
 * Builds a Prompt from one gai_prompt record loaded with its entries. It parses model and style,
 * picks the template, reads the remember count, collects the repository ids of the repo rows and
 * the output-variable rows. Only static use is possible, since the constructor is private.
 */
package kd.ai.gai.core.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.Encrypt;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads gai_prompt records as Prompts.
 */
public class PromptService {

    private PromptService() {
    }

    /**
     * The prompt, or null when there is none. The template is prompt_tag (decrypted when the
     * prompt is encrypted), or the prompt text when prompt_tag is empty.
     */
    public static Prompt getById(Long id) {
        // A null id returns null without loading anything.
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "gai_prompt");
        if (obj == null) {
            return null;
        }
        Prompt prompt = new Prompt();
        prompt.setId(id);
        prompt.setLlm(LLM.parse(obj.getString("language_model")));
        prompt.setLlmStyle(LlmStyle.parse(obj.getString("model_style")));
        boolean encrypted = obj.getBoolean("isencrypted");
        String template = obj.getString("prompt_tag");
        // When encrypted, prompt_tag is decrypted even if empty and prompt is never read; when not
        // encrypted, a null or empty prompt_tag falls back to prompt.
        if (encrypted) {
            template = Encrypt.decrypt(template);
        } else if (template == null || template.isEmpty()) {
            template = obj.getString("prompt");
        }
        prompt.setPrompt(template);
        prompt.setEncrypted(encrypted);
        BigDecimal count = obj.getBigDecimal("remembercount");
        // A missing count becomes 0; intValue drops any fraction, e.g. 2.7 gives 2.
        prompt.setRemembercount(count == null ? 0 : count.intValue());
        List<Long> repoIds = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection("prompt_repo_config")) {
            DynamicObject repo = row.getDynamicObject("repoid");
            // Rows with no repository picked are skipped.
            if (repo != null) {
                repoIds.add((Long) repo.getPkValue());
            }
        }
        prompt.setRepoIds(repoIds);
        List<PromptOutVar> outVars = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection("out_var_configs")) {
            outVars.add(new PromptOutVar(row.getString("out_var"), row.getString("out_var_name"), row.getString("out_var_type"),
                    "1".equals(row.getString("out_json_analysis"))));
        }
        prompt.setPromptOutVarList(outVars);
        prompt.setCreateTime(obj.getDate("createtime"));
        return prompt;
    }
}
