// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityToken: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

// Made as an anonymous subclass (new CapabilityToken<X>() {}) so that X can be read back.
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {
    }

    String getType() {
        Type superType = getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType pt)) {
            throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with a type argument");
        }
        Type arg = pt.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType p) {
            arg = p.getRawType();
        }
        return arg instanceof Class<?> c ? c.getName() : arg.getTypeName();
    }
}
