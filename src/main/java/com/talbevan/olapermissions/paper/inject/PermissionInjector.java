/*
 * Swaps a player's PermissibleBase for an OlaPermissible by reflection, so Bukkit permission
 * checks on that player run through OlaPermissions.
 */
package com.talbevan.olapermissions.paper.inject;

import java.lang.reflect.Field;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;

public class PermissionInjector {
    public static void inject(Player player, OlaPermissible permissible) {
        try {
            Field permField = getPermissibleField(player.getClass());
            // If no matching field exists, the player keeps its original permissible and no error
            // is reported.
            if (permField != null) {
                permField.setAccessible(true);
                permField.set(player, permissible);
            }
        } catch (Exception e) {
            // Any reflective failure is only printed; the player keeps whatever permissible it
            // had.
            e.printStackTrace();
        }
    }

    private static Field getPermissibleField(Class<?> clazz) {
        Class<?> current = clazz;
        while (current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                // Takes the first declared field whose type is PermissibleBase or a subclass,
                // searching the runtime class before its superclasses.
                if (PermissibleBase.class.isAssignableFrom(field.getType())) {
                    return field;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }
}
