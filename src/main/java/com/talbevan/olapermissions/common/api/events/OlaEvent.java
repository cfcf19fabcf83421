/*
 * Marker interface with no methods; EventBus accepts only types that implement it.
 */
package com.talbevan.olapermissions.common.api.events;

public interface OlaEvent {
}
