/*
 * Immutable event holding a user and the temporary node that the expiry sweep removes from it.
 */
package com.talbevan.olapermissions.common.api.events;

import com.talbevan.olapermissions.common.model.Node;
import com.talbevan.olapermissions.common.model.User;

public class NodeExpireEvent implements OlaEvent {
    private final User user;
    private final Node node;

    public NodeExpireEvent(User user, Node node) {
        this.user = user;
        this.node = node;
    }

    public User getUser() {
        return user;
    }

    public Node getNode() {
        return node;
    }
}
