/*
 * Gson factory that handles one raw class and wraps Gson's normal adapter for it with hooks on the
 * JSON tree. Writing serializes the value to a tree with the delegate, lets beforeWrite edit that
 * tree in place, and then writes it. Reading parses a tree, hands it to afterRead, and then binds
 * it with the delegate, so subclasses change only the JSON shape and never the binding.
 */
package im.crisp.client.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Very simple adapter factory that creates an adapter backed by a "canonical" gson serializer and one that allows some pre and post
 * processing of data.
 */
public abstract class HookedAdapterFactory<C> implements TypeAdapterFactory {

    /**
     * Matched by identity in create, so subclasses of this type are not handled by this factory.
     */
    private final Class<C> rawType;

    HookedAdapterFactory(Class<C> rawType) {
        this.rawType = rawType;
    }

    protected abstract void beforeWrite(C source, JsonElement toSerialize);

    protected abstract void afterRead(JsonElement deserialized);

    private TypeAdapter<C> createAdapter(Gson gson, TypeToken<C> type) {
        // getDelegateAdapter skips this factory when looking up the adapter. The delegate is
        // therefore the next adapter in line, not this wrapper, which would otherwise call itself
        // without end.
        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<C>() {
            @Override
            public void write(JsonWriter out, C value) throws IOException {
                JsonElement tree = delegate.toJsonTree(value);
                beforeWrite(value, tree);
                elementAdapter.write(out, tree);
            }

            @Override
            public C read(JsonReader in) throws IOException {
                JsonElement tree = elementAdapter.read(in);
                afterRead(tree);
                return delegate.fromJsonTree(tree);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson that this factory does not handle the type, so Gson moves on
        // to the next registered factory.
        return type.getRawType() == rawType
                ? (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>) type)
                : null;
    }
}
