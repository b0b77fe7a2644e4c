/*
 * Finds the services to install under the components folder of the install path taken from
 * InstallContext. Only subdirectories whose name matches a ServiceJar of the component being
 * installed are kept. Each kept directory is handled by the branch for the target OS type from the
 * context. The Windows branch needs a jar, an exe and an xml descriptor and parses the xml. The
 * Linux branch needs a jar and reads the unit file located by a LinuxManageServiceStrategy. The
 * resolver is a lazily created singleton, and the strategy field is the only state its methods
 * share.
 */
package com.alterel.tm.kdh.installer.serviceregistr.serviceresolve;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.components.ServiceJar;
import com.alterel.tm.kdh.installer.components.TMComponent;
import com.alterel.tm.kdh.installer.serviceregistr.ServiceRegistratorFactory;
import com.alterel.tm.kdh.installer.serviceregistr.managestrategy.LinuxManageServiceStrategy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceResolver {
    private static Logger logger = LoggerFactory.getLogger(ServiceResolver.class);

    /**
     * Declared volatile so the double-checked creation in getCurrentServiceResolver publishes a
     * fully constructed instance to other threads.
     */
    private volatile static ServiceResolver serviceResolver;
    /**
     * Assigned in processPathForDirServices just before the Linux branch reads it; it is never set
     * on the Windows path.
     */
    private LinuxManageServiceStrategy manageServiceStrategy;


    private ServiceResolver() {
    }

    /**
     * The first check skips locking once the instance exists. The second check, inside the lock,
     * stops two racing threads from each creating one.
     */
    public static ServiceResolver getCurrentServiceResolver() {
        if (serviceResolver == null) {
            synchronized (ServiceResolver.class) {
                if (serviceResolver == null) {
                    serviceResolver = new ServiceResolver();
                }
            }
        }
        return serviceResolver;
    }


    private void setManageServiceStrategy(LinuxManageServiceStrategy manageServiceStrategy) {
        this.manageServiceStrategy = manageServiceStrategy;
    }

    public List<ServiceOS> fillListServices() throws Exception {
        InstallContext ctx = InstallContext.getCtx();
        // The context must hold a File under "install.path"; components are expected in its
        // "components" subfolder.
        File destPath = (File) ctx.getVarsCtxVal("install.path");
        Path componentsPaht = Paths.get(destPath.toString(), "components");
        if (Files.notExists(componentsPaht)) {
            throw new Exception("dir components not found");
        }

        return getListServicesByDir(componentsPaht);
    }

    private List<ServiceOS> getListServicesByDir(Path componentsPaht) throws Exception {
        InstallContext ctx = InstallContext.getCtx();
        TMComponent comp = (TMComponent) ctx.getVarsCtxVal("component.for.install");
        List<ServiceOS> result = new ArrayList<ServiceOS>();
        List<Path> listDir;
        // Lists immediate children only, and try-with-resources closes the directory stream. A
        // subdirectory is kept only if its name matches a component ServiceJar.
        try (Stream<Path> list = Files.list(componentsPaht)) {
            listDir = list
                .filter(path -> path.toFile().isDirectory() && checkServiceInComponent(path, comp))
                .collect(Collectors.toList());
        }
        for (Path serviceDir : listDir) {
            processPathForDirServices(result, serviceDir);
        }
        // Fails also when matching directories existed but every one was skipped for incomplete
        // files or metadata.
        if (result.size() < 1) {
            throw new Exception("install services not found");
        }
        return result;
    }

    //check serviceTM in component config
    private boolean checkServiceInComponent(Path dir, TMComponent comp) {
        for (ServiceJar serviceJar : comp.getServiceJars()) {
            // Matching ignores case, so a directory "Foo" matches a ServiceJar named "foo".
            if (serviceJar.getNameService().equalsIgnoreCase(dir.getFileName().toString())) {
                return true;
            }
        }
        return false;
    }


    private void processPathForDirServices(List<ServiceOS> result, Path pathForService) throws Exception {
        InstallContext ctx = InstallContext.getCtx();
        OsType osType = (OsType) ctx.getVarsCtxVal("os.type.install");
        // OS types other than windows and linux leave the directory skipped. The Linux strategy is
        // fetched again from the factory for each directory.
        switch (osType) {
            case windows:
                processPathForDirServicesWin(result, pathForService);
                break;
            case linux:
                setManageServiceStrategy(ServiceRegistratorFactory.linuxManageServiceSystemDefinition());
                processPathForDirServicesLinux(result, pathForService);
                break;
            default:
                break;
        }
    }

    private void processPathForDirServicesWin(List<ServiceOS> result, Path pathForService) throws Exception {
        String nameService = pathForService.getFileName().toString();
        List<Path> listFiles;
        try (Stream<Path> list = Files.list(pathForService)) {
            listFiles = list
                .filter(
                        path -> {
                            // A file is kept when its name starts with the directory name and ends
                            // with jar, exe or xml. The suffix is checked without a dot.
                            return
                                    !Files.isDirectory(path) &&
                                            path.getFileName().toString().startsWith(nameService) &&
                                            (
                                                    path.getFileName().toString().endsWith("jar") ||
                                                            path.getFileName().toString().endsWith("exe") ||
                                                            path.getFileName().toString().endsWith("xml")
                                            );
                        }
                )
                .collect(Collectors.toList());
        }

        // Exactly three matches are required. Example: svc.jar, svc-old.jar and svc.xml pass this
        // count, but the loop below leaves exePath null, so isServiceWIN rejects the directory.
        if (listFiles.size() != 3) {
            return;
        }

        ServiceOS serviceOS = new ServiceOS();
        for (Path file : listFiles) {
            if (file.getFileName().toString().matches(".*jar$")) {
                serviceOS.setJarPath(file);
            } else if (file.getFileName().toString().matches(".*exe$")) {
                serviceOS.setExePath(file);
            } else if (file.getFileName().toString().matches(".*xml$")) {
                serviceOS.setXmlPath(file);
            }
        }

        if (!serviceOS.isServiceWIN()) {
            return;
        }

        // Any parse or element-lookup failure becomes "xml service read error", which aborts the
        // whole listing rather than skipping this directory.
        try {
            serviceOS.getInfoFromXMLMeta();
        } catch (Exception e) {
            throw new Exception("xml service read error");
        }

        // A descriptor with an empty id or name is skipped without an error.
        if (serviceOS.checkFullInfoForServiceWIN()) {
            result.add(serviceOS);
        }
    }

    private void processPathForDirServicesLinux(List<ServiceOS> result, Path pathForService) throws Exception {
        String nameService = pathForService.getFileName().toString();
        List<Path> listFiles;
        try (Stream<Path> list = Files.list(pathForService)) {
            listFiles = list
                .filter(
                        path -> {
                            return
                                    !Files.isDirectory(path) &&
                                            path.getFileName().toString().startsWith(nameService) &&
                                            path.getFileName().toString().endsWith("jar");
                        }
                )
                .collect(Collectors.toList());
        }

        // A directory without a matching jar is skipped silently.
        if (listFiles.size() < 1) {
            return;
        }

        ServiceOS serviceOS = new ServiceOS();
        // When several jars match, the last one listed is kept. Files.list guarantees no order.
        for (Path file : listFiles) {
            if (file.getFileName().toString().matches(".*jar$")) {
                serviceOS.setJarPath(file);
            }
        }

        try {
            // The strategy locates the system unit file by the directory name. Any failure is
            // logged and rethrown, which aborts the listing.
            serviceOS.getInfoFromMetaFile(manageServiceStrategy.findServiceInSystemByName(nameService));
        } catch (Exception e) {
            logger.error("service file read error", e);
            throw new Exception("service file read error");
        }

        // The service is added only when its name, id and Java home were all resolved from the
        // unit file.
        if (serviceOS.checkFullInfoForServiceLINUX()) {
            result.add(serviceOS);
        }
    }
}
