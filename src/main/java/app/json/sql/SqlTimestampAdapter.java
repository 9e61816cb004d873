/*
 * Maps java.sql.Timestamp through whatever adapter the same Gson instance uses for java.util.Date,
 * so timestamps share that adapter's JSON form. FACTORY fetches the delegate once for each adapter
 * it creates. read converts the delegate's result by milliseconds, and write hands the Timestamp
 * over as a Date.
 */
package app.json.sql;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

class SqlTimestampAdapter extends TypeAdapter<Timestamp> {

  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      return typeToken.getRawType() == Timestamp.class
          ? (TypeAdapter<T>) new SqlTimestampAdapter(gson.getAdapter(Date.class))
          : null;
    }
  };

  private final TypeAdapter delegate;

  private SqlTimestampAdapter(TypeAdapter delegate) {
    this.delegate = delegate;
  }

  @Override public Timestamp read(JsonReader in) throws IOException {
    Date date = (Date) delegate.read(in);
    // The delegate's result is rebuilt from its millisecond value, and null stays null.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override public void write(JsonWriter out, Timestamp value) throws IOException {
      writeTimestamp(out, value);
  }

  public void writeTimestamp(JsonWriter out, Timestamp value) throws IOException {
    delegate.write(out, value);
  }
}
