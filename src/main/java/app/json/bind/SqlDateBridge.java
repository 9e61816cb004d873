package app.json.bind;

/** Bridges java.util.Date values to the java.sql date types. */
public final class SqlDateBridge {
  private SqlDateBridge() {
  }

  public abstract static class Converter<T extends java.util.Date> {
    protected final Class<T> type;

    protected Converter(Class<T> type) {
      this.type = type;
    }

    protected abstract T convert(java.util.Date date);
  }
}
