package app.hna;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public abstract class ComparableBase implements Comparable<Object>, Serializable {
    @Override
    public int compareTo(@NotNull  Object other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // 0 when Intrinsics.areEqual holds for this and other, otherwise the order of their hash codes.
        return Intrinsics.areEqual(this,other) ? 0 : Integer.compare(hashCode(), other.hashCode());
    }
}
