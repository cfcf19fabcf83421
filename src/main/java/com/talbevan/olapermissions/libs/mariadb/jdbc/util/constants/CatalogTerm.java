/*
 * Enumerates two alternatives, UseCatalog and UseSchema, with no further behaviour.
 */
package com.talbevan.olapermissions.libs.mariadb.jdbc.util.constants;

public enum CatalogTerm {
  UseCatalog,
  UseSchema
}
