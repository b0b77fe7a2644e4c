/*
 * Describes one installable component: its id, localized name and description, version, release
 * date, mandatory flag, artifacts, dependencies, options and service jars. It is a plain mutable
 * holder. The collection getters hand back the live collections, so callers add entries through
 * them; only service jars also have a setter.
 */
package com.alterel.tm.kdh.installer.components;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TMComponent {

    private String id;
    private boolean mandatory;
    private List<Artifact> artefacts = new ArrayList<>();
    private List<String> dependencies = new ArrayList<>();
    /**
     * A set, so adding the same option twice keeps one entry.
     */
    private Set<String> options = new HashSet<>();
    private MultiLangString name = new MultiLangString();
    private MultiLangString description = new MultiLangString();
    private List<ServiceJar> serviceJars = new ArrayList<>();
    private Artifact.Version version;
    private Date releaseDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Artifact> getArtifacts() {
        return artefacts;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public MultiLangString getName() {
        return name;
    }

    public void setName(MultiLangString name) {
        this.name = name;
    }

    public MultiLangString getDescription() {
        return description;
    }

    public void setDescription(MultiLangString description) {
        this.description = description;
    }

    public Set<String> getOptions() {
        return options;
    }

    public Artifact.Version getVersion() {
        return version;
    }

    public void setVersion(Artifact.Version version) {
        this.version = version;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public List<ServiceJar> getServiceJars() {
        // Recreates an empty list when setServiceJars was given null, so callers never get null
        // here.
        if (serviceJars == null){
            serviceJars = new ArrayList<>();
        }
        return serviceJars;
    }

    public void setServiceJars(List<ServiceJar> serviceJars) {
        this.serviceJars = serviceJars;
    }

    @Override
    public String toString() {
        // Name and description are shown in English through the MultiLangString lookup, which
        // gives an empty string when no suitable text exists; version and release date may print
        // as null.
        return "TMComponent{" +
                "name=" + name.get(new Locale("en")) +
                ", description=" + description.get(new Locale("en")) +
                ", version=" + version +
                ", releaseDate=" + releaseDate +
                '}';
    }
}
