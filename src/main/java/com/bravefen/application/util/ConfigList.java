package com.bravefen.application.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Each entry in data is a Vector of [name, Integer type] plus a third slot holding the value once
 * one is set. An entry with only two slots is declared but empty. get() answers for it with a
 * fresh default, and saveList() skips it.
 */
public class ConfigList
	{
	// Config list types.
	public static final int CONFIG_SCALAR = 0;
	public static final int CONFIG_ARRAY = 1;
	public static final int CONFIG_HASH = 2;
	public static final int CONFIG_SINGLEOBJECT = 3;
	public static final int CONFIG_INDEFOBJECT = 4;
	public static final int CONFIG_OBJECT = 5;
	public static final int CONFIG_TREE = 6;
	// Line types for treenodes.
	public static final int CONFIG_LEAF = 7;
	public static final int CONFIG_GROUP = 8;

	// All data in the ConfigList is stored in this vector.
	private Vector data = new Vector();
	// The name assigned to this particular object.  Used only in CONFIG_SINGLEOBJECT's and CONFIG_INDEFOBJECT's.
	private String name = null;
	// Log to write errors to.
	private Logger rspLog;

	// Default constructor.
	public ConfigList()
		{
		this.rspLog = null;
		}

	// Alternate constructor allowing log to be set at construction time.
	public ConfigList(Logger rspLog)
		{
		this.rspLog = rspLog;
		}

	// Get this-object's name.
	public String getName()
		{
		return this.name;
		}

	// Set this-object's name.
	public void setName(String name)
		{
		this.name = name;
		}

	// Get the data vector.
	public Vector getData()
		{
		return(data);
		}

	// Set the data vector.  Use with care.
	public void setData(Vector v)
		{
		data = v;
		}

	// Log errors to the supplied log file.
	public void log(Logger log, int type, String msg)
		{
		if(log != null)
			{
			log.log(type, msg);
			}
		}

	// Get an empty copy of this ConfigList.
	public ConfigList emptyCopy()
		{
		Enumeration e = this.data.elements();
		ConfigList rc = new ConfigList(this.rspLog);
		while(e.hasMoreElements())
			{
			Vector current = (Vector)e.nextElement();
			int type = ((Integer)current.elementAt(1)).intValue();
			switch(type)
				{
				case CONFIG_SCALAR:
				case CONFIG_ARRAY:
				case CONFIG_HASH:
				case CONFIG_TREE:
					// Simple types: scalars, arrays, hashes, trees.
					rc.add(((Integer)current.elementAt(1)).intValue(), (String)current.firstElement());
					break;
				case CONFIG_SINGLEOBJECT:
					// Recurse with a CONFIG_SINGLEOBJECT.
					rc.add(type, (String)current.firstElement());
					// The copy recurses so nested declarations are kept, but any values are
					// dropped.
					ConfigList single = ((ConfigList)current.elementAt(2)).emptyCopy();
					single.setName((String)current.firstElement());
					rc.set((String)current.firstElement(), single);
					break;
				case CONFIG_INDEFOBJECT:
					// Unlike a single object, no child list is set here, so the copy's entry has
					// no data until set() is called.
					rc.add(type, (String)current.firstElement());
					break;
				case CONFIG_OBJECT:
					// Recurse with a CONFIG_OBJECT.
					rc.add(CONFIG_OBJECT, (String)current.firstElement());
					// Only the first element (the template) is copied, so a copied CONFIG_OBJECT
					// starts with one unnamed instance, the same as a fresh add().
					ConfigList thislist = ((ConfigList)((Vector)current.elementAt(2)).firstElement()).emptyCopy();
					Vector wrapper = new Vector();
					wrapper.add(thislist);
					rc.set((String)current.firstElement(), wrapper);
					break;
				}
			}
		return(rc);
		}

	// Add an element to the ConfigList.  Type is specified by using the ConfigList static finals defined above, e.g. ConfigList.CONFIG_OBJECT.
	// Name is the object name, for example "Processor" in "Processor warp { speed = 9 }".
	// Return value *could be* an auto-created child-object to work with, as in the case of CONFIG_OBJECT, CONFIG_SINGLEOBJECT, CONFIG_INDEFOBJECT.
	// Return value may thus be null.
	public Object add(int type, String name)
		{
		// Object types get a child ConfigList. SINGLEOBJECT and INDEFOBJECT store it directly and
		// name it now. CONFIG_OBJECT stores it unnamed inside a wrapper Vector, where it acts as
		// the template for later named instances.
		if(type == CONFIG_SINGLEOBJECT || type == CONFIG_OBJECT || type == CONFIG_INDEFOBJECT)
			{
			ConfigList newobj = new ConfigList(rspLog);
			Vector newelement = new Vector();
			newelement.add(name);
			newelement.add(new Integer(type));
			if(type == CONFIG_SINGLEOBJECT || type == CONFIG_INDEFOBJECT)
				{
				newobj.setName(name);
				newelement.add(newobj);
				data.add(newelement);
				}
			else
				{
				Vector wrapper = new Vector();
				wrapper.add(newobj);
				newelement.add(wrapper);
				data.add(newelement);
				}
			return(newobj);
			}
		else if(type == CONFIG_SCALAR || type == CONFIG_ARRAY || type == CONFIG_HASH || type == CONFIG_TREE)
			{
			Vector newelement = new Vector();
			newelement.add(name);
			newelement.add(new Integer(type));
			data.add(newelement);
			}
		return(null);
		}

	// Parse a file, load data into this ConfigList object.
	// True on success, false on failure.
	public boolean parse(String filename)
		{
		ConfigList current = null;
		Vector list = new Vector();
		Vector tree = new Vector();
		list.add(this);
		boolean needopen = false;
		int linenum = 0;
		String buffer = new String("");
		BufferedReader in;
		boolean retval = true;

		try
			{
			in = new BufferedReader(new FileReader(filename));
			}
		catch(IOException e)
			{
			this.log(this.rspLog, Logger.LOGTYPE_ERROR, "Unable to open file: " + e.toString());
			return(false);
			}

		while(true)
			{
			String val;

			try
				{
				val = in.readLine();
				}
			catch(IOException e)
				{
				this.log(this.rspLog, Logger.LOGTYPE_ERROR, "Unable to read file: " + e.toString());
				try
					{
					in.close();
					}
				catch(IOException ce)
					{
					}
				return(false);
				}

			linenum++;

			// Did we hit EOF?
			if(val == null)
				{
				try
					{
					in.close();
					}
				catch(IOException e)
					{
					}
				// retval turns false on any bad line, but parsing continues, so the returned flag
				// covers the whole file.
				return(retval);
				}

			// Is this line a comment?
			int pound = val.indexOf('#');
			if(pound == 0)
				{
				continue;
				}
			else if(pound != -1)
				{
				val = val.substring(0, pound);
				}

			// Remove all leading/trailing whitespace.
			String clean = this.removeWhitespace(val);
			// removeWhitespace returns null for a line of only spaces or tabs, so that case counts
			// as blank too.
			if(clean == null || clean.length() == 0)
				{
				continue;
				}
			else
				{
				val = clean;
				}

			// Does this line have an equal sign?  (Only works within the object.  Shouldn't work in the definition.)
			int pos = val.indexOf('=');
			if(pos != -1)
				{
				// An assignment is not allowed between a header and its `{`.
				if(needopen)
					{
					this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Expected {");
					retval = false;
					continue;
					}

				// Split the line.
				String tempname = val.substring(0, pos);
				String tempval = val.substring(pos + 1, val.length());
				tempname = this.removeWhitespace(tempname);
				tempval = this.removeWhitespace(tempval);

				if(tempname.length() == 0)
					{
					this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Equal sign with no variable name");
					retval = false;
					continue;
					}
				else if(tempval.length() == 0)
					{
					this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Equal sign with no value");
					retval = false;
					continue;
					}

				// Is this a hash?
				pos = tempname.indexOf(' ');
				if(pos == -1)
					{
					pos = tempname.indexOf('\t');
					}
				String nodekey;
				if(pos != -1)
					{
					int open = 0;
					for(int count=0; count < pos; count++)
						{
						if(tempname.charAt(count) == '\'' || tempname.charAt(count) == '"' || tempname.charAt(count) == '(')
							{
							open++;
							}
						}

					// A space or tab splits off a hash key only when an even number of quote or
					// '(' characters comes before it. In `drive C = x` the count is 0, so the key
					// is "C". In `"my drive" = x` the count is 1, so the whole left side stays the
					// name and there is no key.
					if(open % 2 == 0)
						{
						nodekey = this.removeWhitespace(tempname.substring(pos, tempname.length()));
						tempname = tempname.substring(0, pos);
						}
					else
						{
						// Not undef because this genuinely might not have a key.
						nodekey = new String();
						}
					}
				else
					{
					// Not undef because this genuinely might not have a key.
					nodekey = new String();
					}

				int vartype;
				// While a tree block is open, every assignment becomes a leaf under the innermost
				// group and never touches the list stack.
				if(!tree.isEmpty())
					{
					if(nodekey.length() == 0)
						{
						this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": A tree leaf must be a hash");
						retval = false;
						continue;
						}

					((DefaultMutableTreeNode)tree.lastElement()).add(new DefaultMutableTreeNode(new ConfigTreeNode(tempname, nodekey, tempval, CONFIG_LEAF)));
					}
				else
					{
					// Check for the variable's type.
					if(((ConfigList)list.lastElement()).get(tempname) == null)
						{
						// Variable doesn't exist.  Is it an auto-creation?
						// If it is, add an auto-created scalar.
						if((current != null))
							{
							current.add(CONFIG_SCALAR, tempname);
							}
						else
							{
							this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Unrecognized variable " + tempname);
							retval = false;
							continue;
							}
						}
					else if(current != null && ((ConfigList)list.lastElement()).getType(tempname) == ConfigList.CONFIG_SCALAR)
						{
						// A scalar seen again inside an auto-creating object is converted into an array holding its existing value,
						// so the new value gets appended to it. A declared scalar with no value yet just takes the value.
						Enumeration i = ((ConfigList)list.lastElement()).getData().elements();
						while(i.hasMoreElements())
							{
							Vector check = (Vector)i.nextElement();
							if(tempname.equalsIgnoreCase((String)check.firstElement()) && check.size() > 2)
								{
								check.setElementAt(new Integer(ConfigList.CONFIG_ARRAY), 1);

								ConfigArrayNode can = new ConfigArrayNode(tempname, (String)check.get(2));
								Vector canv = new Vector();
								canv.add(can);
								check.setElementAt(canv, 2);
								}
							}
						}
					// Looked up again after any auto-creation or scalar-to-array conversion above,
					// so the switch sees the updated type.
					vartype = ((ConfigList)list.lastElement()).getType(tempname);

					// Take action on the variable's type.  Assign it.
					switch(vartype)
						{
						case CONFIG_SCALAR:
							// Scalars are easy.
							((ConfigList)list.lastElement()).set(tempname, tempval);
							break;
						case CONFIG_ARRAY:
							// Arrays are a little harder.  They consist of a vector of values.
							Vector data = (Vector)((ConfigList)list.lastElement()).get(tempname);
							ConfigArrayNode node = new ConfigArrayNode(tempname, tempval);
							data.add(node);
							((ConfigList)list.lastElement()).set(tempname, data);
							break;
						case CONFIG_HASH:
							// Hashes consist of a vector of hash nodes.
							if(nodekey.length() == 0)
								{
								this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": No key to go with variable " + tempname);
								retval = false;
								continue;
								}

							data = (Vector)((ConfigList)list.lastElement()).get(tempname);
							ConfigHashNode has = new ConfigHashNode(tempname, nodekey, tempval);
							data.add(has);
							((ConfigList)list.lastElement()).set(tempname, data);
							break;
						case CONFIG_OBJECT:
							// An object is an invalid thing to try to assign data to.  Give them a warning.
							this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Equal sign should not be in object definition");
							retval = false;
							break;
						default:
							this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Unknown type " + ((ConfigList)list.lastElement()).getType(tempname));
							retval = false;
							break;
						}
					}
				}
			else if(val.indexOf('{') != -1)
				{
				if(!needopen)
					{
					this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": `{' without definition");
					retval = false;
					}
				else
					{
					needopen = false;
					}
				continue;
				}
			else if(val.indexOf('}') != -1)
				{
				if(needopen)
					{
					this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Expected `{'");
					retval = false;
					continue;
					}

				// Any closing brace ends auto-creation, even one closing a block nested inside the
				// INDEFOBJECT.
				if(current != null)
					{
					current = null;
					}
				// Tree groups are closed before objects, because a tree's blocks are always
				// innermost while it is open.
				if(!(tree.isEmpty()))
					{
					tree.remove(tree.size() - 1);
					}
				else if(list.size() < 2)
					{
					this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": `}' without object/tree definition");
					retval = false;
					continue;
					}
				else
					{
					list.remove(list.size() - 1);
					}
				continue;
				}
			else
				{
				// Nope, no equal.  Is it a variable name?  (Must be an object.)
				if(needopen)
					{
					this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Expected `{'");
					retval = false;
					continue;
					}
				else if(((ConfigList)list.lastElement()).get(val) != null && (((ConfigList)list.lastElement()).getType(val) == ConfigList.CONFIG_SINGLEOBJECT || ((ConfigList)list.lastElement()).getType(val) == ConfigList.CONFIG_INDEFOBJECT))
					{
					// Just an already-defined variable name.  (This occurs after the object name was set once and we have to use it again.)
					if(((ConfigList)list.lastElement()).getType(val) == ConfigList.CONFIG_INDEFOBJECT)
						{
						// Re-entering an INDEFOBJECT turns on auto-creation for its block.
						current = (ConfigList)((ConfigList)list.lastElement()).get(val);
						}
					list.add(((ConfigList)list.lastElement()).get(val));
					}
				else
					{
					// Now we have to split the variable name and the object name.
					pos = val.indexOf(' ');
					if(pos == -1)
						{
						pos = val.indexOf('\t');
						}

					if(pos == -1)
						{
						// Still can't find it.  Must be a syntax error.
						this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": Syntax error: " + val);
						retval = false;
						continue;
						}
					else
						{
						String varname = val.substring(0, pos);
						String objname = this.removeWhitespace(val.substring(pos, val.length()));

						if(!tree.isEmpty())
							{
							DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ConfigTreeNode(varname, objname, CONFIG_GROUP));
							((DefaultMutableTreeNode)tree.lastElement()).add(node);
							tree.add(node);
							}
						else if(((ConfigList)list.lastElement()).get(varname) == null || (((ConfigList)list.lastElement()).getType(varname) != ConfigList.CONFIG_OBJECT && ((ConfigList)list.lastElement()).getType(varname) != ConfigList.CONFIG_TREE))
							{
							// Looks like our match wasn't an object name by a long shot.
							this.log(this.rspLog, Logger.LOGTYPE_WARN, "Error in line " + linenum + " of " + filename + ": No object/tree with name " + varname);
							retval = false;
							continue;
							}
						else
							{
							// Match!
							if(((ConfigList)list.lastElement()).getType(varname) == ConfigList.CONFIG_TREE)
								{
								DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ConfigTreeNode(varname, objname, CONFIG_GROUP));
								((ConfigList)list.lastElement()).set(varname, node);
								tree.add(node);
								}
							else
								{
								Vector temp = (Vector)((ConfigList)list.lastElement()).get(varname);
								// An unnamed first element is the untouched template, so the first
								// instance takes it over. Each later instance is an emptyCopy of
								// it appended to the same Vector, and gets the declarations but no
								// values.
								if(((ConfigList)temp.firstElement()).getName() == null)
									{
									((ConfigList)temp.firstElement()).setName(objname);
									list.add(temp.firstElement());
									}
								else
									{
									ConfigList dupe = ((ConfigList)temp.firstElement()).emptyCopy();
									dupe.setName(objname);
									temp.add(dupe);
									((ConfigList)list.lastElement()).set(varname, temp);
									list.add(dupe);
									}
								}
							}
						}
					}
				// Every object or group header must be followed by a line holding `{`. Until one
				// arrives, assignments, headers and `}` are rejected.
				needopen = true;
				}
			}
		}

	// Get the value assigned to a particular variable name.
	// Get returns an *object*.  This object may be a String, if the type of the variable is SCALAR.  It may be a Vector, a ConfigList or a DefaultMutableTreeNode.
	// Leave it to the programmer to make sure they cast to the correct class.
	// Null return value means the variable is not defined.
	public Object get(String name)
		{
		Enumeration e = this.data.elements();
		while(e.hasMoreElements())
			{
			Vector current = (Vector)e.nextElement();
			if(name.equalsIgnoreCase((String)current.firstElement()))
				{
				int type = ((Integer)current.elementAt(1)).intValue();
				if(current.size() > 2)
					{
					return(current.elementAt(2));
					}
				else
					{
					// No data.
					if(type == CONFIG_SCALAR)
						{
						// Scalar.
						return(new String(""));
						}
					else if(type == CONFIG_SINGLEOBJECT)
						{
						// Singular object.
						return(new ConfigList(this.rspLog));
						}
					else if(type == CONFIG_TREE)
						{
						return(new DefaultMutableTreeNode());
						}
					else
						{
						// It's worthy of a vector.
						return(new Vector());
						}
					}
				}
			}
		return(null);
		}

	// Set a value to a variable name.
	// This is complicated because values vary in type and you can thus set ConfigArrayNode's, ConfigHashNode's to array/hash variables.
	// You can also set vectors directly.  This overwrites whatever is there.  Setting null removes the variable.
	public void set(String name, Object obj)
		{
		Enumeration e = this.data.elements();
		while(e.hasMoreElements())
			{
			Vector current = (Vector)e.nextElement();
			if(name.equalsIgnoreCase((String)current.firstElement()))
				{
				// Reset the size to two.
				String vector = new String("Vector");
				while(current.size() > 2)
					{
					current.remove(current.size() - 1);
					}

				// Determine the variable type from the Java class name.
				if(obj == null)
					{
					// Removing the matched entry ends the walk at once with the return below.
					this.data.remove(current);
					}
				else if(vector.compareTo(obj.getClass().getName()) == 0)
					{
					// It's a vector.
					Enumeration v = ((Vector)obj).elements();
					while(v.hasMoreElements())
						{
						current.add(e.nextElement());
						}
					}
				else
					{
					// It's not.
					current.add(obj);
					}
				return;
				}
			}
		}

	// Return the type of a particular variable.
	// Return value will be a value assigned to one of the constants defined for ConfigList.
	// Returns -1 on unknown variable, but please make sure you check the types of the variables you're getting anyway.
	public int getType(String name)
		{
		Enumeration e = this.data.elements();
		while(e.hasMoreElements())
			{
			Vector current = (Vector)e.nextElement();
			if(name.equalsIgnoreCase((String)current.firstElement()))
				{
				return(((Integer)current.elementAt(1)).intValue());
				}
			}
		return(-1);
		}

	// Basically the reverse of parse.  It generates a config file from an in-memory representation.
	// The entire contents of the file will be recreated each time this is called.
	public boolean save(String filename)
		{
		FileWriter out;
		try
			{
			out = new FileWriter(filename);
			}
		catch(IOException e)
			{
			return(false);
			}

		String rsp = new String("# " + filename + " - Generated by RSP" + System.getProperty("line.separator") + System.getProperty("line.separator"));
		try
			{
			out.write(rsp, 0, rsp.length());
			}
		catch(IOException e)
			{
			return(false);
			}

		// Errors inside saveList stop writing but are not reported, so save() can return true for
		// a truncated file.
		this.saveList(out, this, 0);

		try
			{
			out.close();
			}
		catch(IOException e)
			{
			return(false);
			}
		return(true);
		}

	// Write the entries of a list recursively, indented by depth.
	private void saveList(FileWriter out, ConfigList list, int depth)
		{
		int prevtype = -1;
		Enumeration v = list.getData().elements();
		while(v.hasMoreElements())
			{
			// Depth 0 means no indent. Depth n means n tabs.
			String indent = "";
			if(depth < 1)
				{
				indent = "";
				}
			else
				{
				indent = "\t";
				for(int count=1; count < depth; count++)
					{
					indent = indent.concat("\t");
					}
				}

			// Vector format:  varname, type, data.
			Vector curvect = (Vector)v.nextElement();
			// Declared entries that never got a value are not written, so they come back from a
			// reload as undeclared.
			if(curvect.size() < 3)
				{
				// Variable without data.  Don't save.
				continue;
				}

			// Throw the extra line in there, but only if there is another kind of line after it.
			if(prevtype != -1)
				{
				if(prevtype != ((Integer)curvect.elementAt(1)).intValue())
					{
					String rsp = System.getProperty("line.separator");
					try
						{
						out.write(rsp, 0, rsp.length());
						}
					catch(IOException e)
						{
						return;
						}
					}
				}
			prevtype = ((Integer)curvect.elementAt(1)).intValue();

			// Get type from the vector.
			switch(((Integer)curvect.elementAt(1)).intValue())
				{
				case ConfigList.CONFIG_SCALAR:
					// Scalars are easy.  We know what to print.
					String rsp = new String(indent + (String)curvect.firstElement() + " = " + (String)curvect.elementAt(2) + System.getProperty("line.separator"));
					try
						{
						out.write(rsp, 0, rsp.length());
						}
					catch(IOException e)
						{
						return;
						}
					break;
				case ConfigList.CONFIG_ARRAY:
					// Arrays are a tad bit more complicated.
					Enumeration arr = ((Vector)curvect.elementAt(2)).elements();
					while(arr.hasMoreElements())
						{
						ConfigArrayNode anode = (ConfigArrayNode)arr.nextElement();
						rsp = new String(indent + (String)curvect.firstElement() + " = " + anode.getData() + System.getProperty("line.separator"));
						try
							{
							out.write(rsp, 0, rsp.length());
							}
						catch(IOException e)
							{
							return;
							}
						}
					break;
				case ConfigList.CONFIG_HASH:
					// Hashes are a lot more complicated.
					Enumeration harr = ((Vector)curvect.elementAt(2)).elements();
					while(harr.hasMoreElements())
						{
						ConfigHashNode hnode = (ConfigHashNode)harr.nextElement();
						rsp = new String(indent + (String)curvect.firstElement() + " " + hnode.getKey() + " = " + hnode.getValue() + System.getProperty("line.separator"));
						try
							{
							out.write(rsp, 0, rsp.length());
							}
						catch(IOException e)
							{
							return;
							}
						}
					break;
				case ConfigList.CONFIG_SINGLEOBJECT:
				case ConfigList.CONFIG_INDEFOBJECT:
					// Single object.  Drop into recursion again and print out the object.
				    // Skip the object if there's nothing in it.
                    if(((ConfigList)curvect.elementAt(2)).getData().size() == 0)
                        {
                        continue;
                        }

				    rsp = new String(indent + (String)curvect.firstElement() + System.getProperty("line.separator") + indent + "{" + System.getProperty("line.separator"));
					try
						{
						out.write(rsp, 0, rsp.length());
						}
					catch(IOException e)
						{
						return;
						}
					this.saveList(out, (ConfigList)curvect.elementAt(2), depth + 1);
					rsp = new String(indent + "}" + System.getProperty("line.separator"));
					try
						{
						out.write(rsp, 0, rsp.length());
						}
					catch(IOException e)
						{
						return;
						}
					break;
				case ConfigList.CONFIG_OBJECT:
					// Variable object.  Print out every named object.
					Enumeration objarr = ((Vector)curvect.elementAt(2)).elements();
					while(objarr.hasMoreElements())
						{
						ConfigList curlist = (ConfigList)objarr.nextElement();
						// The unnamed template is never written. Only named instances appear in
						// the file.
						if(curlist.getName() == null)
							{
							// No object name set.  Don't save it because it hasn't been set.
							continue;
							}
						rsp = new String(indent + (String)curvect.firstElement() + " " + curlist.getName() + System.getProperty("line.separator") + indent + "{" + System.getProperty("line.separator"));
						try
							{
							out.write(rsp, 0, rsp.length());
							}
						catch(IOException e)
							{
							return;
							}
						this.saveList(out, curlist, depth + 1);
						rsp = new String(indent + "}" + System.getProperty("line.separator"));
						try
							{
							out.write(rsp, 0, rsp.length());
							}
						catch(IOException e)
							{
							return;
							}
						}
					break;
				case ConfigList.CONFIG_TREE:
					// Trees.  Evil, but fun.
					DefaultMutableTreeNode root = (DefaultMutableTreeNode)curvect.elementAt(2);
					Enumeration allnodes = root.preorderEnumeration();
					// Append an empty marker child to every group node so its closing bracket gets printed in the next step.
					while(allnodes.hasMoreElements())
						{
						DefaultMutableTreeNode curnode = (DefaultMutableTreeNode)allnodes.nextElement();
						// The root built for an empty tree has no user object, so null is skipped
						// here rather than treated as a group.
						ConfigTreeNode ctn = (ConfigTreeNode)curnode.getUserObject();
						if(ctn == null)
							{
							continue;
							}
						if(ctn.getType() == ConfigList.CONFIG_GROUP)
							{
							curnode.add(new DefaultMutableTreeNode(null));
							}
						}
					allnodes = root.preorderEnumeration();
					while(allnodes.hasMoreElements())
						{
						DefaultMutableTreeNode curnode = (DefaultMutableTreeNode)allnodes.nextElement();
						ConfigTreeNode ctn = (ConfigTreeNode)curnode.getUserObject();
						if(ctn == null)
							{
							// Print the closing bracket.
							String gi = "";
							// The marker is one level deeper than its group, so subtracting 1
							// lines the brace up with the group header. For example, with depth 1
							// and a group at level 1, the marker at level 2 gives 1+2-1 = 2 tabs,
							// matching the header's 1+1.
							for(int count=0; count < depth + curnode.getLevel() - 1; count++)
								{
								if(gi == "")
									{
									gi = "\t";
									}
								else
									{
									gi = gi + "\t";
									}
								}
							rsp = new String(gi + "}" + System.getProperty("line.separator"));
							try
								{
								out.write(rsp, 0, rsp.length());
								}
							catch(IOException e)
								{
								return;
								}
							((DefaultMutableTreeNode)curnode.getParent()).remove(curnode);
							}
						else
							{
							String gi = "";
							for(int count=0; count < depth + curnode.getLevel(); count++)
								{
								if(gi == "")
									{
									gi = "\t";
									}
								else
									{
									gi = gi + "\t";
									}
								}
							// Print the output.
							if(ctn.getType() == ConfigList.CONFIG_LEAF)
								{
								rsp = new String(gi + ctn.getName() + " " + ctn.getKey() + " = " + ctn.getValue() + System.getProperty("line.separator"));
								try
									{
									out.write(rsp, 0, rsp.length());
									}
								catch(IOException e)
									{
									return;
									}
								}
							else
								{
								rsp = new String(gi + ctn.getName() + " " + ctn.getKey() + System.getProperty("line.separator") + gi + "{" + System.getProperty("line.separator"));
								try
									{
									out.write(rsp, 0, rsp.length());
									}
								catch(IOException e)
									{
									return;
									}
								}
							}
						}
					break;
				}
			}
		}

	// Remove the leading and trailing space in a string.
	private String removeWhitespace(String str)
		{
		int i = 0;
		int end = str.length();

        if(str.length() == 0)
            {
            // No data.  Return that immediately.
            return(str);
            }

		// Leading.
		while(str.charAt(i) == ' ' || str.charAt(i) == '\t')
			{
			// Reaching the last character while still in whitespace means the whole string is
			// blank.
			if(i == str.length() - 1)
				{
				return(null);
				}
			i++;
			}

		// Trailing.
		while(str.charAt(end - 1) == ' ' || str.charAt(end - 1) == '\t')
			{
			end--;
			}

		return(new String(str.substring(i, end)));
		}
	}
