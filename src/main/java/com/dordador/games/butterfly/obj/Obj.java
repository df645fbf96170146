/*
 * Holds one parsed UI component description as string maps: its own attributes, one set of
 * item-background attributes, a map of named item attribute sets, and named child objects of the
 * same type. UiParser fills these maps while it reads the layout XML, and getString walks them
 * recursively into a readable text dump. Name and type are not separate fields; they live inside
 * attrs under the keys name and objtype.
 */
package com.dordador.games.butterfly.obj;

import java.util.HashMap;

public class Obj
{
    public static String OBJ_SEPARATOR = "&dordador&";
    public static String DEFAULT_VALUE = "unknow";
    public static String OBJ_TYPE = "objtype";
    public static String OBJ_ENDSIN = "&objend&";
    /**
     * Keyed by XML attribute name. setAttrs replaces the whole map, so a map obtained earlier
     * through getAttrs stops reflecting this object.
     */
    protected HashMap<String, String> attrs = new HashMap<String, String>();
    protected HashMap<String, Obj> children = new HashMap<String, Obj>();
    protected HashMap<String, String> itemback_attrs = new HashMap<String, String>();
    protected HashMap<String, HashMap<String, String>> items = new HashMap<String, HashMap<String, String>>();

    public String getString()
    {
        final String ln = "\r\n";
        // Dump layout is the name line, a line of attrs pairs, a line of itemback_attrs pairs, one
        // line per item, a blank line, then each child's dump. Entries follow HashMap iteration
        // order, so their order is not stable. A missing name prints as null.
        String ret = attrs.get("name") + ln;
        for (String s : attrs.keySet())
        {
            ret += s + "=" + attrs.get(s) + "  ";
        }
        ret += ln;
        for (String s : itemback_attrs.keySet())
        {
            ret += s + "=" + itemback_attrs.get(s) + "  ";
        }
        ret += ln;
        for (String s : items.keySet())
        {
            for (String ss : items.get(s).keySet())
            {
                ret += ss + "=" + items.get(s).get(ss) + "  ";
            }
            ret += ln;
        }
        ret += ln;
        for (Obj o : children.values())
        {
            ret += o.getString();
        }
        return ret;
    }

    public String getType()
    {
        return attrs.get("objtype");
    }

    public void setType(String type)
    {
        attrs.remove("objtype");
        // put replaces any earlier value stored under objtype, so getType returns only the latest
        // one.
        attrs.put("objtype", type);
    }

    public String getName()
    {
        return attrs.get("name");
    }

    public void setName(String name)
    {
        attrs.remove("name");
        attrs.put("name", name);
    }

    public HashMap<String, String> getAttrs()
    {
        return attrs;
    }

    public void setAttrs(HashMap<String, String> attrs)
    {
        this.attrs = attrs;
    }

    public HashMap<String, String> getItemback_attrs()
    {
        return itemback_attrs;
    }

    public void setItemback_attrs(HashMap<String, String> itemback_attrs)
    {
        this.itemback_attrs = itemback_attrs;
    }

    public HashMap<String, Obj> getChildren()
    {
        return children;
    }

    public void setChildren(HashMap<String, Obj> children)
    {
        this.children = children;
    }

    public HashMap<String, HashMap<String, String>> getItems()
    {
        return items;
    }

    public void setItems(HashMap<String, HashMap<String, String>> items)
    {
        this.items = items;
    }

}
