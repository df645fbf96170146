/*
 * Reads a pull-parsed layout XML stream into Obj trees keyed by component name, and can append
 * text to a file. loadUiDes tracks one open compoent element at a time. Nested object elements
 * become its children, and item elements become background or item attribute sets depending on how
 * deep they are nested. A component enters the result only when its end tag is reached. getAttrs
 * copies the current start tag's attributes into a fresh map for every element that is kept.
 */
package com.dordador.games.butterfly.obj;

import android.util.Xml;

import com.dordador.games.butterfly.tool.LogHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class UiParser
{

    /**
     * The depth cases assume the document root is at depth 1 and compoent is at depth 2. An item
     * at depth 3 therefore sits directly under a component, and an item at depth 4 sits under an
     * object. Elements outside any compoent are skipped because o is null there. A later component
     * with the same name replaces the earlier one in the result.
     */
    public static HashMap<String, Obj> loadUiDes(InputStream inputStream) throws Exception
    {
        HashMap<String, Obj> ret = new HashMap<String, Obj>();

        final XmlPullParser xmlpull;
        xmlpull = Xml.newPullParser();
        xmlpull.setInput(inputStream, "utf-8");
        int eventCode = xmlpull.getEventType();
        Obj o = null;
        // Collects every object element seen so far, across all components and in order. Only
        // lastElement is read, to find the object that a depth-4 item belongs to.
        Vector<Obj> children = new Vector<Obj>();
        while (eventCode != XmlPullParser.END_DOCUMENT)
        {
            switch (eventCode)
            {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:

                // The tag name must match the XML exactly as it is spelled here.
                if ("compoent".equals(xmlpull.getName()))
                {
                    o = new Obj();
                    o.attrs = getAttrs(xmlpull);
                }
                else if (o != null)
                {
                    if ("item".equals(xmlpull.getName()))
                    {
                        switch (xmlpull.getDepth())
                        {
                        case 3:
                            // A second depth-3 item in the same component replaces the first.
                            // parent_name records the owning component's name.
                            o.itemback_attrs = getAttrs(xmlpull);
                            o.itemback_attrs.put("parent_name", o.attrs.get("name"));
                            break;
                        case 4:
                            HashMap<String, String> tmpitem = getAttrs(xmlpull);
                            // The item attaches to the most recently opened object. If no object
                            // element has appeared yet, lastElement throws and the whole load
                            // fails with that exception.
                            tmpitem.put("parent_name", children.lastElement().attrs.get("name"));
                            o.children.get(children.lastElement().attrs.get("name")).itemback_attrs = tmpitem;
                            // The same map serves as the object's background attributes and is
                            // also filed under its own name in items. An item without a name
                            // attribute is stored under a null key.
                            o.children.get(children.lastElement().attrs.get("name")).items.put(tmpitem.get("name"), tmpitem);
                            break;
                        default:
                            break;
                        }
                    }
                    else if ("object".equals(xmlpull.getName()))
                    {
                        Obj tmp = new Obj();
                        tmp.attrs = getAttrs(xmlpull);
                        tmp.attrs.put("parent_name", o.attrs.get("name"));
                        // Children are keyed by their name attribute, so a repeated name within
                        // one component overwrites the earlier child.
                        o.children.put(tmp.attrs.get("name"), tmp);
                        children.add(tmp);
                    }

                }
                break;
            case XmlPullParser.END_TAG:
                if ("compoent".equals(xmlpull.getName()) && o != null)
                {
                    ret.put(o.attrs.get("name"), o);
                    o = null;
                }

                break;
            default:
                break;
            }
            eventCode = xmlpull.next();
        }
        return ret;
    }

    /**
     * Appends txt to the file at path and creates the file when it is absent. Returns true on
     * success. If any step throws, including a missing parent folder, the error is logged and the
     * method returns false.
     */
    public static boolean Write(String path, String txt)
    {
        try
        {
            File file = new File(path);
            if (!file.exists())
            {
                file.createNewFile();
            }
            // The true argument opens the file in append mode, so repeated calls add text after
            // what is already there.
            FileWriter os = new FileWriter(file, true);
            try
            {
                os.write(txt);
            }
            finally
            {
                // Closing in finally releases the writer even when write throws.
                os.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogHelper.D.e("write err", e);
            return false;
        }
        return true;
    }

    /**
     * Returns a new map on each call. A tag with no attributes yields an empty map.
     */
    public static HashMap<String, String> getAttrs(XmlPullParser xmlpull)
    {
        HashMap<String, String> ret = new HashMap<String, String>();
        int count = xmlpull.getAttributeCount();
        for (int idx = 0; idx < count; idx++)
        {
            final String key = xmlpull.getAttributeName(idx);
            final String value = xmlpull.getAttributeValue(idx);
            ret.put(key, value);
        }
        return ret;
    }

}
