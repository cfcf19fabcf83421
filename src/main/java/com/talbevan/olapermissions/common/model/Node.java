/*
 * Holds one permission entry: its name, whether it grants or denies, an optional expiry time, and
 * server and world contexts. The factory methods lower-case the name and use global contexts with
 * no expiry.
 */
package com.talbevan.olapermissions.common.model;

public record Node(
    String permission, 
    boolean value, 
    long expiryTimestamp,
    String serverContext,
    String worldContext
) {
    
    public boolean hasExpired() {
        // The expiry is in epoch milliseconds, and zero or negative means the node never expires.
        return expiryTimestamp > 0 && System.currentTimeMillis() > expiryTimestamp;
    }
    
    public static Node of(String permission) {
        return new Node(permission.toLowerCase(), true, 0L, "global", "global");
    }
    
    public static Node of(String permission, boolean value) {
        return new Node(permission.toLowerCase(), value, 0L, "global", "global");
    }
}
