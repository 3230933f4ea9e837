package com.talvetix.util;

import java.util.HashMap;

/** Looks up an {@link EnumConverter} enum's constant by the value its convert() gives; null for an unknown value. */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter, V> {
    public final HashMap<Object, E> _map = new HashMap<>();

    public ReverseEnumMap(Class<E> enumClass) {
        for (E constant : enumClass.getEnumConstants()) {
            _map.put(constant.convert(), constant);
        }
    }

    public E get(V value) {
        return _map.get(value);
    }
}
