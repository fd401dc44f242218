/*
 * Checks a knowledge repo's background task each time the form binds data, but only while the repo
 * status is "B". It scans the repo's "doc_manage" rows and picks one of three outcomes. If any doc
 * is in "D", "G" or "H", the repo becomes "D" and is saved through the model, and the handle and
 * save buttons are disabled. If every doc is "C", the repo becomes "C" through a direct SQL write.
 * If neither holds and the time since "modifytime" has passed the allowed window, the repo and its
 * pending docs are set to failure states in SQL.
 */
package kd.ai.gai.plugin.repo;

import java.sql.Timestamp;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务执行状态检查：根据文档处理状态更新知识库状态，超时（每500个文档30分钟）则认为任务失败
 */
public class GaiRepoTaskCheckPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(GaiRepoTaskCheckPlugin.class);
    /**
     * Base timeout of 30 minutes in milliseconds (1,800,000); it is multiplied by a per-size
     * factor before use.
     */
    private static final long max_task_time = 30 * 60 * 1000L;

    @Override
    public void afterBindData(EventObject e) {
        String status = (String) this.getModel().getValue("status");
        if ("B".equals(status)) {
            DynamicObject repo = this.getModel().getDataEntity(true);
            Object repoId = repo.getPkValue();
            long modifyTime = repo.getDate("modifytime").getTime();
            DynamicObjectCollection docs = repo.getDynamicObjectCollection("doc_manage");
            int successCount = 0;
            boolean errTask = false;
            // The loop stops at the first doc in "D", "G" or "H", so successCount may be partial,
            // but the failure branch returns without reading it.
            for (DynamicObject doc : docs) {
                String fileStatus = doc.getString("file_status");
                if ("C".equals(fileStatus)) {
                    successCount++;
                }

                if ("D".equals(fileStatus) || "G".equals(fileStatus)
                        || "H".equals(fileStatus)) {
                    errTask = true;
                    break;
                }
            }
            if (errTask) {
                LOGGER.info("【GPT-知识库】repoId:{},子任务执行失败，更新知识库状态为失败", repoId);
                this.getModel().setValue("status", "D");
                // Re-reads the entity after setValue so the saved object carries the new "D"
                // status.
                repo = this.getModel().getDataEntity(true);
                // 保存配置信息
                SaveServiceHelper.update(repo);
                this.getView().setEnable(Boolean.FALSE, "bar_handle", "bar_save");
                return;
            }
            long currentTime = System.currentTimeMillis();
            int docSize = docs.size();
            // An empty doc list also passes, since 0 >= 0, so a repo with no docs is marked
            // complete.
            if (successCount >= docSize) {
                this.getModel().setValue("status", "C");
                // The status is written straight to the table with a fresh modify time, and the
                // refresh then reloads the form from the database.
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? ,fmodifytime=?  where fid=?",
                        new Object[] {"C", new Timestamp(currentTime), repoId});
                this.getView().invokeOperation("refresh");
                LOGGER.info("【GPT-知识库】repoId:{},任务完成，更新知识库状态为可用", repoId);
                return;
            }
            // Integer division gives one 30-minute window per full 500 docs: 1,200 docs gives 2,
            // or 60 minutes; anything under 1,000 docs gives 1.
            int waitBase = 1;
            if (docSize >= 500) {
                waitBase = docSize / 500;
            }
            // Elapsed time counts from the repo's last modify time, read before any update in this
            // method.
            if ((currentTime - modifyTime) >= max_task_time * waitBase) {
                LOGGER.info("【GPT-知识库】repoId:{},任务执行超时，更新知识库状态为失败", repoId);
                // 任务超时 控制 状态 禁用
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                        new Object[] {"D", new Timestamp(System.currentTimeMillis()), repoId});
                // 将仍在处理中的文档标记为失败
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? where fid=? and ffilestatus=?",
                        new Object[] {"D", repoId, "B"});
                // Docs still in "F" are moved to "G", which the failure check above also treats as
                // an error.
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? where fid=? and ffilestatus=?",
                        new Object[] {"G", repoId, "F"});
                // Only the model is updated here, because the SQL above already stored "D"; the
                // refresh shows the stored values.
                this.getModel().setValue("status", "D");
                this.getView().invokeOperation("refresh");
            }
        }
    }

}
