/*
 * Immutable event describing a node removed from either a user or a group.
 */
package com.talbevan.olapermissions.common.api.events;

import java.util.UUID;

public class NodeRemoveEvent implements OlaEvent {
    private final boolean isUser;
    private final UUID targetUuid;
    private final String targetGroupName;
    /**
     * Unlike the add event, no Node object is kept; the removed entry is described by its
     * permission string plus its server and world context strings.
     */
    private final String permission;
    private final String serverContext;
    private final String worldContext;

    /**
     * The flag is stored alongside both a UUID and a group name, and nothing here checks that only
     * the matching one is set, so listeners should read isUser first to pick the identifier.
     */
    public NodeRemoveEvent(boolean isUser, UUID targetUuid, String targetGroupName, String permission, String serverContext, String worldContext) {
        this.isUser = isUser;
        this.targetUuid = targetUuid;
        this.targetGroupName = targetGroupName;
        this.permission = permission;
        this.serverContext = serverContext;
        this.worldContext = worldContext;
    }

    public boolean isUser() { return isUser; }
    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetGroupName() { return targetGroupName; }
    public String getPermission() { return permission; }
    public String getServerContext() { return serverContext; }
    public String getWorldContext() { return worldContext; }
}
