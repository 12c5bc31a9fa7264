/*
 * Answers feature, skin, account and internet gating questions from the "access" object of
 * AppConfig. Features live under access.features, keyed by name, with a mode of free, paid or off;
 * skins live under access.skins, keyed by file. A missing section or entry leaves that feature or
 * skin unrestricted.
 */
package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

final class Access {
  private Access() {
  }


  /**
   * Returns true only when free allows the key; otherwise it shows an unavailable toast for mode
   * off, or starts the pack purchase for any other mode, and returns false.
   */
  public static boolean allow(Activity host, String key) {
    if (free(host, key)) return true;
    JSONObject f = rule(host, key);
    if (f != null && "off".equals(f.optString("mode"))) {
      App.toast(host, f.optString("name", "This") + " isn't available right now");
    } else if (f != null) {
      SamplePackActivity.buyPack(host, f);
    }
    return false;
  }


  /**
   * An entry without a mode reads as the empty string, so it is neither free nor paid and counts
   * as not free, while {"mode":"paid","owned":true} counts as free.
   */
  public static boolean free(Context host, String key) {
    JSONObject f = rule(host, key);
    return f == null || "free".equals(f.optString("mode"))
        || "paid".equals(f.optString("mode")) && f.optBoolean("owned");
  }


  public static boolean needsAccount(Context host) {
    JSONObject a = AppConfig.get(host).optJSONObject("access");
    // An account is needed only if requireAccount is true, signup is open (default true), and
    // "google" or "email" (default true, as on the account screen) is on.
    if (a == null || !a.optBoolean("requireAccount", false)) return false;
    JSONObject c = Account.config(host);
    return c.optBoolean("signupOpen", true)
        && (c.optJSONObject("google") != null || c.optBoolean("email", true));
  }


  /**
   * Internet is required unless access explicitly sets requireInternet to false; a missing access
   * object also requires it.
   */
  public static boolean needsInternet(Context host) {
    JSONObject a = AppConfig.get(host).optJSONObject("access");
    return a == null || a.optBoolean("requireInternet", true);
  }

  private static JSONObject rule(Context host, String key) {
    JSONObject a = AppConfig.get(host).optJSONObject("access");
    JSONObject feats = a == null ? null : a.optJSONObject("features");
    return feats == null ? null : feats.optJSONObject(key);
  }


  public static boolean skinHidden(Context host, String file) {
    JSONObject s = skinRule(host, file);
    return s != null && "hidden".equals(s.optString("status"));
  }

  public static boolean skinLocked(Context host, String file) {
    JSONObject s = skinRule(host, file);
    return s != null && s.optBoolean("paid") && !s.optBoolean("owned");
  }

  private static JSONObject skinRule(Context host, String file) {
    JSONObject a = AppConfig.get(host).optJSONObject("access");
    JSONObject skins = a == null ? null : a.optJSONObject("skins");
    return skins == null ? null : skins.optJSONObject(file);
  }


  /**
   * Only mode off hides a feature; paid features stay visible even when not owned.
   */
  public static boolean visible(Context host, String key) {
    JSONObject f = rule(host, key);
    return f == null || !"off".equals(f.optString("mode"));
  }
}
