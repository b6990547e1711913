/*
 * Wraps an Apache Commons XMLConfiguration using the XPath expression engine. It reads and writes
 * parameter elements by name, either at the top level or inside a module chosen by id and type.
 * Lookups that find nothing return defval, "DEFAULT", instead of null.
 */
package jModule;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;

class XMLslave{
    XMLConfiguration config;
    String defval = "DEFAULT";

    public XMLslave(){}

    /**
     * An unreadable file is only reported, and loading is still tried. If loading fails, config
     * stays null, as it does with the no-argument constructor.
     */
    public XMLslave(String path) {
        try {
            File file = new File(path);
            if(!file.canRead()) {
                System.out.println("CAN'T READ CONFIG FILE");
            }
            this.config = new XMLConfiguration(file);
            this.config.setExpressionEngine(new XPathExpressionEngine());
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    String getKey(String key, String id, String type) {
        String result;
        if (id == null) {
            String str = "parameter[@name='" + key + "']";
            result = config.getString(str);
        } else {
            String str = "module[@id='" + id + "'][@type='" + type + "']/parameter[@name='" + key + "']";
            result = config.getString(str);
        }
        if (result == null) {
            return defval;
        } else {
            return result;
        }
    }

    String getKey(String key) {
        return getKey(key, null, null);
    }

    /**
     * Every call saves the whole file immediately. A save error is printed, and the given value is
     * still returned, as it is set for this run.
     */
    String setKey(String key, String value, String id, String type) {
        if (id == null) {
            String str = "parameter[@name='" + key + "']";
            config.setProperty(str, value);
        } else {
            String str = "module[@id='" + id + "'][@type='" + type + "']/parameter[@name='" + key + "']";
            config.setProperty(str, value);
        }
        try {
            config.save();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        return value;
    }

    String setKey(String key, String value) {
        return setKey(key, value, null, null);
    }

    /**
     * Gathers the named parameter from every module of the given type in document order, so index
     * 0 is the first such module.
     */
    List<String> getKeyListByType(String type, String key) {
        String str = "module[@type='" + type + "']/parameter[@name='" + key + "']";
        List<String> list = config.getList(str);
        return list;
    }

    /**
     * Lists the id attribute of each module of the given type, in document order.
     */
    List<String> getIdListByType(String type) {
        String str = "module[@type='" + type + "']/@id";
        List<String> list = config.getList(str);
        return list;
    }
}
