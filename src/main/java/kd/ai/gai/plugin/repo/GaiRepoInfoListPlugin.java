package kd.ai.gai.plugin.repo;

import kd.ai.gai.core.service.repo.RepoService;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiRepoInfoListPlugin  extends AbstractListPlugin implements ItemClickListener {

    private static Log log = LogFactory.getLog(GaiRepoInfoListPlugin.class);

    private static final String BILL_LIST_BILLLISTAP = "billlistap";
    private static final String tbldel = "delete";

    public GaiRepoInfoListPlugin() {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Repository data for the selected rows is removed first, taken from the list's current
        // selection, before the list delete itself executes.
        if(source instanceof Delete) {
            // 删除操作前先删除所选知识库的数据
            BillList list = getView().getControl(BILL_LIST_BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] repoIds = selectedRows.getPrimaryKeyValues();
            RepoService.delRepoByIds(repoIds);
        }
    }
}
