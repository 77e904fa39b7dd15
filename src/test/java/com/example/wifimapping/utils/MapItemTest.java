/*
 * Checks MapItem's two text forms and its Parcel form. The '$'-separated string holds, in order:
 * type, label, x:y position, map, details, link, icon, ':'-joined categories, one more field, and
 * then start and end time. It must come back unchanged through parsing, toString and a parcel. A
 * map of named fields produces the same layout. toFriendlyString turns an item into HTML for
 * display.
 */
package com.example.wifimapping.utils;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapItemTest {
    /**
     * Eleven fields in all, with the times written as yyyyMMddHHmmss numbers.
     */
    private static final String CAFE = "Food$Cafe$200:80$floor1.png$Coffee and cake$example.com/cafe$icon_poi_cafe.png"
            + "$Drinks:Snacks$alice$20150314080000$20150314170000";

    @Test
    public void textAndParcelFormsRoundTrip() {
        MapItem cafe = new MapItem(CAFE);
        assertEquals("Cafe", cafe.getLabel());
        assertArrayEquals(new int[]{200, 80}, cafe.getPosition());
        assertEquals(List.of("Drinks", "Snacks"), cafe.getCategory());
        assertEquals(20150314170000L, cafe.getEndTime());
        assertEquals(CAFE, cafe.toString());

        Parcel parcel = Parcel.obtain();
        cafe.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, because writing leaves its position at the
        // end.
        parcel.setDataPosition(0);
        MapItem copy = (MapItem) MapItem.CREATOR.createFromParcel(parcel);
        assertEquals(CAFE, copy.toString());

        HashMap<String, String> info = new HashMap<>();
        // The quotes around the label and the spaces around ':' in the position are dropped, and
        // fields missing from the map are left empty.
        info.put("label", "\"Printer\"");
        info.put("position", "520 : 80");
        info.put("category", "Office");
        info.put("startTime", "0");
        info.put("endTime", "0");
        MapItem printer = new MapItem(info);
        assertEquals("$Printer$520:80$$$$$Office$$0$0", printer.toString());

        // a '$' or '%' in a text field comes back whole
        printer.setLabel("Pay $2");
        printer.setDetails("100% $ %24");
        MapItem read = new MapItem(printer.toString());
        assertEquals("Pay $2", read.getLabel());
        assertEquals("100% $ %24", read.getDetails());
        assertEquals(List.of("Office"), read.getCategory());

        // Four numbers are accepted. "1:2:3" and "a:b" are ignored and leave the earlier position
        // in place.
        printer.setPosition("1:2:3:4");
        assertArrayEquals(new int[]{1, 2, 3, 4}, printer.getPosition());
        printer.setPosition("1:2:3");
        printer.setPosition("a:b");
        assertArrayEquals(new int[]{1, 2, 3, 4}, printer.getPosition());
    }

    /**
     * The six non-breaking spaces placed before each details line in the HTML.
     */
    private static final String INDENT = "&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp";

    @Test
    public void friendlyFormIsHtml() {
        MapItem cafe = new MapItem(CAFE);
        assertEquals("<u>Food name</u>: Cafe<br><u>Categories</u>: Drinks, Snacks<br><u>Details</u>: Coffee and cake"
                + "<br><u>Website</u>: <a href=\"http://example.com/cafe\">example.com/cafe</a>"
                + "<br><u>Start time</u>: 2015/3/14 8:0:0<br><u>End time</u>: 2015/3/14 17:0:0", cafe.toFriendlyString());

        MapItem person = new MapItem();
        // '&', '<' and '>' are escaped. An empty category array gives no Categories line, and an
        // item without times gives no time lines.
        person.setLabel("Tom & <Jerry>");
        person.setCategory(new String[0]);
        // Each "Key: value" line of the details becomes an indented line with the key in bold.
        person.setDetails("Room: 101\nPhone: 42");
        // This long link is shown as "Click Here", while the short link above is shown as its own
        // text.
        person.setLink("https://example.com/a/very/long/address/that/goes/on/and/on");
        String html = person.toFriendlyString();
        assertEquals("<u>Name</u>: Tom &amp; &lt;Jerry&gt;<br><u>Details</u>: <br>" + INDENT + "<b>Room</b>: 101"
                + "<br>" + INDENT + "<b>Phone</b>: 42<br><u>Website</u>: <a href=\"https://example.com/a/very/long/"
                + "address/that/goes/on/and/on\">Click Here</a>", html);
        // Formatting twice gives the same HTML, so toFriendlyString leaves the item unchanged.
        assertEquals("the item is unchanged by showing it", html, person.toFriendlyString());
        // With no label, the name falls back to "(No Name Available)" and nothing else is shown.
        assertEquals("<u>Name</u>: (No Name Available)", new MapItem().toFriendlyString());
    }
}
