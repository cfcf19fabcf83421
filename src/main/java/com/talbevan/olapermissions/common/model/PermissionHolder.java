/*
 * Base class for anything that holds permission nodes. It keeps at most one node per permission
 * string in a concurrent map.
 */
package com.talbevan.olapermissions.common.model;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PermissionHolder {
    protected final String identifier;
    protected final Map<String, Node> nodes = new ConcurrentHashMap<>();

    protected PermissionHolder(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setPermission(Node node) {
        // The key is the node's permission exactly as stored, so setting the same permission again
        // replaces the old node, including its value and contexts.
        nodes.put(node.permission(), node);
    }
    
    public void removePermission(String permission) {
        // Lookups lower-case their argument, so they only find nodes whose permission is stored in
        // lower case, as Node.of produces.
        nodes.remove(permission.toLowerCase());
    }

    public boolean hasPermission(String permission) {
        Node node = nodes.get(permission.toLowerCase());
        // A permission holds only if it is present, unexpired and granting. Contexts are ignored
        // here.
        return node != null && !node.hasExpired() && node.value();
    }

    public Collection<Node> getNodes() {
        return nodes.values();
    }
}
