package androidx.core.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Allows for the implementation of an arbitrary test - whether
 * something is true or false about the object.  Meant to be the
 * equivalent of {@link java.util.function.Predicate}.
 * <p>
 * Instances of {@link Predicate} can be negated and chained.
 *
 * @param <T> the type of input for the {@link #test} method.
 */
@SuppressWarnings("JavaLangClash")
public interface Predicate<T> {
    /**
     * Test this object for its truth.
     *
     * @param t the value for testing.
     * @return true if value passes the test. False otherwise.
     */
    boolean test(@Nullable T t);

    /**
     * Returns a predicate that is the negation of the supplied predicate. This is accomplished
     * by returning result of the calling target.negate().
     *
     * @param target Predicate to negate
     * @param <T>    The parameter type of the predicate
     * @return Negated predicate
     */
    @NonNull
    static <T> Predicate<T> not(@NonNull Predicate<? super T> target) {
        // A null target fails here with NullPointerException instead of later, when the returned
        // predicate is first tested.
        Objects.requireNonNull(target);
        // The cast is sound because a predicate accepting any supertype of T also accepts every T.
        return (Predicate<T>) target.negate();
    }

    /**
     * Creates a {@link Predicate} that tests whether or not a reference is equivalent to  {@code
     * targetRef}. A null {@code targetRef} matches only null references; otherwise
     * {@code targetRef.equals(Object)} is used.
     *
     * @param targetRef Value to compare with
     * @param <T>       The type of the incoming reference passed in
     * @return The Predicate object to test equality with a reference
     */
    @NonNull
    static <T> Predicate<T> isEqual(Object targetRef) {
        // Both branches capture only targetRef, so the result behaves the same on every call; a
        // null input reaches equals only when targetRef is non-null.
        return (targetRef == null) ? Objects::isNull :
                object -> targetRef.equals(object);
    }

    /**
     * Returns a predicate that is true only when both this predicate and {@code other} are true.
     *
     * @param other  Predicate to `AND` with
     * @return Combined state of this predicate `AND` `other`
     */
    default Predicate<T> and(@NonNull Predicate<? super T> other) {
        Objects.requireNonNull(other);
        // Short-circuits: other is never evaluated when this predicate is false, so side effects
        // in other may not run.
        return t -> test(t) && other.test(t);
    }

    /**
     * Returns a predicate that is the logical negation of this predicate.
     */
    default Predicate<T> negate() {
        // Calls test on every evaluation, so a change in what this predicate returns is reflected
        // in the negation.
        return t -> !test(t);
    }

    /**
     * Returns a predicate that is true when either this predicate or {@code other} is true.
     */
    default Predicate<T> or(@NonNull Predicate<? super T> other) {
        Objects.requireNonNull(other);
        // Short-circuits: other is evaluated only when this predicate returns false.
        return t -> test(t) || other.test(t);
    }
}
