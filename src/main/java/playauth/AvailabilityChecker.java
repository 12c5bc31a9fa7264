package playauth;

import android.content.Context;

import androidx.credentials.playservices.HiddenActivity;

import availability.AvailabilityBase;
import availability.ServicesAvailability;
import devicestate.DeviceState;
import gmsclient.ApiClient;
import gmsclient.ApiOptions;
import gmsclient.ClientSettings;
import layouts.ApiDefinition;

/**
 * Client that works out the availability status once and caches it for the whole process.
 */
public final class AvailabilityChecker extends ApiClient {
  /** 1 until the status has been computed; afterwards 2, 3 or 4. */
  public static int cachedStatus = 1;

  /**
   * Returns the cached availability status, computing it on the first call.
   */
  public final synchronized int checkAvailability() {
    // The status is computed only once per process; synchronized keeps two callers from computing
    // it at the same time.
    if (cachedStatus == 1) {
      Context c = context;
      ServicesAvailability r = AvailabilityBase.shared;
      int result = r.statusCode(c, 12451000);
      // A zero from statusCode caches 4; any other code caches 2 or 3.
      if (result == 0) {
        cachedStatus = 4;
      } else {
        // Caches 3 only when there is no resolution intent and DeviceState reports a nonzero
        // state; otherwise caches 2.
        cachedStatus = r.resolutionIntent(c, result, null) == null && DeviceState.statusOf(c) != 0 ? 3 : 2;
      }
    }
    return cachedStatus;
  }

  public AvailabilityChecker(
      Context context,
      HiddenActivity hiddenActivity,
      ApiDefinition d,
      ApiOptions resultDelegate,
      ClientSettings request) {
    super(context, hiddenActivity, d, resultDelegate, request);
  }
}
