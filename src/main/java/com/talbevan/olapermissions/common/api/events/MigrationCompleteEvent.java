/*
 * Immutable event holding a source plugin name plus counts of migrated users and groups.
 */
package com.talbevan.olapermissions.common.api.events;

public class MigrationCompleteEvent implements OlaEvent {
    private final String sourcePlugin;
    private final int usersMigrated;
    private final int groupsMigrated;

    public MigrationCompleteEvent(String sourcePlugin, int usersMigrated, int groupsMigrated) {
        this.sourcePlugin = sourcePlugin;
        this.usersMigrated = usersMigrated;
        // The counts are stored exactly as passed, with no check that they are non-negative or
        // consistent with anything loaded.
        this.groupsMigrated = groupsMigrated;
    }

    public String getSourcePlugin() {
        return sourcePlugin;
    }

    public int getUsersMigrated() {
        return usersMigrated;
    }

    public int getGroupsMigrated() {
        return groupsMigrated;
    }
}
