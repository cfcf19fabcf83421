/*
 * Immutable event holding a sender UUID and the command text.
 */
package com.talbevan.olapermissions.common.api.events;

import java.util.UUID;

public class OlaCommandPostExecuteEvent implements OlaEvent {
    private final UUID senderId;
    private final String commandString;

    public OlaCommandPostExecuteEvent(UUID senderId, String commandString) {
        this.senderId = senderId;
        // Unlike the pre-execute event there is no cancel flag, so listeners of this event can
        // only observe.
        this.commandString = commandString;
    }

    public UUID getSenderId() {
        return senderId;
    }

    public String getCommandString() {
        return commandString;
    }
}
