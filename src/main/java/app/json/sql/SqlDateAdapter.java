/*
 * Converts java.sql.Date values to and from JSON strings in a month-abbreviation, day, year
 * pattern, with JSON null mapped to Java null both ways. Gson obtains the adapter through FACTORY,
 * which builds a new instance, and so a new formatter, for each exact java.sql.Date request. read
 * and writeDate lock that instance because SimpleDateFormat keeps mutable parse state.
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
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlDateAdapter extends TypeAdapter<Date> {

  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
      // Only the exact raw type matches. Returning null lets Gson try other factories, including
      // for subclasses of java.sql.Date.
      return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateAdapter() : null;
    }
  };

  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateAdapter() {
  }

  @Override public synchronized Date read(JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return null;
    }
    try {
      long millis = this.format.parse(reader.nextString()).getTime();
      return new Date(millis);
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public void write(JsonWriter out, Date value) throws IOException {
      writeDate(out, value);
  }

  public synchronized void writeDate(JsonWriter out, Date value) throws IOException {
    out.value(value == null ? null : this.format.format(value));
  }
}
