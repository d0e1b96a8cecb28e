/*
 * Turns schedule rules into date periods for a task. calMainProgress reads one RuleOp per
 * timebillentry row of the rule, or uses a single default rule on planstartdate and planenddate
 * when the rule is null. Each RuleOp then takes its dates from the bill. calMultiPeriod turns each
 * rule into an inclusive day range, sorts the ranges and merges overlapping or adjacent ones into
 * a list of PeriodOp.
 */
package kd.pmc.pmts.business.helper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmc.fmm.business.pojo.LocalDateOp;
import kd.pmc.fmm.business.pojo.PeriodOp;
import kd.pmc.fmm.business.pojo.RuleOp;
import kd.pmc.fmm.personplan.common.enums.PeriodCalEnum;

/**
 * 资源计算帮助类
 */
public class ResourceCalHelper {

	/**
	 * 计算多周期并集：
	 * 存在多个rule时 以所有rule的开始时间和结束时间做并集
	 * @param ruleOps
	 */
	public static List<PeriodOp> calMultiPeriod(List<RuleOp> ruleOps) {
		// 承载结果
		final List<PeriodOp> periodOps = new ArrayList<>(16);
		// Null or empty input yields an empty list, never null.
		if (Objects.isNull(ruleOps) || ruleOps.isEmpty()) {
			return periodOps;
		}
		List<LocalDateOp> localDateOps=new ArrayList<>(16);
		for (RuleOp ruleOp : ruleOps) {
			Date startTime = ruleOp.getStartTime();
			Date endTime = ruleOp.getEndTime();
			// Date转LocalDateTime
			LocalDateTime start = null;
			if (Objects.nonNull(startTime)) {
				// Dates are cut to midnight in the system default zone, so the adjustments and
				// durations below count whole days.
				LocalDate startDay = startTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
				start = startDay.atTime(0, 0, 0, 0);
			}
			LocalDateTime end = null;
			if (Objects.nonNull(endTime)) {
				LocalDate endDay = endTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
				end = endDay.atTime(0, 0, 0, 0);
			}
			final String type = ruleOp.getType();
			final int startAdjustPeriod = ruleOp.getStartAdjustPeriod();
			final int endAdjustPeriod = ruleOp.getEndAdjustPeriod();
			final int duration = ruleOp.getDuration();
			// Start-based: a start on day 10 with startAdjustPeriod 2 and duration 3 gives days 12
			// to 14; the end is inclusive, hence duration minus 1.
			if (PeriodCalEnum.CAL_BY_STARTTIME.getValue().equals(type) && Objects.nonNull(start)) {
				LocalDateTime periodStart = start.plusDays(startAdjustPeriod);
				LocalDateTime periodEnd = periodStart.plusDays(duration-1);
				localDateOps.add(new LocalDateOp(periodStart, periodEnd));
			}else if (PeriodCalEnum.CAL_BY_ENDTIME.getValue().equals(type) && Objects.nonNull(end)) {
				// End-based: an end on day 20 with endAdjustPeriod 1 and duration 3 gives days 17
				// to 19.
				LocalDateTime periodEnd = end.plusDays(-endAdjustPeriod);
				LocalDateTime periodStart = periodEnd.plusDays(-duration+1);
				localDateOps.add(new LocalDateOp(periodStart, periodEnd));
			}else if (PeriodCalEnum.DEFAULT.getValue().equals(type) && Objects.nonNull(start)&& Objects.nonNull(end)) {
				LocalDateTime periodEnd = end.plusDays(-endAdjustPeriod);
				LocalDateTime periodStart = start.plusDays(startAdjustPeriod);
				if (periodStart.isAfter(periodEnd)) {
					localDateOps.add(new LocalDateOp(periodEnd, periodStart));
				} else {
					localDateOps.add(new LocalDateOp(periodStart, periodEnd));
				}
			}
		}
		// Sorting by start lets the merge compare each range only with the one being built.
		localDateOps.sort(Comparator.comparing(LocalDateOp::getStartTime));
		if (localDateOps.isEmpty()) {
			return periodOps;
		}
		LocalDateTime currentStartTime=localDateOps.get(0).getStartTime();
		LocalDateTime currentEndTime=localDateOps.get(0).getEndTime();
		// 依次合并相交或相邻的区间
		for (int i = 1; i < localDateOps.size(); i++) {
			LocalDateOp range = localDateOps.get(i);
			LocalDateTime beginDate = range.getStartTime();
			LocalDateTime endDate = range.getEndTime();
			// All times are midnight, so before end plus 2 days means starting no later than the
			// day after the current end. Current days 12 to 14 and a next range from day 15 merge;
			// one from day 16 closes the current period and starts a new one.
			if (beginDate.isBefore(currentEndTime.plusDays(2L))) {
				// A range fully inside the current one leaves the end unchanged.
				if (currentEndTime.isBefore(endDate)) {
					currentEndTime=endDate;
				}
			}else {
				periodOps.add(new PeriodOp(Date.from(currentStartTime.atZone(ZoneId.systemDefault()).toInstant()), Date.from(currentEndTime.atZone(ZoneId.systemDefault()).toInstant())));
				currentStartTime=beginDate;
				currentEndTime=endDate;
			}
		}
		//最后一个区间不会有交集
		periodOps.add(new PeriodOp(Date.from(currentStartTime.atZone(ZoneId.systemDefault()).toInstant()), Date.from(currentEndTime.atZone(ZoneId.systemDefault()).toInstant())));
		return periodOps;
	}

