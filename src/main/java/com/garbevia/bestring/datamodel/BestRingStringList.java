package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

import java.util.ArrayList;

/*  BestRingStringList  *********************************************************************************
This class is a holder object for Array List's of String data.

 XML STRUCTURE
 <StringList>
 <String></String>
 <String></String>
 <String></String>
 </StringList>
 */
public class BestRingStringList
{
    private FCSLogger logger = null;
    ArrayList<String> stringList = null;

    public BestRingStringList()
    {
        try
        {
            logger = FCSLogger.getInstance();
            logger.method_entry_trace();
            stringList = new ArrayList<String>();
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }

    public BestRingStringList(String xmlString)
    {
        try
        {
            logger = FCSLogger.getInstance();
            logger.method_entry_trace();
            XMLParser parser = XMLParser.getInstance();
            // getTagValues returns null when there are no entries, as in an empty list's XML.
            stringList = parser.getTagValues("String",xmlString,true);
            if (stringList == null) {
                stringList = new ArrayList<String>();
            }
            // Entries are read back unescaped, as toXMLString escapes them.
            for (int i = 0; i < stringList.size(); i++)
            {
                stringList.set(i, CloudTabInfo.unescape(stringList.get(i)));
            }
        }
        catch (Exception e)
        {
            logger.exception(null, e);
        }
    }

    public void addString(String newString)
    {
        stringList.add(newString);
    }

    public void removeString(String oldString)
    {
        int index = 0;
        boolean found = false;
        // Removes only the first exact match; an absent string does nothing.
        while (((index < stringList.size())) && (!found))
        {
            String entry = stringList.get(index);
            // A null element or a null oldString throws here.
            if ((entry.compareTo(oldString)) == 0)
            {
                found = true;
            }
            else
            {
                index++;
            }
        }
        if (found)
        {
            // delete the old location
            stringList.remove(index);
        }
    }


    /***********************************************************************************************
     *
     * Creates an XML representation of the string list
     */
    public String toXMLString()
    {
        String xmlString = null;
        try
        {
            logger.method_entry_trace();
            StringBuilder sb = new StringBuilder();
            sb.append("<StringList>\n");
            for (String s : stringList)
            {
                // Markup characters are escaped, so an entry cannot break the XML.
                sb.append("\t<String>" + CloudTabInfo.escape(s) + "</String>\n");
            }
            sb.append("</StringList>\n");
            xmlString = sb.toString();
        }
        catch(Exception e )
        {
            logger.exception(null, e);
        }
        return (xmlString);
    }
}
