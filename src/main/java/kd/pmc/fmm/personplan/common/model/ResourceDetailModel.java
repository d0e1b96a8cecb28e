/*
 * One demand period of a resource in the list's details: the source entry id, a label (the
 * resource name) and the period as text.
 */
package kd.pmc.fmm.personplan.common.model;

import java.io.Serializable;

public class ResourceDetailModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String label;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
