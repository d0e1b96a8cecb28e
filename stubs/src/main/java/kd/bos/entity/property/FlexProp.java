/*
 * Stand-in for the host platform: a flex (auxiliary-property) field; its value is a data entity.
 */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
