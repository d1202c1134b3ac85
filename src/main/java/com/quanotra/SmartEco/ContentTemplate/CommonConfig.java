/*
 * Turns a DOM element tree into nested configuration. Each child element whose content is at most
 * one text node becomes a string appended under its tag name in this map, so repeated tags build a
 * list. Any other child element is parsed recursively into its own CommonConfig, kept in a
 * separate map and reached through getConfig. Typed getters read a key's string list and convert
 * every entry. They fall back to the caller's default when the key is absent or its list is empty,
 * and for numbers also when any entry fails to parse.
 */
package com.quanotra.SmartEco.ContentTemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Common configuration collection
 * 
 * Data structure with added functionality for
 * retrieving configuration to be used in the
 * content template framework
 * 
 */
public class CommonConfig extends LinkedHashMap<String, ArrayList<String>> {
	
	/**
	 * Nested configurations keyed by element name; a second element with the same name replaces
	 * the first here, whereas value keys accumulate.
	 */
	private final Map<String, CommonConfig> mConfigMap;
	
	
	public CommonConfig() {
		super();
		mConfigMap = new LinkedHashMap<String, CommonConfig>();
	}
	
	
	public CommonConfig(Node root) {
		this();
		parse(root);
	}
	
	
	public String getString(String key) {
		return getString(key, null);
	}
	
	
	public String getString(String key, String defValue) {
		List<String> defValueList = new ArrayList<String>();
		defValueList.add(defValue);
		// Only the first value is returned; an absent key yields defValue through the one-element
		// default list, so getString(key) gives null.
		return getStringList(key, defValueList).get(0);
	}
	
	
	public List<String> getStringList(String key, List<String> defValue) {
		List<String> value = get(key);
		return (value == null || value.isEmpty() ? defValue : value);
	}
	
	
	public boolean getBoolean(String key, boolean defValue) {
		List<Boolean> defValueList = new ArrayList<Boolean>();
		defValueList.add(defValue);
		return getBooleanList(key, defValueList).get(0);
	}
	
	
	public List<Boolean> getBooleanList(String key, List<Boolean> defValue) {
		List<String> value = get(key);
		List<Boolean> result = new ArrayList<Boolean>();
		
		if (value == null || value.isEmpty()) {
			result = defValue;
		} else {
			for(String s: value) {
				// Any text other than "true" in any letter case, such as "yes" or "1", becomes
				// false rather than falling back to the default.
				result.add(s.equalsIgnoreCase("true"));
			}
		}
		
		return result;
	}
	
	
	public int getInt(String key, int defValue) {
		List<Integer> defValueList = new ArrayList<Integer>();
		defValueList.add(defValue);
		return getIntList(key, defValueList).get(0);
	}
	
	
	public List<Integer> getIntList(String key, List<Integer> defValue) {
		List<String> value = get(key);
		List<Integer> result = new ArrayList<Integer>();
		
		if (value == null || value.isEmpty()) {
			result = defValue;
		} else {
			try {
				for(String s: value) {
					result.add(Integer.parseInt(s));
				}
			} catch(NumberFormatException e) {
				result = defValue;
			}
		}
		
		return result;
	}
	
	
	public float getFloat(String key, float defValue) {
		List<Float> defValueList = new ArrayList<Float>();
		defValueList.add(defValue);
		return getFloatList(key, defValueList).get(0);
	}
	
	
	public List<Float> getFloatList(String key, List<Float> defValue) {
		List<String> value = get(key);
		List<Float> result = new ArrayList<Float>();
		
		if (value == null || value.isEmpty()) {
			result = defValue;
		} else {
			try {
				for(String s: value) {
					result.add(Float.parseFloat(s));
				}
			} catch(NumberFormatException e) {
				result = defValue;
			}
		}
		
		return result;
	}
	
	
	public CommonConfig getConfig(String key) {
		return mConfigMap.get(key);
	}
	
	
	@SuppressWarnings("serial")
	public static class ConfigurationException extends Exception {}
	
	
	public void parse(Node root) { 
		for(int i = 0; i < root.getChildNodes().getLength(); i++) {
			Node node = root.getChildNodes().item(i);
			
			// Text, comment and other non-element children of root, such as whitespace between
			// tags, are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String key = node.getNodeName();
				
				if (isValue(node)) {
					String value = node.getTextContent();
					ArrayList<String> v = get(key);
					if (v == null) {
						v = new ArrayList<String>();
					}
					v.add(value);
					put(key, v);
				} else {
					CommonConfig config = new CommonConfig();
					config.parse(node);
					mConfigMap.put(key, config);
				}
			}
		}
	}
	
	
	/**
	 * A value element has no children, as <Id/> giving "", or exactly one text child; a single
	 * CDATA or comment child sends it down the nested branch instead.
	 */
	private boolean isValue(Node node) {
		return (node.getChildNodes().getLength() <= 1 && 
				 	(node.getChildNodes().getLength() != 1 || 
				   	node.getChildNodes().item(0).getNodeType() == Node.TEXT_NODE));
	}
	
	
	@Override
	public boolean containsKey(Object key) {
		// Also reports names of nested configurations, although get still returns null for them.
		return (mConfigMap.containsKey(key) ? true : super.containsKey(key));
	}
}
