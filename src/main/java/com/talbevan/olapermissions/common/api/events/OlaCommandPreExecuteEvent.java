/*
 * Event holding a sender UUID, the command text and a cancel flag that starts false.
 */
package com.talbevan.olapermissions.common.api.events;

import java.util.UUID;

public class OlaCommandPreExecuteEvent implements OlaEvent {
    private final UUID senderId;
    private final String commandString;
    private boolean cancelled = false;

    public OlaCommandPreExecuteEvent(UUID senderId, String commandString) {
        this.senderId = senderId;
        this.commandString = commandString;
    }

    public UUID getSenderId() {
        return senderId;
    }

    public String getCommandString() {
        return commandString;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Because fire calls listeners synchronously on the same object, the firing code can read
     * isCancelled after fire returns; a later listener can reset an earlier listener's true back
     * to false.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
