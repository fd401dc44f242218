// Host platform stand-in: the code rule service.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * Host stand-in: numbers from a database sequence per entity: the entity id in capitals, "-" and
 * four digits (GAI_REPO_INFO-0001).
 */
public class CodeRuleServiceHelper {

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject obj, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        String seq = "seq_" + rule.getEntityNumber().replaceAll("\\W", "_");
        DB.execute("create sequence if not exists " + seq);
        Object n = DB.query("select next value for " + seq).get(0).values().iterator().next();
        return rule.getEntityNumber().toUpperCase() + "-" + String.format("%04d", (Long) n);
    }
}
