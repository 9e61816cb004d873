/*
 * Converts java.sql.Time values to and from JSON strings on a 12-hour clock with an AM/PM marker,
 * mapping JSON null to Java null. FACTORY gives each exact java.sql.Time request its own adapter
 * and formatter. read and writeTime synchronize on that adapter because SimpleDateFormat is not
 * safe for concurrent use.
 */
package app.json.sql;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class SqlTimeAdapter extends TypeAdapter<Time> {

  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      return typeToken.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeAdapter() : null;
    }
  };

  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeAdapter() {
  }

  @Override public synchronized Time read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return null;
    }
    String string = reader.nextString();
    try {
      // The pattern has no date fields, so the parsed instant keeps the formatter's default date
      // with the parsed time of day. A string that does not match the pattern becomes a
      // JsonSyntaxException.
      Date parsed = format.parse(string);
      return new Time(parsed.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public void write(JsonWriter out, Time value) throws IOException {
    writeTime(out, value);
  }

  public synchronized void writeTime(JsonWriter out, Time value) throws IOException {
    out.value(value == null ? null : format.format(value));
  }
}
