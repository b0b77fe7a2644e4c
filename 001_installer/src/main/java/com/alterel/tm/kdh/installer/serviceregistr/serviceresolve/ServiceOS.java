/*
 * Holds one installed service's identity (id, name, description), its files and the Java home it
 * runs with, filled from one of two sources. On Windows the caller sets the jar, exe and xml
 * paths, and getInfoFromXMLMeta then reads the fields from the xml descriptor. On Linux
 * getInfoFromMetaFile reads them from a service unit file. Afterwards the matching checkFullInfo
 * method decides whether the record is usable. Equality and hashing use serviceId alone, so two
 * records with the same id are interchangeable in sets and maps.
 */
package com.alterel.tm.kdh.installer.serviceregistr.serviceresolve;

import com.alterel.tm.kdh.installer.pagesservice.LinuxUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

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

    private Path linuxInitMeta;

    /**
     * Java home, not the java executable: two levels above the executable. It stays null unless
     * the executable has more than two name elements and is named java or java.exe.
     */
    private Path javaPath;

    /**
     * True only when all three Windows wrapper files were assigned; a directory lacking any of
     * them is not treated as a Windows service.
     */
    public boolean isServiceWIN() {
        return jarPath != null && exePath != null && xmlPath != null;
    }

    /**
     * xmlPath must be set before this is called. It reads the id, name, description and executable
     * elements under the service root and derives javaPath from executable.
     */
    public void getInfoFromXMLMeta() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
        File xmlFile = xmlPath.toFile();
        DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
        // Parsing runs without validation, and loading of external DTDs and external general and
        // parameter entities is switched off.
        xmlFactory.setValidating(false);
        xmlFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        xmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document serviceXmlDoc = xmlFactory.newDocumentBuilder()
                .parse(xmlFile);

        XPath xpath = XPathFactory.newInstance().newXPath();

        Element serviceIdElement = (Element) xpath.evaluate("/service/id", serviceXmlDoc, XPathConstants.NODE);
        serviceId = serviceIdElement.getTextContent();
        Element serviceNameElement = (Element) xpath.evaluate("/service/name", serviceXmlDoc, XPathConstants.NODE);
        name = serviceNameElement.getTextContent();
        Element serviceDescriptionElement = (Element) xpath.evaluate("/service/description", serviceXmlDoc, XPathConstants.NODE);
        description = serviceDescriptionElement.getTextContent();

        Element executableElement = (Element) xpath.evaluate("/service/executable", serviceXmlDoc, XPathConstants.NODE);
        String executableStr = executableElement.getTextContent();
        // Example: executable "C:\jdk\bin\java.exe" has three name elements (jdk, bin, java.exe),
        // which is more than two, so javaPath becomes "C:\jdk".
        if (executableStr != null && !executableStr.isEmpty()) {
            Path javaPathL = Paths.get(executableStr);
            // java home is two levels above bin/java.exe
            if (javaPathL.getNameCount() > 2 && javaPathL.getFileName().toString().equalsIgnoreCase("java.exe")) {
                javaPath = javaPathL.getParent().getParent();
            }
        }
    }

    /**
     * Unlike the Linux check, this does not require javaPath; only a non-empty name and id are
     * needed.
     */
    public boolean checkFullInfoForServiceWIN() {
        if (name.isEmpty()) {
            return false;
        }
        if (serviceId.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * A Linux service also needs a resolved Java home, so a unit file whose JAVA_PATH does not end
     * in bin/java fails here.
     */
    public boolean checkFullInfoForServiceLINUX() {
        if (name == null || name.isEmpty()) {
            return false;
        }
        if (serviceId == null || serviceId.isEmpty()) {
            return false;
        }

        if (javaPath == null || javaPath.toString().isEmpty()) {
            return false;
        }
        return true;
    }

    public void getInfoFromMetaFile(Path serviceMetaFile) {
        // Only a trailing ".service" is stripped. For example, "abc.service" gives "abc", while
        // "abc.service.bak" is kept unchanged.
        serviceId = serviceMetaFile.getFileName().toString().replaceAll("(\\.service)$", "");
        name = LinuxUtils.findParamInLinuxServiceFile(serviceMetaFile, "SERVICE_NAME");
        description = LinuxUtils.findParamInLinuxServiceFile(serviceMetaFile, "#description");
        String executableStr = LinuxUtils.findParamInLinuxServiceFile(serviceMetaFile, "JAVA_PATH");
        if (executableStr != null && !executableStr.isEmpty()) {
            Path javaPathL = Paths.get(executableStr);
            // java home is two levels above bin/java
            if (javaPathL.getNameCount() > 2 && javaPathL.getFileName().toString().equalsIgnoreCase("java")) {
                javaPath = javaPathL.getParent().getParent();
            }
        }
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

    public Path getJavaPath() {
        return javaPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceOS serviceOS = (ServiceOS) o;
        // Paths, name and description are ignored, consistent with hashCode below.
        return serviceId.equals(serviceOS.serviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceId);
    }
}
