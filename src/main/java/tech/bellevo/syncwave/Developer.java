/*
 * Supplies the app maker's name, tagline, contact address and credit line. cached() prefers the
 * developer block of the app config when it has a name; otherwise it uses the in-memory cache,
 * which starts as the built-in defaults. refresh() throttles requests and starts a background
 * thread. That thread scrapes the homepage meta tags into a new Info, saves name, tagline and
 * email to Prefs, and posts a callback to the main thread. If scraping fails, it rebuilds the
 * cache from previously saved values. The static cache, fetchedAt and fetching are shared between
 * that thread and callers.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Who made this app. Read from the app config if it has it, else scraped from
 * the developer's website; the built-in values are the fallback when there's
 * no connection.
 */
final class Developer {
    static final String SITE = "https://studio.example";
    /**
     * Value type with four text fields. equals() dereferences all four, so they are expected to be
     * non-null.
     */
    public static final class Info {
        final String name;
        final String tagline;
        final String email;
        final String powered;
        public Info(String n, String t, String e, String p) {
            name = n; tagline = t; email = e; powered = p;
        }
        public static Info defaults() {
            return new Info("Brightline Studio",
                    "We make pixels move. Graphics · Web · Animation.",
                    "hello@studio.example", "Powered by studio.example");
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Info)) return false;
            Info i = (Info) o;
            return name.equals(i.name) && tagline.equals(i.tagline)
                    && email.equals(i.email) && powered.equals(i.powered);
        }

        /**
         * Uses only name and email, which are a subset of the fields equals() compares, so equal
         * Info values always hash alike.
         */
        @Override public int hashCode() {
            return name.hashCode() * 31 + email.hashCode();
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean fetching;
    /**
     * Wall-clock ms of the last fetch attempt. It starts at 0, so the first refresh() always runs.
     */
    private static volatile long fetchedAt;
    private static volatile Info cache = Info.defaults();

    public Developer() {
    }
    /**
     * Address for bug reports: the config's, else the developer's.
     */
    public static String bugEmail() {
        // Both lookups give null when there's no App instance or no developer block. A missing or
        // empty bugEmail falls through to cached().email, which may itself come from the config.
        JSONObject dev = App.get() == null ? null : AppConfig.developer(App.get());
        String e = dev == null ? "" : dev.optString("bugEmail", "");
        return e.isEmpty() ? cached().email : e;
    }

    public static Info cached() {
        JSONObject dev = App.get() == null ? null : AppConfig.developer(App.get());
        // The config wins only when its name is non-empty. Each other missing field is filled from
        // the current cache, so a config with only a name still gets the scraped or default
        // tagline.
        if (dev != null && !dev.optString("name").isEmpty()) return new Info(
                dev.optString("name"),
                dev.optString("tagline", cache.tagline),
                dev.optString("email", cache.email),
                dev.optString("powered", cache.powered)
        );
        return cache;
    }

    /**
     * Fetches in the background if the cache is older than six hours and no
     * fetch is running, then posts onChange to the UI thread.
     */
    public static void refresh(Context ctx, Runnable onChange) {
        // Six hours is 21,600,000 ms. fetchedAt is also set after a failure, so a failed fetch
        // waits the full interval too.
        if (System.currentTimeMillis() - fetchedAt < 6L * 60 * 60 * 1000) return;
        if (fetching) return;
        // Set on the caller's thread before the worker starts, so a second call made right away
        // returns at the check above.
        fetching = true;

        new Thread(() -> fetchAndStore(ctx, onChange), "sw-dev-brand").start();
    }

    // Scrapes the site and stores the result; on failure falls back to the
    // last stored values, replacing a placeholder address with the default.
    static void fetchAndStore(Context ctx, Runnable onChange) {
        Info fresh = scrape();
        if (fresh != null) {
            // The credit line is not saved to Prefs; scrape() always takes it from the defaults.
            cache = fresh;
            fetchedAt = System.currentTimeMillis();
            Prefs.put(ctx, "dev.name", fresh.name);
            Prefs.put(ctx, "dev.tagline", fresh.tagline);
            Prefs.put(ctx, "dev.email", fresh.email);
        } else {
            String name = Prefs.get(ctx, "dev.name", "");
            // Saved values replace the cache only if a name was saved earlier; otherwise the cache
            // stays as it was.
            if (!name.isEmpty()) {
                String email = Prefs.get(ctx, "dev.email", cache.email);
                if (email.toLowerCase(Locale.US).contains("@example.")) email = Info.defaults().email;
                cache = new Info(name, Prefs.get(ctx, "dev.tagline", cache.tagline),
                        email, cache.powered);
            }
        }
        // Marks the attempt whether or not it succeeded, then clears the flag so a later refresh
        // can run once the interval has passed.
        fetchedAt = System.currentTimeMillis();
        fetching = false;
        if (onChange != null) MAIN.post(onChange);
    }

    /** The content of a <meta property/name=…> tag, either attribute order. */
    private static String meta(String html, String prop) {
        // This first form has the name before the content, as in meta property="og:title"
        // content="X". The second form below handles meta content="X" name="description". prop is
        // quoted, so characters like ':' and '.' match literally. The captured value stops at the
        // first quote of either kind.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "<meta[^>]+(?:property|name)=[\"']" + java.util.regex.Pattern.quote(prop)
                        + "[\"'][^>]+content=[\"']([^\"']+)[\"']",
                Pattern.CASE_INSENSITIVE).matcher(html);
        if (m.find()) return m.group(1).trim();
        m = java.util.regex.Pattern.compile(
                "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+(?:property|name)=[\"']"
                        + java.util.regex.Pattern.quote(prop) + "[\"']",
                Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * The homepage's head. Returns null on any failure (network, parse), which
     * the caller treats as "keep what we have," never as "blank it out."
     */
    private static Info scrape() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(SITE).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "SyncWave/Android");
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), StandardCharsets.UTF_8))) {
                String ln; while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
            }
            String html = sb.toString();

            // The name falls back from og:site_name to og:title to the title element, and finally
            // to the built-in name. The tagline falls back from og:description to description,
            // then to the built-in tagline.
            String name = meta(html, "og:site_name");
            if (name == null || name.isEmpty()) name = meta(html, "og:title");
            if (name == null || name.isEmpty()) {
                java.util.regex.Matcher t = java.util.regex.Pattern
                        .compile("<title[^>]*>([^<]+)</title>", Pattern.CASE_INSENSITIVE)
                        .matcher(html);
                if (t.find()) name = t.group(1).trim();
            }
            String tagline = meta(html, "og:description");
            if (tagline == null || tagline.isEmpty()) tagline = meta(html, "description");

            // Before returning, the name is cut at the first |, en dash or em dash, so "Name |
            // Design studio" becomes "Name".
            if (name == null || name.isEmpty()) name = Info.defaults().name;
            if (tagline == null || tagline.isEmpty()) tagline = Info.defaults().tagline;
            String email = Info.defaults().email;
            java.util.regex.Matcher em = java.util.regex.Pattern
                    .compile("mailto:([a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+)", Pattern.CASE_INSENSITIVE)
                    .matcher(html);
            while (em.find()) {
                String cand = em.group(1).toLowerCase(Locale.US);
                // Skip the placeholders templates leave behind, and keep looking
                // for the real address.
                if (cand.matches(".*@(example|test|domain|email)\\.[a-z.]+$")
                        || cand.endsWith(".invalid")) continue;
                email = em.group(1);
                break;
            }

            // Titles like "X | Tagline" or "X – Tagline" are cut down to the
            // brand alone.
            return new Info(name.replaceAll("\\s*[|–—].*$", "").trim(), tagline.trim(), email, Info.defaults().powered);
        } catch (Exception e) {
            // Any network, HTTP or regex failure ends here, and the connection is still
            // disconnected in finally.
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static String site() {
        JSONObject dev = App.get() == null ? null : AppConfig.developer(App.get());
        String s = dev == null ? "" : dev.optString("website", "");
        // Uses the config's website if it is set and non-empty, otherwise the built-in SITE.
        return s.isEmpty() ? SITE : s;
    }
}
