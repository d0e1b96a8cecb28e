/*
 * One configured field of an industry model: the field's key (possibly "entry.field"), its plain
 * default value and the stored value in EntityControlUtils' text form (a base data id, ids joined
 * by ";", or a combo or check-box value).
 */
package kd.industry.model.bean;

public class BaseDataConfig {

    private String fieldtag;
    private Object defaultvalue;
    private String defaultvalue_tag;

    public String getFieldtag() {
        return fieldtag;
    }

    public void setFieldtag(String fieldtag) {
        this.fieldtag = fieldtag;
    }

    public Object getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(Object defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public String getDefaultvalue_tag() {
        return defaultvalue_tag;
    }

    public void setDefaultvalue_tag(String defaultvalue_tag) {
        this.defaultvalue_tag = defaultvalue_tag;
    }
}
