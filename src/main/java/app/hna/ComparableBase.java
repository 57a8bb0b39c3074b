package app.hna;

import java.io.Serializable;

import nf.l0_2;

import xh.l_2;

public abstract class ComparableBase implements Comparable<Object>, Serializable {
    @Override
    public int compareTo(@l_2  Object other) {
        l0_2.p(other, "other");
        // 0 only when l0_2.g holds for this and other, otherwise -1; it never returns a positive
        // value.
        return l0_2.g(this,other) ? 0 : -1;
    }
}
