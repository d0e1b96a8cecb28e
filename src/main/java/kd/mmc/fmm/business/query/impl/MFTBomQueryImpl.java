/*
 * Supplies the entity key "pdm_mftbom" and the field lists for a query built on MmcBizQueryImpl.
 * getSelectProperties and selectIdProperties build the same comma-separated list of header fields,
 * replacement fields, auxiliary property and processentry rows. getSelectProperties2 builds a
 * separate list of status, processroute, bom and qtyentry fields.
 */
package kd.mmc.fmm.business.query.impl;

import kd.bos.ext.mmc.business.query.IMmcBizQuery;
import kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl;

public class MFTBomQueryImpl extends MmcBizQueryImpl implements IMmcBizQuery {
	
	@Override
	public String getSelectProperties() {
		// Every name ends with a comma except the last, so a new field must follow that rule to
		// keep the list well formed.
		StringBuilder sf = new StringBuilder();
		sf.append("id,");                             //ID
        sf.append("createorg,");
		sf.append("number,");                             //工艺编号 pdm_mftbom
		sf.append("name,"); 							  //工艺名称 pdm_mftbom
    	sf.append("version,");							  //工艺版本 pdm_mftbom
    	sf.append("status,");                             //工艺状态  pdm_mftbom
    	sf.append("enable,");							  //工艺有效
    	// 主要工艺
    	sf.append("ismainprocess,");
    	// 产品类型
    	sf.append("processtype,");
    	// 物料
    	sf.append("material,");
        // 替代关系
        sf.append("routereplace,");
		//替代编号
		sf.append("routereplacenum,");
		//替代名称
		sf.append("routereplacename,");
		//替代版本ID
		sf.append("routereplaceid,");
		//替代版本
		sf.append("routereplaceentity,");
		//辅助属性
    	sf.append("auxproperty,");
    	// 分录信息
    	sf.append("processentry,");                   //工序
    	// Dotted names such as processentry.seq select fields of the processentry entry rows, not
    	// header fields.
    	sf.append("processentry.headunit,");		  //工序号头单位
    	sf.append("processentry.seq,");				  //工序排序号
    	sf.append("processentry.parent,");      //父序号
    	sf.append("processentry.operationno,");          //工序号
    	sf.append("processentry.workcenter,");   				 //工作中心
        // The final field carries no trailing comma.
        sf.append("processentry.supplier");
		return sf.toString();
	}
	
	/**
	 * The entity key returned for this query.
	 */
	public String getKeyEntityID() {
		return "pdm_mftbom";
	}
	
	/**
	 * Produces exactly the same list as getSelectProperties, so any field change has to be made in
	 * both methods to keep them aligned.
	 */
	protected String selectIdProperties() {
		StringBuilder sf = new StringBuilder();
		sf.append("id,");                             //ID
		sf.append("createorg,");
		sf.append("number,");                             //工艺编号 pdm_mftbom
		sf.append("name,");                                // 工艺名称pdm_mftbom
		sf.append("version,");							//工艺版本 pdm_mftbom
		sf.append("status,");                             //工艺状态  pdm_mftbom
		sf.append("enable,");                           //工艺有效
		// 主要工艺
		sf.append("ismainprocess,");
		// 产品类型
		sf.append("processtype,");
		// 物料
		sf.append("material,");
        // 替代关系
        sf.append("routereplace,");
		//替代编号
		sf.append("routereplacenum,");
		//替代名称
		sf.append("routereplacename,");
		//替代版本ID
		sf.append("routereplaceid,");
		//替代版本
		sf.append("routereplaceentity,");
		//辅助属性
		sf.append("auxproperty,");
		// 分录信息
		sf.append("processentry,");                   //工序
		sf.append("processentry.headunit,");          //工序号头单位
		sf.append("processentry.seq,");               //工序排序号
		sf.append("processentry.parent,");      //父序号
		sf.append("processentry.operationno,");          //工序号
		sf.append("processentry.workcenter,");          //工作中心
        // The final field carries no trailing comma.
        sf.append("processentry.supplier");
		return sf.toString();
	}
	/**
	 * A different field set from the two lists above, reading referenced route and BOM fields plus
	 * qtyentry rows.
	 */
	public String getSelectProperties2() {
			StringBuilder sf = new StringBuilder();
			sf.append("id,");                             //ID
			sf.append("status,");//状态
			sf.append("enable,");	//有效状态
			sf.append("processroute,");	//工艺
			// The dotted path reads the enable flag of the referenced route, not of this record.
			sf.append("processroute.enable,");	//工艺有效性
			sf.append("bom,");	//BOM
			sf.append("bom.enable,");	//BOM有效性
			sf.append("bom.type,");	//类型
			//产出物明细
			sf.append("qtyentry.qtyentrymaterial,");	//物料编码
			sf.append("qtyentry.qtyentrybatchstartqty,");	//批量范围从
			sf.append("qtyentry.qtyentrybatchendqty,");	//批量范围到
			sf.append("qtyentry.qtyentryqtynumerator,");	//分子
			sf.append("qtyentry.qtyentryqtydenominator,");	//分母
			sf.append("qtyentry.qtyentryisstepfix,");	//是否固定损耗
			sf.append("qtyentry.qtyentryfixscrap,");	//固定损耗
			// The final field carries no trailing comma.
			sf.append("qtyentry.qtyentryscraprate");	//损耗率
		return sf.toString();
	}
}
