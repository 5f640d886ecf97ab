package org.apache.commons.lang3.c;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.b.b_2;

/**
 * Abstract pair that is also a {@code Map.Entry}: {@link #a()} is the key, {@link #b()} the value.
 */
public abstract class a_2<L, R>
        implements Map.Entry<L, R>, Comparable<a_2<L, R>>, Serializable {

    /**
     * Serialization version
     */
    private static final long serialVersionUID = 4954918890077093841L;


    /**
     * Gets the key for the entry.
     *
     * @return the key
     */
    @Override
    public final L getKey() {
        // Only getKey is final. equals and hashCode use getKey/getValue, while compareTo and
        // toString call a() and b() directly.
        return a();
    }

    public abstract L a();

    /**
     * Gets the value for the entry.
     *
     * @return the value
     */
    @Override
    public R getValue() {
        return b();
    }

    public abstract R b();

    /**
     * Compares the pair based on the left element followed by the right element.
     *
     * @param other  the other pair, not null
     * @return negative if this is less, zero if equal, positive if greater
     */
    @Override
    public int compareTo(a_2<L, R> other) {
        b_2 builder = new b_2();
        builder.a(this.a(), other.a());
        builder.a(this.b(), other.b());
        return builder.a();
    }

    /**
     * Compares this pair to another based on the two elements.
     *
     * @param obj  the object to compare to, null returns false
     * @return true if the elements of the pair are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any Map.Entry with an equal key and value compares equal, not only other a_2 instances.
        if (obj instanceof Map.Entry<?,?>) {
            final Map.Entry<?,?> other = (Map.Entry<?,?>) obj;
            return org.apache.commons.lang3.a_2.a(getKey(), other.getKey())
                    && org.apache.commons.lang3.a_2.a(getValue(), other.getValue());
        }
        return false;
    }

    /**
     * Returns a suitable hash code.
     * The hash code follows the definition in {@code Map.Entry}.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // Null parts count as 0. Because of the XOR, a key and value with the same hash give 0.
        return (getKey() == null ? 0 : getKey().hashCode()) ^ (getValue() == null ? 0 : getValue().hashCode());
    }

    @Override
    public String toString() {
        // For example, key 1 and value "x" give "(1,x)".
        return "(" + a() + ',' + b() + ')';
    }
}
