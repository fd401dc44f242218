/*
 * Fills a read-only grid with the text chunks of one document, using the repository and file ids
 * passed in by the opening form as showRepoId and showFileId. Clicking a row then loads that
 * chunk's text into the content field. Chunks are listed in stored page and order sequence and are
 * numbered by their position.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *   文件分块表格
 *
 */
public class GaiRepoShowChunkInfo  extends AbstractFormPlugin implements RowClickEventListener {

    private static Log LOGGER = LogFactory.getLog(GaiRepoShowChunkInfo.class);

    private static final String chunk_id = "chunkid";
    private static final String chunk_content = "chunk_content";
    private static final String chunk_order = "chunk_order";
    private static final String chunk_info = "chunk_info";


    /**
     * Registers this plugin on the chunk_info grid so that entryRowClick receives row clicks.
     */
    public void registerListener(EventObject e) {

        //  从表格
        EntryGrid entryGrid = this.getView().getControl(chunk_info);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {

        // init param
        FormShowParameter parameter =  this.getView().getFormShowParameter();
        Object repoId = parameter.getCustomParam("showRepoId");
        Object fileId = parameter.getCustomParam("showFileId");

        // Only the chunk id and order are loaded for the list; the text itself is fetched per
        // click.
        String selectFields = String.join(",", "id","order");
        QFilter filter = new QFilter("repoid", QCP.equals, repoId).and("fileid",QCP.equals,fileId );

        // Sorts by pageid, then by order, both ascending.
        String order =  String.format("%s,%s ASC ", "pageid","order");
        DynamicObjectCollection chunkInfos = QueryServiceHelper.query("gai_text_chunk", selectFields, new QFilter[]{filter}, order);

        if (Objects.nonNull(chunkInfos) && chunkInfos.size() > 0){
            this.getModel().batchCreateNewEntryRow(chunk_info,chunkInfos.size());
            for(int i =0; i < chunkInfos.size(); i++){
                DynamicObject chunkInfo = chunkInfos.get(i);
                this.getModel().setValue(chunk_id, chunkInfo.getLong("id"),i);
                // The shown order is the 1-based position in the sorted result, not the stored
                // order value; three chunks show 1, 2 and 3.
                this.getModel().setValue(chunk_order, i + 1,i);
            }
            this.getView().updateView(chunk_info);
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A clicked row without a chunk id is ignored; otherwise that chunk's content_tag is
        // queried and shown in chunk_content.
        int row = evt.getRow();
        Object chunkIdO = this.getModel().getValue(chunk_id, row);
        if (chunkIdO != null){
            long chunkId = (long) chunkIdO;
            DynamicObject textInfo = QueryServiceHelper.queryOne("gai_text_chunk", "content_tag", new QFilter[]{new QFilter("id", QCP.equals, chunkId)});
            String contentTag = textInfo.getString("content_tag");
            this.getModel().setValue(chunk_content,contentTag);
        }

    }
}
