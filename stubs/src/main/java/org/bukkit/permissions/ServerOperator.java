/*
 * Stand-in for Bukkit's ServerOperator: something that may be a server operator.
 */
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
