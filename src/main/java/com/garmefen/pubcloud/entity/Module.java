package com.garmefen.pubcloud.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 模块
 * 
 */
public class Module implements Serializable, Comparable<Module> {
	/** 默认序列化ID */
	private static final long serialVersionUID = 1L;

	private String mId;

	// ///////////////////////////模块属性///////////////////////////////////
	/** 模块标题 */
	private String moduleTitle;
	/** 模块内的功能 */
	private List<ModuleFunc> moduleFuncs;
	/* 排序 */
	private String mSort;

	public Module() {
	}

	public Module(String moduleTitle, List<ModuleFunc> moduleFuncs) {
		this.moduleTitle = moduleTitle;
		this.moduleFuncs = moduleFuncs;
	}

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getModuleTitle() {
		return moduleTitle;
	}

	public void setModuleTitle(String moduleTitle) {
		this.moduleTitle = moduleTitle;
	}

	public List<ModuleFunc> getModuleFuncs() {
		return moduleFuncs;
	}

	public void setModuleFuncs(List<ModuleFunc> moduleFuncs) {
		this.moduleFuncs = moduleFuncs;
	}

	public String getmSort() {
		return mSort;
	}

	public void setmSort(String mSort) {
		this.mSort = mSort;
	}

	@Override
	public int compareTo(Module another) {
		// 按照模块的排序进行排序
		int value = 0;
		// Numeric order applies when both sort strings are non-empty; a null or empty one sorts
		// after every numeric one, and two of them compare as equal, so unsorted modules keep
		// their relative places under a stable sort.
		if (!TextUtils.isEmpty(getmSort()) && !TextUtils.isEmpty(another.getmSort())) {
			// Integer.parseInt throws NumberFormatException for any non-numeric sort value, such
			// as "1a", which aborts the whole sort.
			Integer sort1 = Integer.parseInt(getmSort());
			Integer sort2 = Integer.parseInt(another.getmSort());
			value = sort1.compareTo(sort2);
		} else {
			value = Boolean.compare(TextUtils.isEmpty(getmSort()), TextUtils.isEmpty(another.getmSort()));
		}

		return value;
	}

}
