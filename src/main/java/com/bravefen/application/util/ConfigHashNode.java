package com.bravefen.application.util;

/**
 * One key and value of a hash variable in a ConfigList.
 */
public class ConfigHashNode
	{
	/**
	 * saveList() writes only key and value; the variable name comes from the entry.
	 */
	private String name;
	private String key;
	private String value;

	public ConfigHashNode(String name, String key, String value)
		{
		this.name = name;
		this.key = key;
		this.value = value;
		}

	public String getName()
		{
		return name;
		}

	public String getKey()
		{
		return key;
		}

	public String getValue()
		{
		return value;
		}
	}
