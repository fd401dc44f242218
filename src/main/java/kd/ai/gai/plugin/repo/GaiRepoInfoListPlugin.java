package kd.ai.gai.plugin.repo;

import java.util.Map;

import kd.ai.gai.core.service.repo.RepoService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GaiRepoInfoListPlugin  extends AbstractListPlugin implements ItemClickListener {

    private static Log log = LogFactory.getLog(GaiRepoInfoListPlugin.class);

    private static final String BILL_LIST_BILLLISTAP = "billlistap";
    private static final String tbldel = "delete";

    /** The selected repositories, loaded before the list delete removes their records. */
    private Map<Object, DynamicObject> repos;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // The selected rows are taken from the list's current selection and loaded before the
        // list delete itself executes; their data is removed once the delete has succeeded.
        if(source instanceof Delete) {
            // 删除操作前先读取所选知识库
            BillList list = getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] repoIds = selectedRows.getPrimaryKeyValues();
            repos = BusinessDataServiceHelper.loadFromCache(repoIds, "gai_repo_info");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 删除成功后再删除所删知识库的数据
        if (tbldel.equals(args.getOperateKey()) && repos != null && args.getOperationResult().isSuccess()) {
            RepoService.delRepoByIds(repos, args.getOperationResult().getSuccessPkIds());
            repos = null;
        }
    }
}
