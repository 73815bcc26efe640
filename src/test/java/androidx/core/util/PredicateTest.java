/*
 * Checks androidx.core.util.Predicate's isEqual, not, negate, or and and on strings, null
 * included.
 */
package androidx.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PredicateTest {
    @Test
    public void composesTests() {
        Predicate<String> isA = Predicate.isEqual("a");
        Predicate<String> isNull = Predicate.isEqual(null);
        // isEqual("a") answers false for null rather than throwing, and isEqual(null) matches only
        // null.
        assertTrue(isA.test("a") && !isA.test("b") && !isA.test(null));
        assertTrue(isNull.test(null) && !isNull.test("a"));
        assertTrue(Predicate.not(isA).test("b") && !Predicate.not(isA).test("a"));
        assertTrue(isA.negate().test(null) && !isA.negate().test("a"));
        assertTrue(isA.or(isNull).test(null) && isA.or(isNull).test("a") && !isA.or(isNull).test("b"));
        assertTrue(isA.and(s -> s.length() == 1).test("a") && !isA.and(isNull).test("a"));
    }
}
