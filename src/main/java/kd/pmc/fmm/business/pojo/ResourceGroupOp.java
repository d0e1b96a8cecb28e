/*
 * Holds one resource's working periods under one rule for a date window. The constructor stores
 * its inputs and then calls init. init takes the default rules when no rule is given, or otherwise
 * the rules derived from it. It stamps the window's start and end onto every RuleOp and lets
 * ResourceCalHelper.calMultiPeriod turn them into the periods list. Calling setRule afterwards
 * does not recompute periods.
 */
package kd.pmc.fmm.business.pojo;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.business.helper.ResourceCalHelper;

public class ResourceGroupOp {
    private Object resourceId;
    private DynamicObject rule;
    private List<PeriodOp> periods;
    private Date startDate;
    private Date endDate;

    public ResourceGroupOp(Object resourceId, DynamicObject rule, Date startDate, Date endDate) {
        this.resourceId = resourceId;
        this.rule = rule;
        this.startDate = startDate;
        this.endDate = endDate;
        init();
    }

    private void init() {
        List<RuleOp> ruleOps = null;
        if (Objects.isNull(rule)) {
            ruleOps = ResourceCalHelper.getDefaultRules();
        } else {
            ruleOps = ResourceCalHelper.getRuleOpByRule(rule);
        }
        for (RuleOp ruleOp : ruleOps) {
            ruleOp.setStartTime(startDate);
            ruleOp.setEndTime(endDate);
        }
        periods = ResourceCalHelper.calMultiPeriod(ruleOps);
    }

    public Object getResourceId() {
        return resourceId;
    }

    public void setResourceId(Object resourceId) {
        this.resourceId = resourceId;
    }

    public DynamicObject getRule() {
        return rule;
    }

    public void setRule(DynamicObject rule) {
        this.rule = rule;
    }

    public List<PeriodOp> getPeriod() {
        return periods;
    }

    public void setPeriod(List<PeriodOp> period) {
        this.periods = period;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourceGroupOp that = (ResourceGroupOp) o;
        // Equality and hash use only resourceId and rule, so two groups with different date
        // windows or periods compare equal.
        return Objects.equals(resourceId, that.resourceId) &&
                Objects.equals(rule, that.rule);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceId, rule);
    }
}
