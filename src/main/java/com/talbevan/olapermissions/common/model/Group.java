/*
 * A group's permission holder, identified by its name, with a weight, a prefix, a suffix and the
 * names of the groups it inherits from. The parent set is live and thread-safe: the command and
 * the loader add to it in place, and the API hands it out as it is.
 */
package com.talbevan.olapermissions.common.model;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Group extends PermissionHolder {
    private final int weight;
    private volatile String prefix;
    private volatile String suffix;
    private final Set<String> inheritedGroups = ConcurrentHashMap.newKeySet();

    public Group(String name, int weight) {
        super(name);
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Set<String> getInheritedGroups() {
        return inheritedGroups;
    }
}
