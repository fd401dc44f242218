// Host platform stand-in: a code rule.
package kd.bos.coderule.api;

/**
 * Host stand-in: the code rule of an entity.
 */
public class CodeRuleInfo {

    private final String entityNumber;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
