/*
 * Publishes the SQL date and time adapters and two DefaultDateTypeAdapter date types, but only
 * when java.sql.Date can be loaded. The static block probes for that class once and records the
 * result in ENABLED. It then fills every factory field, or sets all of them to null, so callers
 * must check ENABLED or test a field for null before registering it.
 */
package app.json.sql;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter;

import java.sql.Date;
import java.sql.Timestamp;

public abstract class SqlTypeAdapters {
  public static DefaultDateTypeAdapter.DateType DATE_FACTORY;
  public static DefaultDateTypeAdapter.DateType TIMESTAMP_FACTORY;

  public static TypeAdapterFactory SQL_DATE_ADAPTER_FACTORY;

  public static TypeAdapterFactory SQL_TIME_ADAPTER_FACTORY;

  public static TypeAdapterFactory SQL_TIMESTAMP_ADAPTER_FACTORY;
  public static final boolean ENABLED;

  static {
    boolean sqlTypesSupported = false;
    try {
        Class.forName("java.sql.Date");
        sqlTypesSupported = true;
    } catch (ClassNotFoundException classNotFound) {
        //ignore failure
    }

    ENABLED = sqlTypesSupported;

    if (ENABLED) {
      // Both date types turn the java.util.Date parsed by DefaultDateTypeAdapter into the SQL type
      // by copying its millisecond value.
      DATE_FACTORY = new DefaultDateTypeAdapter.DateType(Date.class) {
        @Override
        protected Date deserialize(java.util.Date date) {
          return new java.sql.Date(date.getTime());
        }
      };

      TIMESTAMP_FACTORY = new DefaultDateTypeAdapter.DateType(Timestamp.class) {
        @Override
        protected Timestamp deserialize(java.util.Date date) {
          return new Timestamp(date.getTime());
        }
      };

      SQL_DATE_ADAPTER_FACTORY = SqlDateAdapter.FACTORY;
      SQL_TIME_ADAPTER_FACTORY = SqlTimeAdapter.FACTORY;
      SQL_TIMESTAMP_ADAPTER_FACTORY = SqlTimestampAdapter.FACTORY;
    } else {
      DATE_FACTORY = null;
      TIMESTAMP_FACTORY = null;

      SQL_DATE_ADAPTER_FACTORY = null;
      SQL_TIME_ADAPTER_FACTORY = null;
      SQL_TIMESTAMP_ADAPTER_FACTORY = null;
    }
  }

}
