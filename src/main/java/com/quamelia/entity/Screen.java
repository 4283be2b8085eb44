/*
 * Parses one page's plist bytes into an app version and an ordered list of elements, each made
 * from its title, type and typeExtra strings. Parsing home.plist also fills static fields read
 * through static getters across the app. Those fields hold values only after a home page has been
 * parsed in this process, and each later home parse overwrites them.
 */
package com.quamelia.entity;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the menu, parsed from its plist. The keys of home.plist are kept for the whole app.
 */
public class Screen {

    private static String appType;

    private static String loginPage;

    private static String loginUrl;

    private static String incorrectText;

    private final String appVersion;

    private final List<ScreenElement> screenElements = new ArrayList<>();

    public Screen(String page, byte[] plist) throws Exception {
        // The top level must be a dictionary; anything else throws ClassCastException, which both
        // callers catch as Exception.
        NSDictionary root = (NSDictionary) PropertyListParser.parse(plist);

        appVersion = getString(root, "appVersion");

        if (page.equals("home.plist")) {
            appType = getString(root, "appType");
            loginPage = getString(root, "loginPage");
            loginUrl = getString(root, "loginUrl");
            incorrectText = getString(root, "incorrectText");
        }

        // A page without an "elements" key gets an empty list. Every entry must itself be a
        // dictionary.
        NSArray elements = (NSArray) root.objectForKey("elements");
        if (elements != null) {
            for (NSObject object : elements.getArray()) {
                NSDictionary element = (NSDictionary) object;
                screenElements.add(new ScreenElement(getString(element, "title"),
                        getString(element, "type"), getString(element, "typeExtra")));
            }
        }
    }

    private static String getString(NSDictionary dictionary, String key) {
        NSObject value = dictionary.objectForKey(key);
        // A missing key gives null. Other values pass through toJavaObject and toString, so an
        // integer value 1 becomes "1".
        return value == null ? null : value.toJavaObject().toString();
    }

    public List<ScreenElement> getScreenElements() {
        return screenElements;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public static String getAppType() {
        return appType;
    }

    public static String getLoginPage() {
        return loginPage;
    }

    public static String getLoginUrl() {
        return loginUrl;
    }

    public static String getIncorrectText() {
        // Never null: an absent text gives the empty string.
        return incorrectText == null ? "" : incorrectText;
    }
}
