/*
 * Orders Scope objects by calling compareTo on their b fields; both branches of the kind switch
 * perform the same comparison, so BY_ID and any other kind sort alike.
 */
package playauth;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/** A comparator for Scopes. */
public final class ScopeIdComparator implements Comparator {
  public static final ScopeIdComparator BY_ID = new ScopeIdComparator(0);

  public final int kind;

  public ScopeIdComparator(int kind) {
    this.kind = kind;
  }

  @Override
  public final int compare(Object rawA, Object rawB) {
    switch (kind) {
      case 0:
        Scope a = (Scope) rawA;
        Scope b = (Scope) rawB;

        return a.b.compareTo(b.b);
      default:
        Scope a2 = (Scope) rawA;
        Scope b2 = (Scope) rawB;

        return a2.b.compareTo(b2.b);
    }
  }
}
