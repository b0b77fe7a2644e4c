/*
 * Maps each known installable component to a package-style component path and a default web
 * context path, with UNKNOWN as the fallback when no component matches.
 */
package com.alterel.tm.monitor.services;

public enum  InstallSystemID {

    KDH("com.alterel.tm.kdh", "/kdh"),
    CAH("com.alterel.tm.cah", "/cah"),
    TMS("com.alterel.tm.clas", "/tms"),
    UNKNOWN("unknown", "/");

    private final String componentPath;

    private final String defaultContextPath;

    InstallSystemID(String componentPath, String defaultContextPath) {
        this.componentPath = componentPath;
        this.defaultContextPath = defaultContextPath;
    }

    public String getComponentPath() {
        return componentPath;
    }

    /**
     * Returns the first constant whose component path contains the argument as a substring, so a
     * partial value such as "kdh" finds KDH. A null argument makes String.contains throw.
     */
    public static InstallSystemID findComponentPath(String componentPath){
        for (InstallSystemID system: InstallSystemID.values()){
            if (system.getComponentPath().contains(componentPath)){
                return system;
            }
        }
        return UNKNOWN;
    }

    public String getDefaultContextPath() {
        return defaultContextPath;
    }
}
