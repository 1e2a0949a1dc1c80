/*
 * Holds one function entry of a module as plain fields set and read through getters and setters,
 * all of them strings except the int newmag. The fixed serialVersionUID keeps Java serialization
 * of instances tied to this field layout. compareTo orders entries by fsort as a number, so
 * sorting a list of them puts lower sort values first, with entries that have no sort value last.
 * Of the three constructors, one sets only ftitle and one sets fid and ftitle; each leaves the
 * other fields null and newmag 0.
 */
package com.garmefen.pubcloud.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 模块内功能
 * 
 */
public class ModuleFunc implements Serializable, Comparable<ModuleFunc> {

	/** 默认序列化ID */
	private static final long serialVersionUID = 1L;
	// /////////////////////////////////模块功能属性////////////////////////////

	/** 功能ID */
	private String fid;

	/** 功能标题 */
	private String ftitle;

	/** 英文标题 */
	private String enftitle;
	/** 封面图标 */
	private String ficon;

	/** 版本 */
	private String fversion;

	/** 状态 */
	private String fstatus;
	/** 排序 */
	private String fsort;

	/** 新消息 */
	private int newmag;
	/** 离线资源包 */
	private String zip;
	/** key值 */
	private String K2;
	/** 服务器zip版本号 */
	private String zipver;
	/** 功能接口 */
	private String interfaceUrl;
	
	private String funckey;

	// ///////////////////////////////////////////////////////////////////

	public ModuleFunc() {

	}

	public ModuleFunc(String ftitle) {

		this.ftitle = ftitle;
	}

	public ModuleFunc(String fid, String ftitle) {

		this.fid = fid;
		this.ftitle = ftitle;
	}

	public String getFsort() {
		return fsort;
	}

	public void setFsort(String fsort) {
		this.fsort = fsort;
	}

	public String getFstatus() {
		return fstatus;
	}

	public void setFstatus(String fstatus) {
		this.fstatus = fstatus;
	}

	public int getNewmag() {
		return newmag;
	}

	public void setNewmag(int newmag) {
		this.newmag = newmag;
	}

	public String getFversion() {
		return fversion;
	}

	public void setFversion(String fversion) {
		this.fversion = fversion;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getK2() {
		return K2;
	}

	/**
	 * The parameter is named k2 while the field is K2; the assignment writes the field.
	 */
	public void setK2(String k2) {
		K2 = k2;
	}

	public String getFtitle() {
		return ftitle;
	}

	public void setFtitle(String ftitle) {
		this.ftitle = ftitle;
	}

	public String getZipver() {
		return zipver;
	}

	public void setZipver(String zipver) {
		this.zipver = zipver;
	}

	public String getFicon() {

		return ficon;
	}

	public void setFicon(String ficon) {

		this.ficon = ficon;
	}

	public String getEnftitle() {
		return enftitle;
	}

	public void setEnftitle(String enftitle) {
		this.enftitle = enftitle;
	}

	public String getFunckey() {
		return funckey;
	}

	public void setFunckey(String funckey) {
		this.funckey = funckey;
	}

	public String getInterfaceUrl() {
		return interfaceUrl;
	}

	public void setInterfaceUrl(String interfaceUrl) {
		this.interfaceUrl = interfaceUrl;
	}

	@Override
	public int compareTo(ModuleFunc another) {
		// 按照模块的排序进行排序
		int value = 0;
		// Same rule as Module: an empty or null fsort sorts after every numeric one, and two of
		// them compare as equal.
		if (!TextUtils.isEmpty(getFsort()) && !TextUtils.isEmpty(another.getFsort())) {
			// Both strings must parse as int, or Integer.parseInt throws NumberFormatException;
			// comparing numbers puts "2" before "10", where comparing the strings would put "10"
			// first.
			Integer sort1 = Integer.parseInt(getFsort());
			Integer sort2 = Integer.parseInt(another.getFsort());
			value = sort1.compareTo(sort2);
		} else {
			// Boolean.compare orders false before true, so "5" against "" gives compare(false,
			// true) = -1 and the entry with a value comes first.
			value = Boolean.compare(TextUtils.isEmpty(getFsort()), TextUtils.isEmpty(another.getFsort()));
		}

		return value;
	}

}
