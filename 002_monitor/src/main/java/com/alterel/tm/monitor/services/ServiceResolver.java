/*
 * Discovers installed services by scanning the components folder under the controller's install
 * path and turning each qualifying subfolder into a ServiceOS. fillListServices is the entry
 * point: it lists subfolders, sends each to a Windows or Linux handler by the controller's OS
 * type, then numbers the results. The Windows handler needs a jar, exe and xml named after the
 * folder. The Linux handler needs one jar and reads identity from a unit file in the init.d or
 * systemd directory, chosen by inspecting process 1 with ps. Separate public helpers list known
 * component unit files and read the SERVICE_HOME value from a unit file.
 */
package com.alterel.tm.monitor.services;

import com.alterel.tm.monitor.OsType;
import com.alterel.tm.monitor.ServiceController;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ServiceResolver {

    private static final String COMPONENTS_DIR_NAME = "components";
    private static final String LINUX_INITD_PATH = "/etc/rc.d/init.d";
    private static final String LINUX_SYSTEMD_PATH = "/etc/systemd/system";
    public static final String LINUX_HOME_PRODUCT_NAME = "SERVICE_HOME";

    public List<ServiceOS> fillListServices() throws Exception {
        // The components folder sits directly under the install path the controller reports.
        Path componentsPaht = Paths.get(ServiceController.getInstance().getInstallPath().toString(), COMPONENTS_DIR_NAME);

        // если нет директории components
        if (Files.notExists(componentsPaht)) {
            throw new Exception("dir components not found");
        }

        return getListServicesByDir(componentsPaht);
    }

    private List<ServiceOS> getListServicesByDir(Path componentsPaht) throws Exception {

        List<ServiceOS> result = new ArrayList<>();

        // список директорий сервисов
        List<Path> listDir;
        // Only immediate subfolders are considered; plain files in components are ignored.
        try (Stream<Path> dirs = Files.list(componentsPaht)) {
            listDir = dirs.filter(path -> path.toFile().isDirectory())
                    .collect(Collectors.toList());
        }

        //обрабатываем поддиректрории
        for (Path serviceDir : listDir) {
            processPathForDirServices(result, serviceDir);
        }

        // An empty result is an error even when subfolders exist but none qualify, so callers
        // never receive an empty list.
        if (result.size() < 1) {
            throw new Exception("install services not found");
        }

        // Numbering runs after all folders are processed, so it follows Files.list order, which is
        // not sorted.
        setNppForService(result);

        return result;
    }

    /**
     * Обрабатывает директорию поиска сервисов
     * @param result - результат
     * @param pathForService - директория
     * @throws Exception - ошибка чтения xml файла
     */
    private void processPathForDirServices(List<ServiceOS> result, Path pathForService) throws Exception {

        OsType osType = ServiceController.getInstance().getOsType();

        // Any OsType value other than windows and linux matches no case, and its folder adds
        // nothing.
        switch (osType){

            case windows:
                processPathForDirServicesWin(result, pathForService);
                break;

            case linux:
                processPathForDirServicesLinux(result, pathForService);
                break;

        }
    }

    /**
     * Обрабатывает директорию поиска сервисов WIN
     * @param result - результат
     * @param pathForService - директория
     * @throws Exception - ошибка чтения xml файла
     */
    private void processPathForDirServicesWin(List<ServiceOS> result, Path pathForService) throws Exception {

        // The folder name is the prefix the service files must share, e.g. folder "kdh-server"
        // accepts "kdh-server.jar", "kdh-server.exe" and "kdh-server.xml".
        String nameService = pathForService.getFileName().toString();

        // берем все файлы с расширением jar, exe, xml
        List<Path> listFiles;
        try (Stream<Path> files = Files.list(pathForService)) {
            listFiles = files.filter(path -> !Files.isDirectory(path)
                            && path.getFileName().toString().startsWith(nameService)
                            && (path.getFileName().toString().endsWith("jar")
                            || path.getFileName().toString().endsWith("exe")
                            || path.getFileName().toString().endsWith("xml")))
                    .collect(Collectors.toList());
        }

        // если найдено не три файла, то не сервис
        if (listFiles.size() != 3) {
            // Exactly three matching files are required. Two jars and one xml also make three,
            // which is why isServiceWIN later checks that each kind was found.
            return;
        }

        ServiceOS serviceOS = new ServiceOS();

        // заполняем пути
        for (Path file : listFiles) {
            // When two files share a kind, the later one overwrites the earlier, leaving another
            // kind unset.
            if (file.getFileName().toString().matches(".*jar$")) {
                serviceOS.setJarPath(file);
            } else if (file.getFileName().toString().matches(".*exe$")) {
                serviceOS.setExePath(file);
            } else if (file.getFileName().toString().matches(".*xml$")) {
                serviceOS.setXmlPath(file);
            }
        }

        // если не найдены все пути
        if (!serviceOS.isServiceWIN()) {
            return;
        }

        // извлекаем данные из xml файла
        try {
            serviceOS.getInfoFromXMLMeta();
        } catch (Exception e) {
            // Any parse or lookup failure, including a missing element, aborts the whole scan
            // rather than skipping this folder.
            throw new Exception("xml service read error");
        }

        // если web провновим
        serviceOS.fillWebCtxPath();

        // если все данные получены добавляем в общий список
        if (serviceOS.checkFullInfoForServiceWIN()) {
            result.add(serviceOS);
        }
    }

    /**
     * Обрабатывает директорию поиска сервисов LINUX
     * @param result - результат
     * @param pathForService - директория
     * @throws Exception - ошибка чтения мета файла сервиса
     */
    private void processPathForDirServicesLinux(List<ServiceOS> result, Path pathForService) throws Exception {

        String nameService = pathForService.getFileName().toString();

        // берем все файлы jar
        List<Path> listFiles;
        try (Stream<Path> files = Files.list(pathForService)) {
            listFiles = files.filter(path -> !Files.isDirectory(path)
                            && path.getFileName().toString().startsWith(nameService)
                            && (path.getFileName().toString().endsWith("jar")))
                    .collect(Collectors.toList());
        }

        // если сервис не имеет единственный jar
        if (listFiles.size() != 1){
            // Zero jars or several jars mean the folder is skipped silently.
            return;
        }

        ServiceOS serviceOS = new ServiceOS();

        // заполняем пути
        for (Path file : listFiles){
            if (file.getFileName().toString().matches(".*jar$")) {
                serviceOS.setJarPath(file);
            }
        }

        // извлекаем данные из мета файла сервиса
        try {
            // The unit file is looked up by folder name. If none is found or the init system is
            // unknown, the path is null, getInfoFromMetaFile throws, and the whole scan fails with
            // this message.
            serviceOS.getInfoFromMetaFile(findServiceInSystemByNameLinux(nameService));
        } catch (Exception e) {
            throw new Exception("xml service read error");
        }

        // если web проввериим
        serviceOS.fillWebCtxPath();

        // если все данные получены добавляем в общий список
        if (serviceOS.checkFullInfoForServiceLINUX()) {
            result.add(serviceOS);
        }
    }

    /**
     * Ищет в системе LINUX файлы известных сервисов по префиксу имени
     * @throws IOException
     */
    public Set<Path> findServiceInSystem() throws IOException {

        // Returns null rather than an empty set when the init system cannot be determined.
        Path serviceLinuxPath = getServiceDirPathInLinux();

        if (serviceLinuxPath == null){
            return null;
        }

        // Only these three components are searched; UNKNOWN is left out. A unit file qualifies
        // when its name starts with one of these component paths.
        List<String> componentsForInstalator = Arrays.asList(
                InstallSystemID.CAH.getComponentPath(),
                InstallSystemID.KDH.getComponentPath(),
                InstallSystemID.TMS.getComponentPath()
        );

        // Depth 1 limits the walk to the directory's own entries. The directory filter drops the
        // start directory itself, which Files.walk also yields.
        return Files.walk(serviceLinuxPath, 1)
                .filter(ei -> !ei.toFile().isDirectory())
                .filter(fi -> checkServiceName(componentsForInstalator, fi.getFileName().toString()))
                .collect(Collectors.toSet());
    }

    /**
     * True when serviceName begins with any listed path; only the presence of a match counts, not
     * which one.
     */
    private boolean checkServiceName(List<String> knowServices, String serviceName){
        String resStr = knowServices.stream()
                .filter(ei -> serviceName.startsWith(ei))
                .findFirst()
                .orElse(null);

        return resStr != null;
    }

    /**
     * Ищет сервис в системе LINUX по имени файла
     * @param serviceName - имя сервиса (файла.service) или имя службы (service)
     * @throws IOException
     */
    public Path findServiceInSystemByNameLinux(String serviceName) throws IOException {

        Path serviceLinuxPath = getServiceDirPathInLinux();

        if (serviceLinuxPath == null){
            return null;
        }

        Path res;
        try (Stream<Path> files = Files.walk(serviceLinuxPath, 1)) {
            // The name is compared after dropping ".service" and ignoring case, so
            // "kdh-cau-server.service" matches both "kdh-cau-server" and "KDH-CAU-SERVER". The
            // first match in walk order is returned.
            res = files.filter(ei -> !ei.toFile().isDirectory())
                    .filter(fi -> fi.getFileName().toString().replaceAll("(\\.service)$", "")
                            .equalsIgnoreCase(serviceName))
                    .findFirst()
                    .orElse(null);
        }

        return res;
    }

    /**
     * Maps the detected init system to its unit directory; UNKNOWN gives null, which both lookup
     * methods pass on as null.
     */
    private Path getServiceDirPathInLinux(){

        // проверяем запущен ли systemd или init
        LinuxInitSystemType linuxInitSystemType = checkInitSystemLinux();
        Path res;

        switch (linuxInitSystemType) {
            // initd
            case INITD: {

                res = Paths.get(LINUX_INITD_PATH);
            }
            break;

            // systemd
            case SYSTEMD: {

                res = Paths.get(LINUX_SYSTEMD_PATH);
            }
            break;

            default: {
                res = null;
            }

        }

        return res;
    }

    /**
     * Вернет путь для сервиса
     * @param metaFilePath путь к мета файлу сервиса
     * @return строка или null
     */
    public String getServicePathByMetaFile(Path metaFilePath){

        // A missing file returns null before any reading is attempted.
        if (Files.notExists(metaFilePath)){
            return null;
        }

        String resStr = null;

        // Uses the same line format as ServiceOS.findParamInLinuxServiceFile, fixed to
        // SERVICE_HOME, e.g. "Environment=SERVICE_HOME=/srv/app" gives "/srv/app". Read errors
        // also yield null.
        Pattern p = Pattern.compile("^(Environment=)?"+ LINUX_HOME_PRODUCT_NAME +"\\=(.*)$");

        try(BufferedReader r = new BufferedReader(new FileReader(metaFilePath.toFile()))){
            String line;
            while ( (line = r.readLine()) != null){

                Matcher m = p.matcher(line);
                if (m.matches()){
                    resStr = m.group(2);
                    break;
                }
            }
        } catch (Exception e){
            return null;
        }
        return resStr;
    }

    /**
     * Runs "ps -p 1" and looks at process 1's command name. A nonzero exit code or output naming
     * neither init system leaves UNKNOWN.
     */
    private static LinuxInitSystemType checkInitSystemLinux() throws ServiceConfigurationError {

        LinuxInitSystemType linuxInitSystemType = LinuxInitSystemType.UNKNOWN;

        ServiceController.ExecResult res = ServiceController.exec("ps -p 1");

        if (res.getErrorLevel() != 0){
            return linuxInitSystemType;
        }

        for (String s : res.getStdout()) {

            s = s.toUpperCase();
            // Lines are upper-cased first, so "systemd" and "init" match in any case. The first
            // line containing either name decides; the ps header line contains neither.
            if (s.contains("INIT")) {
                linuxInitSystemType = LinuxInitSystemType.INITD;
                break;
            } else if (s.contains("SYSTEMD")) {
                linuxInitSystemType = LinuxInitSystemType.SYSTEMD;
                break;
            }
        }

        return linuxInitSystemType;
    }


    /**
     * Web services all get 0. The others get 1, 2, 3 in list order, skipping web ones, e.g. [a,
     * b-web, c] gives 1, 0, 2.
     */
    private void setNppForService(List<ServiceOS> result) {
        int i = 0;
        for (ServiceOS si : result){

            if (si.isWebApp()){
                si.setNpp(0);
                continue;
            }

            i++;
            si.setNpp(i);
        }
    }
}
