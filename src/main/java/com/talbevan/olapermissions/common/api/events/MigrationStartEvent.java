/*
 * Immutable event holding only the source plugin name string, with no counts, unlike the
 * completion event.
 */
package com.talbevan.olapermissions.common.api.events;

public class MigrationStartEvent implements OlaEvent {
    private final String sourcePlugin;

    public MigrationStartEvent(String sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public String getSourcePlugin() {
        return sourcePlugin;
    }
}
