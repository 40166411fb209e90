package com.bravefen.application.util;

/**
 * The user object of a node in a ConfigList tree (such as servergroup): a leaf
 * (CONFIG_LEAF, "name key = value") or a group (CONFIG_GROUP, "name key { ... }").
 */
public class ConfigTreeNode
	{
	private String name;
	private String key;
	private String value;
	private int type;

	public ConfigTreeNode(String name, String key, String value, int type)
		{
		this.name = name;
		this.key = key;
		this.value = value;
		this.type = type;
		}

	/**
	 * Leaves the value null, as a group holds child nodes rather than a value.
	 */
	public ConfigTreeNode(String name, String key, int type)
		{
		this(name, key, null, type);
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

	public int getType()
		{
		return type;
		}

	/**
	 * A tree node holding this object is labelled by its key alone; the name and value are not
	 * shown.
	 */
	public String toString()
		{
		return key;
		}
	}
