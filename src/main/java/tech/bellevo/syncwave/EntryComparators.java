/*
 * Answers a remote controller's player requests against the TvActivity's channels and playback
 * state. browse filters and pages the browse channel list and can add facet counts for groups,
 * countries and languages. command maps short command names to activity actions, play selects and
 * starts a channel by key, and state reports the current channel and playback flags. The static
 * helpers compare map entries by descending integer value, or two map-looked-up strings ignoring
 * case.
 */
package tech.bellevo.syncwave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class EntryComparators implements RemoteServer.Player {
    final TvActivity activity;

    public EntryComparators(TvActivity activity) {
        this.activity = activity;
    }

    /**
     * Both count comparators subtract the first value from the second, so larger counts sort
     * earlier: counts 5 and 2 give 2 - 5 = -3, placing 5 first.
     */
    public static int compareCountDescending(Map.Entry entry, Map.Entry entry2) {
        return countDescendingFirst(entry, entry2);
    }

    public static int compareCountDescendingFacet(Map.Entry entry, Map.Entry entry2) {
        return countDescendingSecond(entry, entry2);
    }

    public static int compareNamesIgnoreCase(HashMap map, String key, String otherKey) {
        return namesIgnoreCaseOf(map, key, otherKey);
    }

    private static int countDescendingFirst(Map.Entry entry, Map.Entry entry2) {
        return ((Integer) entry2.getValue()).intValue() - ((Integer) entry.getValue()).intValue();
    }

    /**
     * Compares the strings stored under the two keys, not the keys themselves.
     */
    private static int namesIgnoreCaseOf(Map map, String key, String otherKey) {
        return ((String) map.get(key)).compareToIgnoreCase((String) map.get(otherKey));
    }

    private static int countDescendingSecond(Map.Entry entry, Map.Entry entry2) {
        return ((Integer) entry2.getValue()).intValue() - ((Integer) entry.getValue()).intValue();
    }

    @Override
    public JSONObject browse(JSONObject request) {
        String groupFilter = request.optString("g", "");
        String countryFilter = request.optString("c", "");
        String languageFilter = request.optString("lg", "");
        String queryTrim = request.optString("q", "").trim();
        String query = queryTrim.toLowerCase(Locale.ROOT);
        // Offset is floored at 0 and limit is clamped to 1..100, defaulting to 40; a limit of 500
        // becomes 100 and 0 becomes 1.
        int offset = Math.max(0, request.optInt("offset", 0));
        int limit = Math.min(100, Math.max(1, request.optInt("limit", 40)));
        List channels = TvActivity.getBrowseChannels(this.activity);
        // Channels from the home country come first.
        if (!TvActivity.getHomeCountry(this.activity).isEmpty()) {
            // Single pass that keeps each side's original order, then appends the rest after the
            // home channels.
            ArrayList home = new ArrayList();
            ArrayList rest = new ArrayList();
            Iterator it = channels.iterator();
            while (it.hasNext()) {
                IptvStore.Channel channel = (IptvStore.Channel) it.next();
                (TvActivity.getHomeCountry(this.activity).equals(channel.country) ? home : rest).add(channel);
            }
            home.addAll(rest);
            channels = home;
        }
        ArrayList matches = new ArrayList();
        LinkedHashMap groupCounts = new LinkedHashMap();
        HashMap countryCounts = new HashMap();
        HashMap languageCounts = new HashMap();
        HashMap countryNames = new HashMap();
        Iterator it2 = channels.iterator();
        while (it2.hasNext()) {
            IptvStore.Channel channel = (IptvStore.Channel) it2.next();
            // Hidden channels are skipped entirely, so they appear in no result and no facet
            // count.
            if (!TvActivity.getHiddenKeys(this.activity).contains(channel.key())) {
                String country = channel.country;
                if (country == null) {
                    country = "";
                }
                String language = channel.language;
                String languageCode;
                if (language == null) {
                    languageCode = "";
                } else {
                    // Language code is the first three characters at most: "english" gives "eng",
                    // while "fr" stays "fr".
                    languageCode = language.substring(0, Math.min(3, language.length()));
                }
                // Country and language counts are taken before any filter is applied, so those
                // facets describe every visible channel whatever the request filters.
                if (!country.isEmpty()) {
                    countryCounts.merge(country, 1, new IntSumOperator());
                    // Names are stored per country code, and a later channel with the same code
                    // overwrites the earlier name.
                    countryNames.put(country, TvActivity.countryName(this.activity, channel));
                }
                if (!languageCode.isEmpty()) {
                    languageCounts.merge(languageCode, 1, new IntSumOperator());
                }
                // Language filter is a prefix match on the code. The query is matched, lowercased,
                // against name, group and country name joined by spaces. All three filters must
                // pass.
                if ((countryFilter.isEmpty() || countryFilter.equals(country)) && ((languageFilter.isEmpty() || languageCode.startsWith(languageFilter)) && (queryTrim.isEmpty() || (channel.name + " " + channel.group + " " + TvActivity.countryName(this.activity, channel)).toLowerCase(Locale.ROOT).contains(query)))) {
                    // Group counts come after the other filters but before the group filter, so
                    // each group shows how many matches it would yield if chosen.
                    groupCounts.merge(channel.group, 1, new IntSumOperator());
                    if (groupFilter.isEmpty() || groupFilter.equals(channel.group)) {
                        matches.add(channel);
                    }
                }
            }
        }
        JSONObject result = new JSONObject();
        try {
            JSONArray channelArray = new JSONArray();
            // Pages through matches: with 95 matches, offset 80 and limit 40, indices 80 to 94 are
            // written; an offset past the end yields an empty array.
            for (int i = offset; i < Math.min(matches.size(), offset + limit); i++) {
                IptvStore.Channel channel = (IptvStore.Channel) matches.get(i);
                JSONObject item = new JSONObject();
                // The group is written under both "g" and "gid".
                item.put("k", channel.key()).put("n", channel.name).put("g", channel.group).put("gid", channel.group);
                String countryName = TvActivity.countryName(this.activity, channel);
                if (!countryName.isEmpty()) {
                    item.put("c", countryName);
                }
                String logo = channel.logo;
                if (logo != null) {
                    item.put("l", logo);
                }
                if (TvActivity.getFavorites(this.activity).contains(channel.key())) {
                    item.put("f", 1);
                }
                channelArray.put(item);
            }
            // "total" is the full match count, not the size of this page.
            result.put("channels", channelArray).put("total", matches.size()).put("offset", offset);
            // Facets are enabled by a boolean true or by the number 1.
            if (request.optBoolean("facets") || request.optInt("facets") == 1) {
                ArrayList groupEntries = new ArrayList(groupCounts.entrySet());
                Collections.sort(groupEntries, new ItemComparator(18));
                JSONArray groupArray = new JSONArray();
                for (int i = 0; i < groupEntries.size(); i++) {
                    Map.Entry entry = (Map.Entry) groupEntries.get(i);
                    groupArray.put(new JSONObject().put("id", entry.getKey()).put("name", entry.getKey()).put("count", entry.getValue()));
                }
                Catalog.Meta meta = Catalog.meta();
                JSONArray countryArray = new JSONArray();
                ArrayList countryKeys = new ArrayList(countryCounts.keySet());
                Collections.sort(countryKeys, new MapKeyComparator(countryNames, 1));
                Iterator it3 = countryKeys.iterator();
                while (it3.hasNext()) {
                    String countryKey = (String) it3.next();
                    // Linear scan of the catalog countries for the flag; the last matching id wins
                    // and the flag stays empty if none match.
                    Iterator<Catalog.Item> items = meta.countries.iterator();
                    String flag = "";
                    while (items.hasNext()) {
                        Catalog.Item next = items.next();
                        if (next.id.equals(countryKey)) {
                            flag = next.flag;
                        }
                    }
                    countryArray.put(new JSONObject().put("id", countryKey).put("name", countryNames.get(countryKey)).put("flag", flag).put("count", countryCounts.get(countryKey)));
                }
                JSONArray languageArray = new JSONArray();
                ArrayList languageEntries = new ArrayList(languageCounts.entrySet());
                Collections.sort(languageEntries, new ItemComparator(19));
                for (int i = 0; i < languageEntries.size(); i++) {
                    Map.Entry entry = (Map.Entry) languageEntries.get(i);
                    // Falls back to the raw code when the catalog has no name for it.
                    languageArray.put(new JSONObject().put("id", entry.getKey()).put("name", meta.languageNames.containsKey(entry.getKey()) ? meta.languageNames.get(entry.getKey()) : entry.getKey()).put("count", entry.getValue()));
                }
                result.put("groups", groupArray).put("countries", countryArray).put("languages", languageArray);
            }
        } catch (Exception unused) {
        }
        return result;
    }

    @Override
    public void command(String name) {
        // Names not listed here are ignored.
        switch (name) {
            case "fav":
                // "fav" does nothing when no channel is current.
                if (TvActivity.getCurrentChannel(this.activity) != null) {
                    TvActivity tvActivity = this.activity;
                    TvActivity.toggleFavorite(tvActivity, TvActivity.getCurrentChannel(tvActivity));
                    break;
                }
                break;
            case "fit":
                TvActivity.cycleFit(this.activity);
                break;
            case "mute":
                TvActivity.toggleMute(this.activity);
                break;
            case "info":
                TvActivity.showInfo(this.activity);
                break;
            case "last":
                TvActivity.playLast(this.activity);
                break;
            case "guide":
                TvActivity.showGuide(this.activity);
                break;
            case "playpause":
                TvActivity.togglePlayPause(this.activity);
                break;
            case "audio":
                TvActivity.cycleAudio(this.activity);
                break;
            case "next":
                // "next" and "prev" move the selection by one and then play it.
                TvActivity.moveSelection(this.activity, 1);
                TvActivity.playSelected(this.activity);
                break;
            case "list":
                TvActivity.toggleList(this.activity);
                break;
            case "prev":
                TvActivity.moveSelection(this.activity, -1);
                TvActivity.playSelected(this.activity);
                break;
            case "fullscreen":
                // Fullscreen toggling is ignored while it is locked.
                if (!TvActivity.isFullscreenLocked(this.activity)) {
                    TvActivity tvActivity2 = this.activity;
                    TvActivity.setFullscreen(tvActivity2, !TvActivity.isFullscreen(tvActivity2));
                    break;
                }
                break;
        }
    }

    @Override
    public boolean play(String key) {
        // Searches the full channel list from getChannels, without the hidden-key check browse
        // applies; the first channel whose key matches is played, and false means no match.
        for (IptvStore.Channel channel : (List<IptvStore.Channel>) TvActivity.getChannels(this.activity)) {
            if (channel.key().equals(key)) {
                TvActivity.selectChannel(this.activity, channel);
                TvActivity.playSelected(this.activity);
                return true;
            }
        }
        return false;
    }

    @Override
    public JSONObject state() {
        JSONObject result = new JSONObject();
        try {
            // Channel fields, including "fav", appear only when a channel is current; the playback
            // fields are always attempted.
            IptvStore.Channel channel = TvActivity.getCurrentChannel(this.activity);
            if (channel != null) {
                result.put("key", channel.key()).put("name", channel.name).put("group", channel.group).put("country", TvActivity.countryName(this.activity, channel));
                String logo = channel.logo;
                if (logo != null) {
                    result.put("logo", logo);
                }
                result.put("fav", TvActivity.getFavorites(this.activity).contains(channel.key()));
            }
            // Reports not playing when there is no player.
            result.put("playing", TvActivity.getPlayer(this.activity) != null && TvActivity.getPlayer(this.activity).isPlaying());
            result.put("muted", TvActivity.isMuted(this.activity));
            // "fit" is the name at the current index in fitModes.
            result.put("fit", TvActivity.fitModes()[TvActivity.getFitIndex(this.activity)]);
        } catch (Exception unused) {
        }
        return result;
    }
}
