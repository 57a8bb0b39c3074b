package app.hna;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public abstract class ComparableBase implements Comparable<Object>, Serializable {
    @Override
    public int compareTo(@NotNull  Object other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // 0 only when Intrinsics.areEqual holds for this and other, otherwise -1; it never returns a positive
        // value.
        return Intrinsics.areEqual(this,other) ? 0 : -1;
    }
}
