/*
 * Plain holder for three string settings: a function address, a zip version and a zip address,
 * each set and read as it stands with no checks.
 */
package com.garmefen.pubcloud.entity;

/**
 * 系统数据字典
 * 
 */
public class CommonInfo {
	
	private String funcIpAddress;
	private String zipVersion;
	private String zipAddress;
	
	
	
	public String getFuncIpAddress() {
		return funcIpAddress;
	}
	public void setFuncIpAddress(String funcIpAddress) {
		this.funcIpAddress = funcIpAddress;
	}
	public String getZipVersion() {
		return zipVersion;
	}
	public void setZipVersion(String zipVersion) {
		this.zipVersion = zipVersion;
	}
	public String getZipAddress() {
		return zipAddress;
	}
	public void setZipAddress(String zipAddress) {
		this.zipAddress = zipAddress;
	}
	
}
