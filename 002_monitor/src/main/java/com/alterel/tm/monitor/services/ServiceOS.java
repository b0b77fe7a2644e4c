/*
 * Holds what is known about one installed service: its id, name and description from metadata, its
 * Windows wrapper files or Linux jar, optional web address data, a display order number and a
 * runtime status. ServiceResolver creates an instance, sets the paths, then calls
 * getInfoFromXMLMeta on Windows or getInfoFromMetaFile on Linux, then fillWebCtxPath and the
 * matching checkFullInfo method before keeping it. Equality and hash code depend only on
 * serviceId, so it must be set before instances are compared or put into hash-based collections.
 * Status access is synchronized on the instance; the other fields are not.
 */
package com.alterel.tm.monitor.services;

import com.alterel.tm.monitor.ServiceController;
import com.alterel.tm.monitor.ServiceStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ServiceOS {

    private String name;
    private String serviceId;
    private String description;
    private Path jarPath;
    private Path exePath;
    private Path xmlPath;
    private String webCtxPath;
    private String serviceWebPort;
    private int npp;
    /**
     * Stays notInstalled until something calls setServiceStatus.
     */
    private ServiceStatus serviceStatus = ServiceStatus.notInstalled;

    public boolean isWebApp() {
        // A service counts as a web app when its id ends with "web", e.g. "kdh-web" matches and
        // "webkdh" does not. This throws if serviceId is still null.
        return this.serviceId.matches(".*web$");
    }

    public boolean isServiceWIN(){
        // True only when all three Windows files (jar, exe and xml) have been assigned. The Linux
        // path sets only jarPath, so this is false for Linux services.
        return jarPath != null && exePath != null && xmlPath != null;
    }

    public void getInfoFromXMLMeta()
            throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {

        // Requires xmlPath to be set; a null path throws here.
        File xmlFile = xmlPath.toFile();

        // init
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // DTD loading and external entities are turned off so parsing reads only this file and
        // does not fetch outside resources.
        dbf.setValidating(false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document serviceXmlDoc = db.parse(xmlFile);

        XPath xpath = XPathFactory.newInstance().newXPath();

        // извлекаем параметры сервиса
        Element el = (Element) xpath.evaluate("/service/id", serviceXmlDoc, XPathConstants.NODE);
        // Each lookup assumes the element exists. A missing /service/id, name or description makes
        // el null, and getTextContent then throws NullPointerException.
        serviceId = el.getTextContent();

        el = (Element) xpath.evaluate("/service/name", serviceXmlDoc, XPathConstants.NODE);
        name = el.getTextContent();

        el = (Element) xpath.evaluate("/service/description", serviceXmlDoc, XPathConstants.NODE);
        description = el.getTextContent();
    }

    /**
     * Derives serviceId from the unit file name by dropping a trailing ".service", e.g.
     * "kdh-cau-server.service" becomes "kdh-cau-server". Name and description come from lines in
     * that file and stay null if not found. A null path throws, which the caller wraps.
     */
    public void getInfoFromMetaFile(Path serviceMetaFile){

//        Environment=SERVICE_ID=kdh-cau-server
//        Environment=SERVICE_NAME=TMSYS KDH CAU Service
//        #description=TMSYS KDH CAU Service

        this.serviceId = serviceMetaFile.getFileName().toString()
                .replaceAll("(\\.service)$", "");

        this.name = findParamInLinuxServiceFile(serviceMetaFile, "SERVICE_NAME");
        // The "#description" key matches a commented line such as "#description=...", because the
        // pattern also accepts lines without the Environment= prefix.
        this.description = findParamInLinuxServiceFile(serviceMetaFile, "#description");
    }

    public static String findParamInLinuxServiceFile(Path metaFilePath, String paramName){

        String resStr = null;

        // Group 2 is everything after "paramName=", e.g. "Environment=SERVICE_NAME=TMSYS KDH CAU
        // Service" gives "TMSYS KDH CAU Service". paramName is inserted as regex text.
        Pattern p = Pattern.compile("^(Environment=)?"+paramName+"\\=(.*)$");

        try(BufferedReader r = new BufferedReader(new FileReader(metaFilePath.toFile()))){
            String line;
            while ( (line = r.readLine()) != null){

                Matcher m = p.matcher(line);
                // The whole line must match, so leading spaces prevent a match. The first matching
                // line wins.
                if (m.matches()){
                    resStr = m.group(2);
                    break;
                }
            }
        } catch (Exception e){
            // A read error yields null, the same as a key that is never found.
            return null;
        }
        return resStr;
    }

    public boolean checkFullInfoForServiceWIN(){
        // Assumes getInfoFromXMLMeta already set both fields, so only empty strings are rejected.
        if (this.name.isEmpty()) return false;
        if (this.serviceId.isEmpty()) return false;

        return true;
    }

    public boolean checkFullInfoForServiceLINUX(){
        // Null checks are needed because findParamInLinuxServiceFile returns null when
        // SERVICE_NAME is absent or the file cannot be read.
        if (this.name == null || this.name.isEmpty()) return false;
        if (this.serviceId == null || this.serviceId.isEmpty()) return false;

        return true;
    }

    public void fillWebCtxPath() {
        // Non-web services keep webCtxPath and serviceWebPort null. Web services copy the
        // controller's values, so every web service gets the same context path and port.
        if (!isWebApp()) return;
        this.webCtxPath = ServiceController.getInstance().getWebCtxPath();
        this.serviceWebPort = ServiceController.getInstance().getPort();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Path getJarPath() {
        return jarPath;
    }

    public void setJarPath(Path jarPath) {
        this.jarPath = jarPath;
    }

    public Path getExePath() {
        return exePath;
    }

    public void setExePath(Path exePath) {
        this.exePath = exePath;
    }

    public Path getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(Path xmlPath) {
        this.xmlPath = xmlPath;
    }

    public int getNpp() {
        return npp;
    }

    public void setNpp(int npp) {
        this.npp = npp;
    }

    public String getWebCtx() {
        return webCtxPath;
    }

    public String getServiceWebPort() {
        return serviceWebPort;
    }

    public synchronized ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public synchronized void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceOS serviceOS = (ServiceOS) o;
        // Compares only serviceId, and throws if this instance's serviceId is null.
        return serviceId.equals(serviceOS.serviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceId);
    }
}
