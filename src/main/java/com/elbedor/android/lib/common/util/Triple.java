/*
 * Immutable holder for three values of possibly different types, with value equality, a matching
 * hash code and a readable string form.
 */
package com.elbedor.android.lib.common.util;

public class Triple<First, Second, Third> {

    public final First first;
    public final Second second;
    public final Third third;


    /**
     * The bounded type parameters let subtypes of each component type be passed without casts.
     */
    public <A extends First, B extends Second, C extends Third> Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }


    /**
     * Accepts any Triple whatever its type arguments, because the cast is unchecked. Components
     * are compared with equals, and two nulls count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Triple)) return false;

        //noinspection unchecked
        final Triple<First, Second, Third> triple = (Triple<First, Second, Third>) o;

        if (first != null ? !first.equals(triple.first) : triple.first != null) return false;
        if (second != null ? !second.equals(triple.second) : triple.second != null) return false;
        if (third != null ? !third.equals(triple.third) : triple.third != null) return false;

        return true;
    }


    @Override
    public int hashCode() {
        // Combines the component hashes with multiplier 31, counting null as 0; hashes 1, 2 and 3
        // give (1*31+2)*31+3 = 1026.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (third != null ? third.hashCode() : 0);
        return result;
    }


    @Override
    public String toString() {
        return "Triple" +
                "{first=" + first +
                ", second=" + second +
                ", third=" + third +
                '}';
    }

    /**
     * Lets the compiler infer the type arguments from the values passed.
     */
    public static <A, B, C> Triple<A, B, C> create(A a, B b, C c) {
        return new Triple<A, B, C>(a, b, c);
    }


}
