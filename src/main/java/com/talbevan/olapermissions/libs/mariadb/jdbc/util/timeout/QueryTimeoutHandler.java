/*
 * A closeable factory: create yields a handler for a timeout, and close throws no checked
 * exception.
 */
package com.talbevan.olapermissions.libs.mariadb.jdbc.util.timeout;

public interface QueryTimeoutHandler extends AutoCloseable {
  QueryTimeoutHandler create(int queryTimeout);

  void close();
}
