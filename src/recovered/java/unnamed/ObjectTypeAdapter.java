package unnamed;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into lists, maps and plain values, and writes an object with the adapter of its
 * runtime class.
 */
public final class ObjectTypeAdapter extends TypeAdapter<Object> {
  public final ToNumberStrategy numberPolicy;
  public final Gson gson;

  public static final TypeAdapterFactory FACTORY = createFactory(ToNumberPolicy.DOUBLE);

  public ObjectTypeAdapter(Gson gson, ToNumberStrategy numberPolicy) {
    this.gson = gson;
    this.numberPolicy = numberPolicy;
  }

  private static TypeAdapterFactory createFactory(final ToNumberStrategy policy) {
    return new TypeAdapterFactory() {
      @SuppressWarnings("unchecked")
      @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() == Object.class) {
          return (TypeAdapter<T>) new ObjectTypeAdapter(gson, policy);
        }
        return null;
      }
    };
  }

  /** Returns the type adapter which uses the given {@code ToNumberPolicy} to deserialize numbers. */
  public static TypeAdapterFactory getFactory(ToNumberStrategy toNumberPolicy) {
    if (toNumberPolicy == ToNumberPolicy.DOUBLE) {
      // Uses the pre-instantiated FACTORY
      return FACTORY;
    } else {
      return createFactory(toNumberPolicy);
    }
  }

  /**
   * Tries to begin reading a JSON array or JSON object, returning {@code null} if the next element is
   * neither of those.
   */
  public final Object readContainerStart(JsonReader in, JsonToken token) throws IOException {
    switch (token) {
      case BEGIN_ARRAY:
        in.beginArray();
        return new ArrayList<Object>();

      case BEGIN_OBJECT:
        in.beginObject();
        return new ObjectMap();

      default:
        return null;
    }
  }

  public final Object readTerminal(JsonReader in, JsonToken token) throws IOException {
    switch (token) {
      case STRING:
        return in.nextString();
      
      case NUMBER:
        return numberPolicy.readNumber(in);
        
      case BOOLEAN:
        return in.nextBoolean();
        
      case NULL:
        in.nextNull();
        return null;
        
      case BEGIN_ARRAY:
      case BEGIN_OBJECT:
      case END_ARRAY:
      case NAME:
      case END_OBJECT:
      case END_DOCUMENT:
      default:
        Failures.fail("Unexpected token: ", token);
        return null;
    }
  }

  @Override public Object read(JsonReader in) throws IOException {
    // Either List or Map
    Object current;
    JsonToken token = in.peek();
    
    current = readContainerStart(in, token);
    if (current == null) {
      return readTerminal(in, token);
    }
    
    Deque<Object> stack = new ArrayDeque<Object>();
    // Simulate recursion
    while (true) {
      // Always go down to the most nested container first
      while (in.hasNext()) {
        String name = null;

        // Must always read the key of an object
        if (current instanceof Map) {
          name = in.nextName();
        }

        token = in.peek();
        Object value = readContainerStart(in, token);
        
        boolean isContainer = value != null;
        if (value == null) {
          value = readTerminal(in, token);
        }

        // Add value to enclosing list/map
        if (current instanceof List) {
          @SuppressWarnings("unchecked")
          List<Object> list = (List<Object>) current;
          list.add(value);
        } else {
          @SuppressWarnings("unchecked")
          Map<String, Object> map = (Map<String, Object>) current;
          map.put(name, value);
        }

        if (isContainer) {
          // Descend into the added context
          stack.addLast(current);
          current = value;
        }
      }
      
      // Finished reading the current container
      if (current instanceof List) {
        in.endArray();
      } else {
        in.endObject();
      }

      if (stack.isEmpty()) {
        // We are back at the top-level
        return current;
      }

      // Continue part further up in the container hierarchy after filling the current inner container
      current = stack.removeLast();
    }
  }
  
  @Override public void write(JsonWriter out, Object value) throws IOException {
    if (value == null) {
      out.nullValue();
      return;
    }

    TypeAdapter<Object> typeAdapter = (TypeAdapter<Object>) gson.getAdapter(value.getClass());
    if (typeAdapter instanceof ObjectTypeAdapter) {
      out.beginObject();
      out.endObject();
      return;
    }

    typeAdapter.write(out, value);
  }
}
