/*
 * Plain mutable holder for one project's field values: ChangeProjectAuditServiceEvent fills it
 * from a pmpd_project row and writes it onto bd_project and pmts_wbs records. It has no logic or
 * validation, so every field starts null (0 for the two int day counts) and each setter stores its
 * argument as given.
 */
package kd.pmc.event.project.changeproject;

import java.util.Date;

/**
 * 项目变更单以及其关联项目字段信息
 *
 */
public class ProjectChangeFields {

	private String number;
	private String name;
	/**
	 * Planned dates and day count come from planstartdate, planfinshdate and planperiod and are
	 * written to both the project record and its WBS rows.
	 */
	private Date planBeginDate;
	private Date planEndDate;
	private int planDays;
	/**
	 * Expected dates and day count come from expstartdate, expfinshdate and estperiod and are
	 * copied only to WBS rows.
	 */
	private Date expectBeginDate;
	private Date expectEndDate;
	private int expectDays;
	/**
	 * These Long fields hold ids read with getLong; profitcenter is the only one written to the
	 * project record but not to WBS rows.
	 */
	private Long accountorg;
	private Long profitcenter;
	private Long currency;
	private Long exratetable;
	/**
	 * The carry methods and exchange type are kept as plain strings and copied across unchanged.
	 */
	private String costcarrymethod;
	private String feecarrymethod;
	private String exchangetype;

	public Long getProfitcenter() {
		return profitcenter;
	}

	public void setProfitcenter(Long profitcenter) {
		this.profitcenter = profitcenter;
	}

	public String getExchangetype() {
		return exchangetype;
	}

	public void setExchangetype(String exchangetype) {
		this.exchangetype = exchangetype;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getPlanBeginDate() {
		return planBeginDate;
	}

	public void setPlanBeginDate(Date planBeginDate) {
		this.planBeginDate = planBeginDate;
	}

	public Date getPlanEndDate() {
		return planEndDate;
	}

	public void setPlanEndDate(Date planEndDate) {
		this.planEndDate = planEndDate;
	}

	public int getPlanDays() {
		return planDays;
	}

	public void setPlanDays(int planDays) {
		this.planDays = planDays;
	}

	public Date getExpectBeginDate() {
		return expectBeginDate;
	}

	public void setExpectBeginDate(Date expectBeginDate) {
		this.expectBeginDate = expectBeginDate;
	}

	public Date getExpectEndDate() {
		return expectEndDate;
	}

	public void setExpectEndDate(Date expectEndDate) {
		this.expectEndDate = expectEndDate;
	}

	public int getExpectDays() {
		return expectDays;
	}

	public void setExpectDays(int expectDays) {
		this.expectDays = expectDays;
	}

	public Long getAccountorg() {
		return accountorg;
	}

	public void setAccountorg(Long accountorg) {
		this.accountorg = accountorg;
	}

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	public String getCostcarrymethod() {
		return costcarrymethod;
	}

	public void setCostcarrymethod(String costcarrymethod) {
		this.costcarrymethod = costcarrymethod;
	}

	public String getFeecarrymethod() {
		return feecarrymethod;
	}

	public void setFeecarrymethod(String feecarrymethod) {
		this.feecarrymethod = feecarrymethod;
	}

	public Long getExratetable() {
		return exratetable;
	}

	public void setExratetable(Long exratetable) {
		this.exratetable = exratetable;
	}

}
