/*
 * Stand-in for the sibling module: what a tree query runs with, an id for its jobs and the
 * caller's parameters.
 */
package kd.bd.mpdm.business.tree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TreeQueryContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String contextId;
    private final Map<String, Object> customParams;

    public TreeQueryContext(String contextId, Map<String, Object> customParams) {
        this.contextId = contextId;
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    public String getContextId() {
        return contextId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
