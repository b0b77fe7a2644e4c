/*
 * On Linux only, prepares the directories named by selected properties of one property set. Each
 * non-empty path is created if absent and handed to the etp-user account. Unless it sits directly
 * in the fixed base directory, it is also reported in a warning that lists its parent directories
 * to check for read access. Each folder is handled on its own with errors logged, so one bad path
 * does not stop the rest, and nothing is thrown to the caller.
 */
package com.alterel.tm.kdh.installer.pages;

import com.alterel.tm.kdh.installer.InstallContext;
import com.alterel.tm.kdh.installer.OsType;
import com.alterel.tm.kdh.installer.SaveConfigException;
import com.alterel.tm.kdh.installer.pagesservice.LinuxUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseKdhPathWizardPage extends BaseConfigWizardPage {


    private static Logger logger = LoggerFactory.getLogger(BaseKdhPathWizardPage.class);

    @Override
	public void saveConfiguration() throws SaveConfigException {
	}

    protected void processFolder(InstallContext.ProprtiesCtxType proprtiesCtxType, List<String> listFolderPropertiesIn) {

        if (!ctx.getVarsCtxVal("os.type.install").equals(OsType.linux)) {
            return;
        }

        List<String> listFolderProperties = new ArrayList<>();
        // Copies of the list and of the property map are filtered, so the caller's list and the
        // context's properties are not touched while iterating.
        listFolderProperties.addAll(listFolderPropertiesIn);

        // The raw cast treats the context properties as a String-to-Object map; only keys present
        // both in the properties and in the list are processed, in hash order.
        Map<String, Object> folderProperties = new HashMap<>((Map) ctx.getPropertiesFromCtxByType(proprtiesCtxType));

        folderProperties.entrySet().stream()
                .filter(entry -> listFolderProperties.contains(entry.getKey()))
                .forEach(entry -> processEntry(entry));
    }

    private void processEntry(Map.Entry<String, Object> entry) {

         logger.info("process folder: " + entry.getKey());

        try {

            if (entry.getValue() == null || entry.getValue().toString().isEmpty()) {
                logger.warn("{} directory not set or empty. Value in file: {}", entry.getKey(), entry.getValue());
                return;
            }

            Path dirPath;
            try {
                // An invalid path string raises InvalidPathException here; it is logged and the
                // folder is skipped.
                dirPath = Paths.get(entry.getValue().toString());
            } catch (Exception e) {
                logger.error("error get path for: {}", entry.getValue().toString());
                return;
            }

            if (Files.notExists(dirPath)) {
                // Missing parents are created too, so the ownership change below always applies to
                // an existing tree.
                Files.createDirectories(dirPath);
            }

            LinuxUtils.changeOwnDirRecursive(dirPath, "etp-user", "etp-user");

            // A folder directly under /opt/alterel/sap needs no warning; a relative path's parent is
            // resolved against the working directory.
            if (dirPath.getParent() != null && "/opt/alterel/sap".equals(dirPath.getParent().toAbsolutePath().toString())) {
                return;
            }

            // For example, /data/tm/logs gets the warning, with the paths collected by
            // processParentDir listed in case-insensitive order.
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append("================================\n");
            sb.append("check permission for directories:");
            List<String> listPathStr = new ArrayList<>();
            LinuxUtils.processParentDir(dirPath, listPathStr);
            listPathStr.stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(el -> sb.append("\n").append(el));
            sb.append("\n");
            sb.append("you must have read permission for user: ").append("etp-user");
            sb.append("================================\n");
            sb.append("\n");
            sb.append("\n");

            logger.warn(sb.toString());
        } catch (Exception e) {
            logger.error("process folder", e);
        }
    }
	
}
