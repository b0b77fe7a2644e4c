/*
 * Pairs a service name with the name of its file inside a zip archive; both are set once in the
 * constructor and only read afterwards.
 */
package com.alterel.tm.kdh.installer.components;

public class ServiceJar {
    private String nameService;
    private String nameFileInZip;

    public ServiceJar(String nameService, String nameFileInZip) {
        this.nameService = nameService;
        this.nameFileInZip = nameFileInZip;
    }

    public String getNameService() {
        return nameService;
    }

    public String getNameFileInZip() {
        return nameFileInZip;
    }
}
