/*
 * Calls the static DB helpers against the test server and checks what they return. This covers
 * sign-in results, people and POI locations under the filter strings the dialogs build, icons and
 * lookup lists, and the URL building and reply parsing these calls rest on. DB keeps the signed-in
 * user in static state set by setUser, so the location queries run as carol. Accounts created here
 * get a name ending in System.nanoTime(), so each run creates a fresh account on the server.
 */
package com.example.wifimapping.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.example.wifimapping.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    @BeforeClass
    public static void server() throws Exception {
        TestHost.startServer();
    }

    /**
     * Collects the item labels in the order DB returned them, so the assertions below also check
     * ordering.
     */
    private static List<String> labels(List<MapItem> items) {
        List<String> res = new ArrayList<>();
        for (MapItem item : items) res.add(item.getLabel());
        return res;
    }

    @Test
    public void signsInAndFetchesPositionsMapsPOIsAndIcons() throws Exception {
        // Sign-in answers are the strings "1" and "0", not booleans; a wrong password gives "0".
        assertEquals("0", DB.signIn(true, "carol", "wrong", "aa:bb:cc:00:00:09", "", ""));
        assertEquals("1", DB.signIn(true, "carol", "carol123", "aa:bb:cc:00:00:09", "", ""));
        DB.setUser("carol", "carol123");

        // With an empty filter, only the signed-in user's own location comes back, with its map
        // image loaded (600 px wide) and an empty type.
        ArrayList<MapItem> me = DB.getUserLocations("", true, true);
        assertEquals(1, me.size());
        assertEquals("carol", me.get(0).getLabel());
        assertArrayEquals(new int[]{150, 450}, me.get(0).getPosition());
        assertEquals("floor1.png", me.get(0).getMapName());
        assertEquals(600, me.get(0).getMap().getWidth());
        assertEquals("", me.get(0).getType());

        // bob is carol's friend; alice isn't, and the anonymous dave shows only when asked for
        assertEquals(List.of("carol", "bob"), labels(DB.getUserLocations("users=friends&anon=false", false, false)));
        // The signed-in user comes first in every one of these lists.
        assertEquals(List.of("carol", "alice", "bob", "erin"), labels(DB.getUserLocations("users=all&anon=false", false, false)));
        assertEquals(List.of("carol", "alice", "bob", "Anonymous", "erin"),
                labels(DB.getUserLocations("users=all&anon=true", false, false)));
        // Names in the filter match regardless of case, and the labels come back in the server's
        // lower-case spelling.
        assertEquals(List.of("alice", "erin"), labels(DB.getUserLocations("users=Alice:ERIN&anon=false", false, false)));
        HashMap<String, ArrayList<String>> people = DB.getPeopleLists();
        // The people lists leave out the signed-in user, and the anonymous account appears in
        // neither.
        assertEquals(List.of("bob"), people.get("friends"));
        assertEquals(List.of("alice", "bob", "erin"), people.get("all"));

        HashMap<String, String> args = new HashMap<>();
        // With no arguments at all, no POI is selected.
        assertTrue(DB.getPOILocations(args, false).isEmpty());
        args.put("name", "Cafe:Printer");
        assertEquals(List.of("Cafe", "Printer"), labels(DB.getPOILocations(args, false)));
        args.put("name", "all");
        args.put("category", "Snacks");
        // This four-argument form also fills in each item's icon, which is checked below.
        ArrayList<MapItem> snacks = DB.getPOILocations(args, true, 20, 20);
        assertEquals(List.of("Cafe", "Vending machine"), labels(snacks));
        assertEquals(List.of("Drinks", "Snacks"), snacks.get(0).getCategory());
        assertEquals("Food", snacks.get(0).getType());
        assertNotNull(snacks.get(0).getIcon());
        // Filters combine, so Snacks POIs restricted to type Service give an empty list.
        args.put("type", "Service");
        assertTrue(DB.getPOILocations(args, false).isEmpty());
        assertEquals(4, DB.getPOIsAll().size());

        Bitmap icon = DB.getIcon("icon_default_poi.png", 16, 32);
        // Asked for 16 by 32, the icon comes back 16 by 16, while the unsized call gives the image
        // at 64 px wide.
        assertEquals(16, icon.getWidth());
        assertEquals(16, icon.getHeight());
        assertEquals(64, DB.getIcon("icon_default_poi.png").getWidth());
        // An empty file name gives null rather than an image.
        assertNull(DB.getIcon(""));
        assertEquals(List.of("Everyone", "Friends only", "Nobody"), DB.getVisibilityList());
        assertEquals(List.of("Show my name", "Anonymous"), DB.getAnonymousList());

        assertEquals("1", DB.signOut("carol", "carol123", "aa:bb:cc:00:00:09"));
        assertEquals("0", DB.signOut("carol", "wrong", "aa:bb:cc:00:00:09"));
    }

    @Test
    public void sendsValuesWithURLCharactersWhole() {
        // The name is fresh on each run, so the first call, with false, succeeds. The password
        // holds '#', '&', '=', '"', '+' and '%', each of which has a meaning inside a URL.
        String name = "hash" + System.nanoTime();
        String password = "pw#1&x=\"2\"+3%";
        assertEquals("1", DB.signIn(false, name, password, "", "", ""));
        assertEquals("1", DB.signIn(true, name, password, "", "", ""));
        assertEquals("0", DB.signIn(true, name, "pw", "", "", ""));
        // Rejecting "pw#1" shows that the whole password was stored, not just the part before '#'.
        assertEquals("0", DB.signIn(true, name, "pw#1", "", "", ""));
    }

    @Test
    public void loadsTheLookupListsWhenAnAccountNeedsThem() {
        // Both cached lookup lists are cleared, so DB has to load them again before it can use the
        // visibility and anonymity labels. The same is done again before updateUser.
        ReflectionHelpers.setStaticField(DB.class, "visibilityLookup", null);
        ReflectionHelpers.setStaticField(DB.class, "anonymousLookup", null);
        String name = "lookup" + System.nanoTime();
        assertEquals("1", DB.signIn(false, name, "pw", "", "Everyone", "Show my name"));
        ReflectionHelpers.setStaticField(DB.class, "visibilityLookup", null);
        ReflectionHelpers.setStaticField(DB.class, "anonymousLookup", null);
        assertEquals("1", DB.updateUser(name, "pw", "newVisibility", "Friends only", "newAnonymous", "Anonymous"));
    }

    @Test
    public void buildsURLsAndParsesResults() {
        String db = TestHost.SERVER + "db/";
        // getPHPURL adds ".php" and the db/ path, wraps each value in double quotes and
        // percent-encodes it: space becomes %20, & becomes %26, = becomes %3D and " becomes %22.
        assertEquals(db + "user_info.php?user=\"ann%20lee%26%3D%22\"", DB.getPHPURL("user_info", "user", "ann lee&=\""));
        // A name already ending in .php is left as it is, and an empty map adds no query.
        assertEquals(db + "crash_log.php", DB.getPHPURL("crash_log.php", new HashMap<>()));
        // A trailing key with no value is dropped.
        assertEquals(db + "lookup_values.php?list=\"anonymous\"", DB.getPHPURL("lookup_values", "list", "anonymous", "odd"));
        HashMap<String, String> given = new HashMap<>();
        given.put("getpoi", "all");
        // Pairs given after the map replace its entries with the same key, so getpoi becomes
        // "Cafe" and "all" is gone. The order of the query parameters is not checked.
        String url = DB.getPHPURL("location_info", given, "getpoi", "Cafe", "action", "get");
        assertTrue(url, url.startsWith(db + "location_info.php?"));
        assertTrue(url, url.contains("getpoi=\"Cafe\"") && url.contains("action=\"get\"") && !url.contains("all"));

        // Rows are split on "&&" and fields on "&", and each field is split at its first '='. So
        // Details keeps "a=b", and Image keeps an empty value.
        ArrayList<HashMap<String, String>> rows = DB.parsePHPResVariables("Name=Cafe&Details=a=b&&Name=Printer&Image=");
        assertEquals(2, rows.size());
        assertEquals("a=b", rows.get(0).get("Details"));
        assertEquals("Printer", rows.get(1).get("Name"));
        assertEquals("", rows.get(1).get("Image"));
        // A reply of "0", or an empty reply, gives no rows.
        assertTrue(DB.parsePHPResVariables("0").isEmpty());
        assertTrue(DB.parsePHPResVariables("").isEmpty());
    }
}
