/*
 * Drives a test form whose toolbar buttons each run one AI backend call and report on it: a
 * synchronous chat call with the model chosen in the language_model combo, an embedding of input
 * text, an embedding followed by a vector search in one repository, lookup and drop of a Milvus
 * collection, and a sidebar initialisation service call. registerListener routes toolbar clicks to
 * itemClick, and afterBindData fills the combo that the chat button reads. itemClick builds a
 * result string in the matching branch, then writes it to text_result and shows it as a
 * notification.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;

import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.DropCollectionParam;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.EmbeddingServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.milvus.MilvusClientFactory;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GaiTestPlugin extends AbstractFormPlugin {

    private static final String toolbarName ="toolbar";
    private static final String bt_llm ="bt_llm";
    private static final String button_embedding = "button_embedding";
    private static final String button_embedding_search = "button_embedding_search";
    private static final String button_sync_micro = "button_sync_micro";
    private static final String embedding_input= "embedding_input";
    private static final String gaiconfig= "textgaiconfig";
    private static final String rootpageid= "rootpageid";
    private static final String bigIntRepoId= "bigint_repoid";
    private static final String text_system= "system";
    private static final String userinput ="userinput";
    private static final String embedding_search_input="embedding_search_input";

	private static final String textResult = "text_result";

    @Override
    public void registerListener(EventObject e) {

        Toolbar toolbar = this.getView().getControl(toolbarName);
        // Without this registration, toolbar clicks never reach itemClick below.
        toolbar.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The combo is filled after data binding, so the chat button reads its model from these
        // choices.
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem();
        ComboEdit llmComboEdit = this.getView().getControl("language_model");
        llmComboEdit.setComboItems(comboItems);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    	// This default text is kept for any item key not matched below, so such clicks still write
    	// and show this prefix.
    	String result = "结果：";
        switch (evt.getItemKey()) {
            case bt_llm: {
                String input = (String) this.getModel().getValue(userinput);
                String system = (String) this.getModel().getValue(text_system);
                // The model is read from the data entity rather than through getValue, and its
                // stored combo value is parsed into an LLM constant.
                String llmString = (String)getModel().getDataEntity().get("language_model");
                
                LLM llm = LLM.parse(llmString);
                
                Prompt prompt = new Prompt();
                prompt.setLlm(llm);
                prompt.setLlmStyle(LlmStyle.BALANCE);
                prompt.setPrompt(system);
                
                Result2User result2User = LlmService.syncGpt(prompt, null, null, input);
                result = "模型同步调用结果："+result2User.getContent();
                break;
            }
            case button_embedding: {
                String embeddingInput = (String) this.getModel().getValue(embedding_input);
                long start = System.currentTimeMillis();
                // A single input is sent as a singleton list, so the first returned vector belongs
                // to it. The elapsed milliseconds are followed directly by the vector JSON, with
                // no separator.
                Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).embedding(Collections.singletonList(embeddingInput));
                result = "embedding接口耗时:"+(System.currentTimeMillis() - start)+ JSON.toJSONString(result4Embedding.getVectorList().get(0));
                break;
            }


            case button_embedding_search: {

                String input = (String) this.getModel().getValue(embedding_search_input);
                // The field value is joined with an empty string before parsing, so a Long or a
                // numeric String parses the same way. A null value becomes the text null, and
                // parsing then throws NumberFormatException.
                Long repoId = Long.parseLong(this.getModel().getValue(bigIntRepoId)+"");

                // Zero means no repository was entered. The exception ends itemClick before any
                // embedding call, so text_result is left unchanged.
                if (repoId.equals(0L)) {
                    throw new KDBizException("repoId必须输入。");
                }
                long start = System.currentTimeMillis();
                Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).embedding(Collections.singletonList(input));

                // middle splits the timing. With start 1000, middle 1300 and end 1450, the text
                // reports 300 ms for the embedding and 150 ms for the search.
                long middle = System.currentTimeMillis();
                // The first vector is the query. The search is limited to
                // this single repository id.
                List<Long> chunkIdList = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).searchIds(result4Embedding.getVectorList().get(0), Collections.singletonList(repoId));
                result = "embedding接口耗时" + (middle - start) +  "milvus搜索耗时："+(System.currentTimeMillis() -middle)+ JSON.toJSONString(chunkIdList);
                break;
            }

            case "bt_search_collection_name": {

                // This fills collection_name, so the delete button can drop the collection used by
                // the ADA-002 search without typing its name.
                String collectionName = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).getCollectionName();
                getModel().setValue("collection_name", collectionName);

                break;
            }
            case "bt_del_collection_name": {
                // Whatever name is in the field at click time is dropped, whether the lookup
                // button filled it or it was typed by hand.
                String collection_name = (String) getModel().getValue("collection_name");

                DropCollectionParam dropCollectionParam = DropCollectionParam.newBuilder().withCollectionName(collection_name).build();
                R<RpcStatus> rs = MilvusClientFactory.getClient().dropCollection(dropCollectionParam);
                // rs carries the RPC status and data (or error), and both are appended to the result text.
                result = collection_name + (rs.getStatus() == R.Status.Success.getCode() ? "删除成功:" : "删除失败:") + rs.getStatus() + rs;
                break;
            }

            case button_sync_micro: {

                String gaiConfigJson = (String) this.getModel().getValue(gaiconfig);
                String rootPageId = (String) this.getModel().getValue(rootpageid);

                // The page id and config JSON from the form are passed unchanged to the
                // sideBarInit method of GaiService. The result below only echoes those inputs.
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit", rootPageId, gaiConfigJson);

                result = rootPageId+gaiConfigJson;

                break;
            }

            default:
                break;
        }
        
        // This runs for every branch that finishes without an exception, including unmatched keys.
        this.getModel().setValue(textResult, result);
        this.getView().showSuccessNotification("结果："+result);
    }


}
