/*
 * Keeps one shared registry of plugins, keyed by the name each plugin reports, and routes bridge
 * calls to them. loadPlugins fills the registry once with a fixed built-in set. loadPlugin adds or
 * replaces a single plugin and initialises it. unloadPlugins destroys every registered plugin and
 * then empties the map. exec parses the JSON argument string first, then finds the plugin and
 * hands it the method name, the parsed object and the caller; lookup and runtime failures come
 * back through the caller's failure callback.
 */
package com.selvono.cagr.app.plugin;

import com.selvono.cagr.app.LogUtil;
import com.selvono.cagr.app.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件管理类
 *
 */
public class PluginManager {
	private static final String TAG = "PluginManager";
	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object.
	 */
	private static PluginManager instance = new PluginManager();
	/**
	 * A put under an existing name replaces the earlier entry, so two plugins reporting the same
	 * getName leave only the later one.
	 */
	private HashMap<String, Plugin> pluginMap = new HashMap<String, Plugin>();

	private PluginManager() {

	}

	public static PluginManager getInstance() {
		return instance;
	}

	/**
	 * 加载所有插件
	 */
	public void loadPlugins() {
		// Any entry at all skips the whole built-in set, including one added earlier through
		// loadPlugin. Unlike loadPlugin, plugins registered here do not get init() called.
		if (pluginMap.isEmpty()) {
			// 加载跳转插件
			Plugin appPlugin = new AppPlugin();
			pluginMap.put(appPlugin.getName(), appPlugin);
			// 加载aviewerPlugin
			Plugin aviewerPlugin = new AviewerPlugin();
			pluginMap.put(aviewerPlugin.getName(), aviewerPlugin);
			// 加载日历插件
			Plugin calendarPlugin = new CalendarPlugin();
			pluginMap.put(calendarPlugin.getName(), calendarPlugin);
			// 加载设备插件
			Plugin devicePlugin = new DevicePlugin();
			pluginMap.put(devicePlugin.getName(), devicePlugin);
			// 加载图片插件
			Plugin imagePlugin = new ImagePlugin();
			pluginMap.put(imagePlugin.getName(), imagePlugin);
			// 加载imgviewer插件
			Plugin imgviewerPlugin = new ImgviewerPlugin();
			pluginMap.put(imgviewerPlugin.getName(), imgviewerPlugin);
			// 加载二维码插件
			Plugin qcodePlugin = new QcodePlugin();
			pluginMap.put(qcodePlugin.getName(), qcodePlugin);
			// 加载用户信息插件
			Plugin userPlugin = new UserPlugin();
			pluginMap.put(userPlugin.getName(), userPlugin);
			// 加载支付插件
			Plugin payPlugin = new PayPlugin();
			pluginMap.put(payPlugin.getName(), payPlugin);
		}
	}

	/**
	 * 释放所有插件
	 */
	public void unloadPlugins() {
		// Every plugin is destroyed before the map forgets it.
		for (Plugin p : pluginMap.values()) {
			p.destroy();
		}
		pluginMap.clear();
	}

	/**
	 * 加载并初始化单个插件
	 *
	 */
	public void loadPlugin(Plugin p) {
		// Registration happens before init, so the plugin is already reachable by name while it
		// initialises.
		pluginMap.put(p.getName(), p);
		p.init();
	}

	public Plugin getPlugin(String pluginName) {
		// Returns null for an unknown name.
		return pluginMap.get(pluginName);
	}

	/**
	 * 调用方法
	 *
	 * @param pluginName
	 *            插件名
	 * @param method
	 *            方法名
	 * @param json
	 *            参数json表达式
	 * @param caller
	 *            调用者
	 */
	public void exec(String pluginName, String method, String json,
					 EnableCaller caller) {
		JSONObject jsonObj = null;
		try {
			// On malformed JSON the caller gets only a toast and no callback, since there is no
			// parsed object to hand back.
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {
			ToastUtil.showToast(caller.getEnableCallerContext(), "Json 格式错误!");
			return;
		}
		Plugin p = pluginMap.get(pluginName);
		LogUtil.d(TAG, "exec(" + pluginName + "," + method + ")");
		if (p == null) {
			LogUtil.e(TAG, "can't find plugin:" + pluginName);
			// The parsed request object is passed back with the message so the caller can match
			// the reply to its request.
			caller.fCallback(jsonObj, "plugin not found.");
		} else {
			// Any exception from doMethod, including runtime ones, is logged and turned into a
			// failure callback carrying its message.
			try {
				p.doMethod(method, jsonObj, caller);
			} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
				caller.fCallback(jsonObj, "plugin internal error:"
						+ e.getMessage());
			}
		}
	}
}