	/**
	 * 主任务进度时间轴计算 包含默认处理 入参任务单 出参期间
	 * @param bill 任务单
	 * @param rule 规则
	 */
	public static List<PeriodOp> calMainProgress(DynamicObject bill, DynamicObject rule) {
		// 承载结果
		final List<PeriodOp> periodOps = new ArrayList<>(16);
		// A null bill gives an empty list.
		if(Objects.isNull(bill)) {
			return periodOps;
		}
		// 解析规则
		List<RuleOp> ruleOps = getRuleOpByRule(rule);
		// 规则可能不存在 此处默认规则
		if (Objects.isNull(rule)) {
			ruleOps = getDefaultRules();
		}
		// 使用上一步规则 映射任务的日期
		for(RuleOp ruleOp : ruleOps) {
			ruleOp.setTimeByLabel(bill);
		}
		// 计算期间
		return calMultiPeriod(ruleOps);
	}

	public static List<RuleOp> getDefaultRules(){
		final ArrayList<RuleOp> ruleOps = new ArrayList<>(16);
		// Default type with no adjustment and duration 1, which that type does not use, reading
		// planstartdate and planenddate from the bill.
		ruleOps.add(new RuleOp(PeriodCalEnum.DEFAULT.getValue(),0,0,1,"planstartdate","planenddate"));
		return ruleOps;
	}

	public static List<RuleOp> getRuleOpByRule(DynamicObject rule) {
		// 承载结果
		final List<RuleOp> ruleOps = new ArrayList<>(16);
		// 规则不存在时返回空列表
		if (Objects.isNull(rule)) {
			return ruleOps;
		}
		//基础规则
		DynamicObjectCollection entrys = rule.getDynamicObjectCollection("timebillentry");
		for (DynamicObject entry : entrys) {
			final String type = entry.getString("scheduletype");
			final String startTime = entry.getString("starttime");
			final int startAdjustPeriod = entry.getInt("startadjustperiod");
			final int duration = entry.getInt("duration");
			final String endTime = entry.getString("endtime");
			final int endAdjustPeriod = entry.getInt("endadjustperiod");
			// Arguments follow RuleOp's order: type, start adjust, end adjust, duration, start
			// label, end label.
			ruleOps.add(new RuleOp(type, startAdjustPeriod, endAdjustPeriod, duration, startTime, endTime));
		}
		return ruleOps;
	}

}
