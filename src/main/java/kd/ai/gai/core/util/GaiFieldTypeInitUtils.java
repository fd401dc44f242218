/*
 * Builds combo box items: one item per variable type, and lists of active models split into chat
 * and embedding models by their embedding flag.
 */
package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * Combo items for variable types and model choices.
 */
public class GaiFieldTypeInitUtils {

    /** One item per VarFieldType. */
    public static List<ComboItem> createVarTypeComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (VarFieldType type : VarFieldType.values()) {
            items.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
        }
        return items;
    }

    /** The active chat models. */
    public static List<ComboItem> createLlmComboItem() {
        return llmItems(false);
    }

    /** The active embedding models. */
    public static List<ComboItem> createEmbeddingComboItem() {
        return llmItems(true);
    }

    /**
     * An item is kept only when the model is active and its embedding flag matches the request.
     * Its label is the model's name and its value is the model's number. Items follow LLM.values()
     * order.
     */
    private static List<ComboItem> llmItems(boolean embedding) {
        List<ComboItem> items = new ArrayList<>();
        for (LLM llm : LLM.values()) {
            if (llm.isActive() && llm.isEmbedding() == embedding) {
                items.add(new ComboItem(new LocaleString(llm.getName()), llm.getNumber()));
            }
        }
        return items;
    }
}
