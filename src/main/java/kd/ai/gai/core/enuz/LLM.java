package kd.ai.gai.core.enuz;

/**
 * The large language models the app can call. The number is what forms and records store; an
 * embedding model has a vector size, a chat model 0. Every model here has a configuration dialog,
 * so all are active.
 */
public enum LLM {

    AZURE_GPT_35("azure_gpt_35", "Azure GPT-3.5", 0),
    AZURE_GPT_40("azure_gpt_40", "Azure GPT-4", 0),
    AZURE_GPT_35_16("azure_gpt_35_16k", "Azure GPT-3.5 16K", 0),
    AZURE_GPT_40_32("azure_gpt_40_32k", "Azure GPT-4 32K", 0),
    AZURE_EMBEDDING_ADA_002("azure_embedding_ada_002", "Azure Embedding Ada-002", 1536),
    AZURE_EMBEDDING_ADA_002_NEW("azure_embedding_ada_002_new", "Azure Embedding Ada-002（新）", 1536),
    BAIDU_ERNIE_BOT_TURBO("baidu_ernie_bot_turbo", "文心 ERNIE-Bot-turbo", 0),
    BAIDU_ERNIE_BOT("baidu_ernie_bot", "文心 ERNIE-Bot", 0),
    BAIDU_ERNIE_BOT_WITH_SYSTEM("baidu_ernie_bot_system", "文心 ERNIE-Bot（系统提示）", 0),
    BAIDU_EMBEDDING_V1("baidu_embedding_v1", "百度 Embedding-V1", 384),
    KINGDEE_CODE_GPT("kingdee_code_gpt", "代码大模型", 0),
    KINGDEE_FINANCE_GPT("kingdee_finance_gpt", "财务大模型", 0),
    ALI_GPT_QWEN("ali_qwen", "通义千问", 0);

    private final String number;
    private final String name;
    private final int dimension;

    LLM(String number, String name, int dimension) {
        this.number = number;
        this.name = name;
        this.dimension = dimension;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return true;
    }

    public boolean isEmbedding() {
        return dimension > 0;
    }

    /** Vector size of an embedding model; 0 for a chat model. */
    public int getDimension() {
        return dimension;
    }

    /** The model with this number, or null. */
    public static LLM parse(String number) {
        for (LLM llm : values()) {
            if (llm.number.equals(number)) {
                return llm;
            }
        }
        return null;
    }
}
