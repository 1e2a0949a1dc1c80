/*
 * Holds two JSON arrays, kept under the names mDatas and fDatas, with a getter and a setter for
 * each.
 */
package com.garmefen.pubcloud.entity;

import org.json.JSONArray;

public class AccountData {

	private JSONArray mDatas;
	private JSONArray fDatas;

	public JSONArray getmDatas() {
		return mDatas;
	}

	public void setmDatas(JSONArray mDatas) {
		this.mDatas = mDatas;
	}

	public JSONArray getfDatas() {
		return fDatas;
	}

	public void setfDatas(JSONArray fDatas) {
		this.fDatas = fDatas;
	}

}
