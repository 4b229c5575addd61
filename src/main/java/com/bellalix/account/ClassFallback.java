package com.bellalix.account;

import java.beans.AppletInitializer;
import java.beans.Beans;
import java.beans.beancontext.BeanContext;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class ClassFallback {
    private static Hashtable aliases;

    static {
        Hashtable table = new Hashtable();
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        table.put("", "");
        aliases = table;
    }

    public static void setLookAndFeel(String className) throws UnsupportedLookAndFeelException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        try {
            UIManager.setLookAndFeel(className);
        } catch (ClassNotFoundException ex) {
            String alias = (String)aliases.get(decodeAlias(className));
            if(alias != null) {
                UIManager.setLookAndFeel(alias);
            } else {
                throw ex;
            }
        }
    }

    // Builds the lookup key: ASCII characters above 0x0B are shifted by 11 within 7 bits.
    private static final String decodeAlias(String name) {
        char[] chars = name.toCharArray();

        for(int i = chars.length - 1; i >= 0; --i) {
            char current = chars[i];
            if(current > '\u000b' && (current | 127) == 127) {
                chars[i] = (char)(current + 11 & 127);
            }
        }

        return new String(chars);
    }

    public static Object instantiate(ClassLoader loader, String beanName, BeanContext beanContext, AppletInitializer initializer) throws ClassNotFoundException, IOException {
        try {
            return Beans.instantiate(loader, beanName, beanContext, initializer);
        } catch (ClassNotFoundException ex) {
            String alias = (String)aliases.get(decodeAlias(beanName));
            if(alias != null) {
                return Beans.instantiate(loader, alias, beanContext, initializer);
            } else {
                throw ex;
            }
        }
    }

    public static Object instantiate(ClassLoader loader, String beanName, BeanContext beanContext) throws ClassNotFoundException, IOException {
        try {
            return Beans.instantiate(loader, beanName, beanContext);
        } catch (ClassNotFoundException ex) {
            String alias = (String)aliases.get(decodeAlias(beanName));
            if(alias != null) {
                return Beans.instantiate(loader, alias, beanContext);
            } else {
                throw ex;
            }
        }
    }

    public static Object instantiate(ClassLoader loader, String beanName) throws ClassNotFoundException, IOException {
        try {
            return Beans.instantiate(loader, beanName);
        } catch (ClassNotFoundException ex) {
            String alias = (String)aliases.get(decodeAlias(beanName));
            if(alias != null) {
                return Beans.instantiate(loader, alias);
            } else {
                throw ex;
            }
        }
    }

    public static Class forName(String className, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        try {
            return Class.forName(className, initialize, loader);
        } catch (ClassNotFoundException ex) {
            String alias = (String)aliases.get(decodeAlias(className));
            if(alias != null) {
                return Class.forName(alias, initialize, loader);
            } else {
                throw ex;
            }
        }
    }

    public static Class forName(String className) throws ClassNotFoundException {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            String alias = (String)aliases.get(decodeAlias(className));
            if(alias != null) {
                return Class.forName(alias);
            } else {
                throw ex;
            }
        }
    }

}
