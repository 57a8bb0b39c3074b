package app.hna;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public abstract class ComparableBase implements Comparable<Object>, Serializable {
    @Override
    public int compareTo(@NotNull  Object other) {
        // 0 when this equals other, otherwise the order of their hash codes.
        return equals(other) ? 0 : Integer.compare(hashCode(), other.hashCode());
    }
}
