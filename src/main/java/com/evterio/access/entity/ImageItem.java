/*
 * Plain mutable holder whose isSelected flag the adapters change in place.
 */
package com.evterio.access.entity;

/**
 * 相册中的一张图片
 */
public class ImageItem {

	public String imagePath;

	/** 是否已选 */
	public boolean isSelected = false;
}
