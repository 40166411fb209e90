package com.bravefen.application.util;

/**
 * One element of an array variable in a ConfigList.
 */
public class ConfigArrayNode
	{
	/**
	 * saveList() writes only data; the name comes from the entry.
	 */
	private String name;
	private String data;

	public ConfigArrayNode(String name, String data)
		{
		this.name = name;
		this.data = data;
		}

	public String getName()
		{
		return name;
		}

	public String getData()
		{
		return data;
		}
	}
