/*
 * Collects per-class encoders for JSON output, and build() returns a StreamEncoder that passes
 * them, with the fallback and null-handling flag, to a new ObjectWriter on every encode call. Each
 * class sits in at most one of two maps, object encoders or value encoders, because registering it
 * in one map removes it from the other. String, Boolean and Date start as value encoders. The
 * fallback encoder throws EncodingException unless it is replaced.
 */
package app.encoding.json;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.encoding.config.EncoderConfig;
import app.encoding.config.EncoderConfigurator;
import app.encoding.core.EncodingException;
import app.encoding.core.ObjectEncoder;
import app.encoding.core.StreamEncoder;
import app.encoding.core.ValueEncoder;
import app.encoding.core.ValueWriter;

/**
 * Builder class for a {@code StreamEncoder} to output JSON.
 */
public final class JsonEncoderBuilder implements EncoderConfig<JsonEncoderBuilder> {

  /**
   * Throws with the canonical class name of the object that had no encoder.
   */
  private static final ObjectEncoder<Object> unsupportedEncoder =
      (obj, ctx) -> {throw new EncodingException("Couldn't find encoder for type "
          + obj.getClass().getCanonicalName());};

  private static final ValueEncoder<String> stringEncoder = (value, writer) ->
      writer.add(value);

  private static final ValueEncoder<Boolean> booleanEncoder = (value, writer) ->
      writer.add(value);

  /**
   * Writes a Date as UTC with millisecond precision, in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
   */
  private static final IsoDateEncoder dateEncoder = new IsoDateEncoder();

  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
  /**
   * Starts as the throwing encoder.
   */
  private ObjectEncoder<Object> fallbackEncoder = unsupportedEncoder;
  private boolean ignoreNullValues = false;

  public JsonEncoderBuilder() {
    registerValueEncoder(String.class, stringEncoder);
    registerValueEncoder(Boolean.class, booleanEncoder);
    registerValueEncoder(Date.class, dateEncoder);
  }

  /**
   * Returns a {@code StreamEncoder} from the components that have been added
   * to this builder.
   */
  public StreamEncoder build() {
    return new StreamEncoder() {
      @Override
      public void encode(Object obj, Writer writer) throws IOException {
        // A new ObjectWriter is made for each encode call, so no writer state carries over between
        // calls.
        final ObjectWriter objectWriter =
            new ObjectWriter(writer, objectEncoders, valueEncoders, fallbackEncoder,
                                              ignoreNullValues);
        objectWriter.encodeValue(obj, false);
        // Flushes once the top-level value is written, so the output reaches the caller's Writer.
        objectWriter.flush();
      }
    };
  }

  public JsonEncoderBuilder configure(EncoderConfigurator configurator) {
    configurator.configure(this);
    return this;
  }

  /**
   * Sets whether null values are left out of the resulting JSON string.
   * Defaults to false.
   */
  public JsonEncoderBuilder setIgnoreNullValues(boolean ignore) {
    ignoreNullValues = ignore;
    return this;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T> JsonEncoderBuilder registerEncoder(
      Class<T> cls, ObjectEncoder<? super T> encoder) {
    // Removing the class from the value map ensures a later registration of either kind replaces
    // an earlier one.
    objectEncoders.put(cls, encoder);
    valueEncoders.remove(cls);
    return this;
  }

  /** Registers a value encoder for the given type. */
  @SuppressWarnings("unchecked")
  public <T> JsonEncoderBuilder registerValueEncoder(
      Class<T> cls, ValueEncoder<? super T> encoder) {
    valueEncoders.put(cls, encoder);
    objectEncoders.remove(cls);
    return this;
  }

  private static final class IsoDateEncoder implements ValueEncoder<Date> {
    private static final DateFormat isoFormat;
    static {
      // Built once in UTC and shared by every date this encoder writes.
      isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Date value, ValueWriter writer) throws IOException {
      writer.add(isoFormat.format(value));
    }
  }
}
