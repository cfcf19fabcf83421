/*
 * Immutable event describing a node added to either a user or a group, carrying the whole Node
 * object.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Node;

import java.util.UUID;

public class NodeAddEvent implements OlaEvent {
    private final boolean isUser;
    private final UUID targetUuid;
    private final String targetGroupName;
    private final Node node;

    public NodeAddEvent(boolean isUser, UUID targetUuid, String targetGroupName, Node node) {
        this.isUser = isUser;
        this.targetUuid = targetUuid;
        this.targetGroupName = targetGroupName;
        // The flag is stored alongside both a UUID and a group name; nothing here enforces that
        // only the matching one is set, so listeners should read isUser before choosing which
        // identifier to use.
        this.node = node;
    }

    public boolean isUser() { return isUser; }
    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetGroupName() { return targetGroupName; }
    public Node getNode() { return node; }
}
