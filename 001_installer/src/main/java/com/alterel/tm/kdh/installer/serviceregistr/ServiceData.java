/*
 * Gathers a service's id, name, description, executable, arguments and log settings, and writes
 * them as a new indented XML file whose root element is service. A caller builds the object with
 * one of the two constructors and may set the JVM-options comment and the log path. It then calls
 * createWinXMLMetaDataForService, which validates the required text fields before building the DOM
 * tree and serialising it to the given path. The elements appear in a fixed order: id, name,
 * description, executable, arguments, a comment node, an optional logpath, then log with its mode
 * attribute.
 */
package com.alterel.tm.kdh.installer.serviceregistr;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServiceData  {

    private String serviceId;
    private String serviceName;
    private String description;
    private String serviceHomePath;
    private String executable;
    private String arguments;
    private String commentJvmOptions;
    private String logPath;
    /**
     * Read through getCaption when the XML is written, so it must be non-null by then; only the
     * six-argument constructor sets it and there is no setter.
     */
    private WINServicLogModeType logModeType;
    /**
     * These defaults are written only in roll mode; no member changes them, so the output always
     * carries 10240 and 8.
     */
    private int sizeThreshold = 10240;
    private int keepFiles = 8;


    public ServiceData(String serviceId, String serviceName, String description, String executable, String arguments) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.description = description;
        this.executable = executable;
        this.arguments = arguments;
    }

    public ServiceData(String serviceId, String serviceName, String description, String executable, String arguments, WINServicLogModeType logModeType) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.description = description;
        this.executable = executable;
        this.arguments = arguments;
        this.logModeType = logModeType;
    }

    /**
     * Writes the descriptor to a path that must not exist yet: Files.createFile throws if the file
     * is already there, so a rerun over an old file fails instead of overwriting it. Validation
     * runs first, so an empty required field aborts before any file is created.
     */
    public void createWinXMLMetaDataForService(Path xmlFileMetaDataForService) throws Exception {

        checkValidProperty();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder b;
        b = dbf.newDocumentBuilder();

        Document doc = b.newDocument();

        Element root = doc.createElement("service");
        doc.appendChild(root);

        Element itemId = doc.createElement("id");
        itemId.setTextContent(serviceId);
        root.appendChild(itemId);

        Element itemName = doc.createElement("name");
        itemName.setTextContent(serviceName);
        root.appendChild(itemName);

        Element itemDescription = doc.createElement("description");
        itemDescription.setTextContent(description);
        root.appendChild(itemDescription);

        Element itemExecutable = doc.createElement("executable");
        itemExecutable.setTextContent(executable);
        root.appendChild(itemExecutable);

        Element itemArguments = doc.createElement("arguments");
        itemArguments.setTextContent(arguments);
        root.appendChild(itemArguments);

        // The JVM-options text is stored as an XML comment node after arguments, so it appears in
        // the file as a comment rather than as an element.
        Comment commentElement = doc.createComment(commentJvmOptions);
        root.appendChild(commentElement);

        // A null or empty log path omits the element entirely rather than writing an empty one.
        if (logPath != null && !logPath.isEmpty()) {
            Element itemLogPath = doc.createElement("logpath");
            itemLogPath.setTextContent(logPath);
            root.appendChild(itemLogPath);
        }

        Element itemLog = doc.createElement("log");
        itemLog.setAttribute("mode", logModeType.getCaption());
        root.appendChild(itemLog);
        // Only roll mode gets size and retention children, nested inside log; with the defaults
        // this writes sizeThreshold 10240 and keepFiles 8. Reset and none produce a bare log
        // element.
        if (WINServicLogModeType.ROLL_BY_SIZE == logModeType) {
            Element itemSizeThreshold = doc.createElement("sizeThreshold");
            itemSizeThreshold.setTextContent(String.valueOf(sizeThreshold));
            itemLog.appendChild(itemSizeThreshold);

            Element itemKeepFiles = doc.createElement("keepFiles");
            itemKeepFiles.setTextContent(String.valueOf(keepFiles));
            itemLog.appendChild(itemKeepFiles);

        }


        Path file = Files.createFile(xmlFileMetaDataForService);
        Transformer tr = TransformerFactory.newInstance().newTransformer();

        tr.setOutputProperty(OutputKeys.INDENT, "yes");

        tr.transform(new DOMSource(doc), new StreamResult(file.toFile()));
    }

    /**
     * Checks that the required properties are set.
     *
     * @throws Exception
     */
    private void checkValidProperty() throws Exception {
        // Fields are checked in this order and the first empty one stops the check, so with both
        // name and arguments empty only the name message is reported. The log mode, log path and
        // JVM comment are not checked here.
        if (serviceId == null || serviceId.isEmpty()) {
            throw new Exception("serviceid cannot be empty");
        }

        if (serviceName == null || serviceName.isEmpty()) {
            throw new Exception("serviceName cannot be empty");
        }

        if (description == null || description.isEmpty()) {
            throw new Exception("description cannot be empty");
        }

        if (arguments == null || arguments.isEmpty()) {
            throw new Exception("arguments cannot be empty");
        }

        if (executable == null || executable.isEmpty()) {
            throw new Exception("java path cannot be empty");
        }
    }

    public void setCommentJvmOptions(String commentJvmOptions) {
        this.commentJvmOptions = commentJvmOptions;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getServiceHomePath() {
        return serviceHomePath;
    }

    public void setServiceHomePath(String serviceHomePath) {
        this.serviceHomePath = serviceHomePath;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDescription() {
        return description;
    }

    public String getExecutable() {
        return executable;
    }

    public String getArguments() {
        return arguments;
    }

    public String getCommentJvmOptions() {
        return commentJvmOptions;
    }

    /**
     * The captions are the values written to the log element's mode attribute, and ROLL_BY_SIZE is
     * the only mode that adds nested children.
     */
    public enum WINServicLogModeType {
        ROLL_BY_SIZE("roll"),
        RESET("reset"),
        NONE("none");

        private String caption;

        public String getCaption() {
            return caption;
        }

        WINServicLogModeType(String caption) {
            this.caption = caption;
        }
    }


}
