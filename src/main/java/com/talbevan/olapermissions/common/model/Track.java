/*
 * A named, ordered list of group names that users are promoted and demoted along.
 */
package com.talbevan.olapermissions.common.model;

import java.util.List;

public class Track {
    private final String name;
    private final List<String> groups;

    public Track(String name, List<String> groups) {
        this.name = name;
        this.groups = groups;
    }

    public String getName() {
        return name;
    }

    public List<String> getGroups() {
        return groups;
    }
}
