/*
 * Stand-in of the AICC app's AiccService: model instances kept as aicc_instance records in the
 * host database.
 */
package kd.ai.aicc.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Model instances of an app: which model (service number), where it is and its credentials.
 */
public class AiccService {

    private static final String ENTITY = "aicc_instance";
    private static final String MASK = "******";
    private static final String[] CREDENTIALS = {"key", "clientid", "secretkey"};

    /** The app's instances: id, port, name, number, service.number, protocol, host, contexturl,
     *  maxparallel, authtype, clientid, key, secretkey. */
    public List<Map<String, Object>> queryInstance(String app, Object unused1, Object unused2) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject obj : QueryServiceHelper.query(ENTITY,
                "id,number,name,servicenumber,protocol,host,port,contexturl,maxparallel,authtype,clientid,key,secretkey",
                new QFilter[]{new QFilter("app", "=", app)}, "id")) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", obj.getLong("id"));
            map.put("port", obj.getInt("port"));
            map.put("name", obj.getString("name"));
            map.put("number", obj.getString("number"));
            map.put("service.number", obj.getString("servicenumber"));
            map.put("protocol", obj.getString("protocol"));
            map.put("host", obj.getString("host"));
            map.put("contexturl", obj.getString("contexturl"));
            map.put("maxparallel", obj.getInt("maxparallel"));
            map.put("authtype", obj.getString("authtype"));
            for (String credential : CREDENTIALS) {
                map.put(credential, obj.getString(credential));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Inserts, or updates the instance of info's id; a credential left out or masked keeps the
     * stored one. The service name and stream flag are not kept: nothing reads them back.
     */
    public Map<String, String> saveInstance(Map<String, Object> info, String serviceNumber, String serviceName, Boolean stream, String app) {
        Object id = info.get("id");
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            long newId = ORM.create().genLongId(ENTITY);
            obj.set("id", newId);
            obj.set("number", "INST" + newId);
        }
        obj.set("name", info.get("name"));
        obj.set("app", app);
        obj.set("servicenumber", serviceNumber);
        obj.set("protocol", info.get("protocol"));
        obj.set("host", info.get("host"));
        obj.set("port", Integer.valueOf(String.valueOf(info.get("port"))));
        obj.set("contexturl", info.get("contexturl"));
        obj.set("maxparallel", info.get("maxparallel") == null ? 0 : info.get("maxparallel"));
        obj.set("authtype", info.get("authtype"));
        for (String credential : CREDENTIALS) {
            Object value = info.get(credential);
            if (value != null && !MASK.equals(value)) {
                obj.set(credential, value);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        Map<String, String> result = new LinkedHashMap<>(2);
        result.put("id", String.valueOf(obj.getPkValue()));
        result.put("number", obj.getString("number"));
        return result;
    }

    public void deleteInstance(String number) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("number", "=", number)});
    }

    /** Prepares the tenant for the instances; the stand-in has nothing to prepare. */
    public void initTenant() {
    }
}
