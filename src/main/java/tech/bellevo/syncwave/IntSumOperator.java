/*
 * Adds two Integer arguments; a null argument fails when unboxed.
 */
package tech.bellevo.syncwave;

import java.util.function.BiFunction;

public final class IntSumOperator implements BiFunction {
  @Override
  public final Object apply(Object key, Object value) {
    return Integer.sum((Integer) key, (Integer) value);
  }
}
