/*
 * Lists the published processes of one business app. It first resolves the app number to the id of
 * its bos_devportal_bizapp record, then queries gai_process by that id and the publish flag,
 * sorted by number, and copies five fields of each row into a ProcessData.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.vo.ProcessData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads processes (gai_process).
 */
public class ProcessService {

    /**
     * The published processes of a business app (the number of its bos_devportal_bizapp record),
     * by number.
     */
    public static List<ProcessData> getProcessListDataByAppid(String appId) {
        List<ProcessData> list = new ArrayList<>();
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", QCP.equals, appId)});
        // An unknown app number returns an empty list without the second query.
        if (app == null) {
            return list;
        }
        // Both filters must hold, so unpublished processes of the app are left out.
        QFilter[] filters = {new QFilter("app", QCP.equals, app.getLong("id")), new QFilter("publish", QCP.equals, true)};
        for (DynamicObject row : QueryServiceHelper.query("gai_process", "id,number,name,desc,servicedesc", filters, "number")) {
            ProcessData data = new ProcessData();
            data.setId(row.getLong("id"));
            data.setNumber(row.getString("number"));
            data.setName(row.getString("name"));
            data.setDesc(row.getString("desc"));
            data.setServiceDesc(row.getString("servicedesc"));
            list.add(data);
        }
        return list;
    }
}
