/*
 * Stand-in for the host platform: what the progress form of a background job shows and where its
 * close and click go; it travels as JSON in the form's custom parameters.
 */
package kd.bos.schedule.form;

import java.io.Serializable;

import kd.bos.form.CloseCallBack;

public class JobFormInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object jobInfo;
    private String parentPageId;
    private String rootPageId;
    private String caption;
    private CloseCallBack closeCallBack;
    private Boolean canBackground;
    private Boolean canStop;
    private String clickClassName;

    public JobFormInfo(Object jobInfo) {
        this.jobInfo = jobInfo;
    }

    public Object getJobInfo() {
        return jobInfo;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Boolean getCanBackground() {
        return canBackground;
    }

    public void setCanBackground(Boolean canBackground) {
        this.canBackground = canBackground;
    }

    public Boolean getCanStop() {
        return canStop;
    }

    public void setCanStop(Boolean canStop) {
        this.canStop = canStop;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }
}
