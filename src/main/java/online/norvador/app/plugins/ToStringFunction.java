package online.norvador.app.plugins;

import java.util.function.Function;

// Maps any value to its string form.
public final class ToStringFunction implements Function {
    @Override
    public final Object apply(Object value) {
        // A null input throws NullPointerException.
        return value.toString();
    }
}
