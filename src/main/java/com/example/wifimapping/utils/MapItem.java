/*
 * Holds one map entry (text fields, an integer position of two or four values, a category list,
 * two long times and two optional bitmaps) and converts it between several forms. It can be built
 * from the '$'-separated text that toString writes, from a key/value map, or from a Parcel written
 * by writeToParcel. Setters that take an object skip null, so values from the no-argument
 * constructor stay when input is missing; most string setters also trim and drop double quotes.
 * The text form leaves out both bitmaps, while the Parcel form carries them. toFriendlyString
 * renders the fields as HTML markup for display.
 */
package com.example.wifimapping.utils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MapItem implements Parcelable {

    private String type;
    private String label;
    /**
     * Holds two values, read by getX and getY, or four values when set through the four-argument
     * or four-part string setter.
     */
    private int[] position;
    private String mapName;
    private Bitmap map;
    private String details;
    private String link;
    private String iconName;
    private Bitmap icon;
    private ArrayList<String> category;
    private String creator;
    /**
     * A value of zero or less is left out of toFriendlyString.
     */
    private long startTime;
    private long endTime;

    public MapItem(String type, String label, int[] position, String mapName, Bitmap map, String details,
                   String link, String iconName, Bitmap icon, ArrayList<String> category, String creator, long startTime, long endTime) {
        this.type = type;
        this.label = label;
        this.position = position;
        this.mapName = mapName;
        this.map = map;
        this.details = details;
        this.link = link;
        this.iconName = iconName;
        this.icon = icon;
        this.category = category;
        this.creator = creator;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public MapItem() {
        // Starts with empty strings, a zero point and an empty category list, so the parsing
        // constructors can rely on non-null fields for anything their input leaves out.
        this("", "", new int[]{0, 0}, "", null, "", "", "", null, new ArrayList<>(), "", 0, 0);
    }

    public MapItem(String info) {
        this();
        fromString(info);
    }

    /**
     * Each of the keys "position", "category", "startTime" and "endTime" must be present: a
     * missing one makes get return null and the split or parse throws. Non-numeric times throw
     * NumberFormatException.
     */
    public MapItem(HashMap<String, String> info){
        this();
        setType(info.get("type"));
        setLabel(info.get("label"));
        String[] xy = info.get("position").split(":");
        setMapName(info.get("mapName"));
        // Only the first two ':' parts are used, so a four-value position string is cut to a
        // point, and fewer than two parts throws.
        setPosition(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
        setDetails(info.get("details"));
        setLink(info.get("link"));
        setIconName(info.get("iconName"));
        setCategory(info.get("category").split(":"));
        setCreator(info.get("creator"));
        setStartTime(Long.parseLong(info.get("startTime")));
        setEndTime(Long.parseLong(info.get("endTime")));
    }

    public void setType(String newType) {
        if (newType != null) {
            // Trimming comes first, so for "  \"Lab\" " the result is Lab with no quotes.
            type = newType.trim().replace("\"", "");
        }
    }

    public String getType() {
        return type;
    }

    public void setLabel(String newLabel) {
        if (newLabel != null) {
            label = newLabel.trim().replace("\"", "");
        }
    }

    public String getLabel() {
        return label;
    }

    public void setPosition(int x, int y) {
        position = new int[2];
        position[0] = x;
        position[1] = y;
    }

    public void setPosition(int x1, int y1, int x2, int y2) {
        position = new int[4];
        position[0] = x1;
        position[1] = y1;
        position[2] = x2;
        position[3] = y2;
    }

    /**
     * The array is built fully before it is assigned, so a bad number (or a null argument) leaves
     * the old position untouched. A part count other than 2 or 4 is ignored in the same way.
     */
    public void setPosition(String newPosition) {
        try {
            String[] newPositions = newPosition.split(":");
            if (newPositions.length == 2) {
                int[] res = {0, 0};
                res[0] = Integer.parseInt(newPositions[0].trim());
                res[1] = Integer.parseInt(newPositions[1].trim());
                position = res;
            } else if (newPositions.length == 4){
                int[] res = {0, 0, 0, 0};
                res[0] = Integer.parseInt(newPositions[0].trim());
                res[1] = Integer.parseInt(newPositions[1].trim());
                res[2] = Integer.parseInt(newPositions[2].trim());
                res[3] = Integer.parseInt(newPositions[3].trim());
                position = res;
            }
        } catch (Exception ignored) {}
    }

    public int[] getPosition() {
        // Returns a copy, so callers cannot change the stored position.
        return position.clone();
    }

    public int getX() {
        return position[0];
    }

    public int getY() {
        return position[1];
    }

    public void setMapName(String newMapName) {
        if (newMapName != null) {
            mapName = newMapName.trim().replace("\"", "");
        }
    }

    public String getMapName() {
        return mapName;
    }

    public void setMap(Bitmap newMap) {
        if (newMap != null) {
            map = newMap;
        }
    }

    public Bitmap getMap() {
        return map;
    }

    public void setDetails(String newDetails) {
        if (newDetails != null) {
            details = newDetails.trim().replace("\"", "");
        }
    }

    public String getDetails() {
        return details;
    }

    public void setLink(String newLink) {
        if (newLink != null) {
            // Unlike the other text setters, double quotes are kept here.
            link = newLink.trim();
        }
    }

    public String getLink() {
        return link;
    }

    public void setIconName(String newIconName) {
        if (newIconName != null) {
            iconName = newIconName.trim().replace("\"", "");
        }
    }

    public String getIconName() {
        return iconName;
    }

    public void setIcon(Bitmap newIcon) {
        if (newIcon != null) {
            icon = newIcon;
        }
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setCategory(ArrayList<String> newCategory) {
        if (newCategory != null) {
            newCategory = new ArrayList<String>(newCategory); // the argument may be this list itself
            category.clear();
            for (String cat : newCategory) {
                category.add(cat.trim().replace("\"", ""));
            }
        }
    }

    /**
     * Each element is trimmed and stripped of quotes and replaces the old list contents in order.
     */
    public void setCategory(String[] newCategory) {
        if (newCategory != null) {
            category.clear();
            for (String cat : newCategory) {
                category.add(cat.trim().replace("\"", ""));
            }
        }
    }

    /**
     * An empty string splits into one empty element, so the list gets a single "" entry rather
     * than becoming empty.
     */
    public void setCategory(String newCategory) {
        if (newCategory != null) {
            setCategory(newCategory.split(":"));
        }
    }

    public ArrayList<String> getCategory() {
        // Returns the live list, so changes by the caller reach this item and its text and Parcel
        // output.
        return category;
    }

    public void setCreator(String newCreator) {
        if (newCreator != null) {
            creator = newCreator.trim().replace("\"", "");
        }
    }

    public String getCreator() {
        return creator;
    }

    public void setStartTime(long newStartTime){
        startTime = newStartTime;
    }

    public void setStartTime(String newStartTime){
        // A value that is null or not a number is ignored and the previous time stays.
        try {
            startTime = Long.parseLong(newStartTime);
        } catch(Exception ignored) {}
    }

    public long getStartTime(){
        return startTime;
    }

    public void setEndTime(long newEndTime){
        endTime = newEndTime;
    }

    public void setEndTime(String newEndTime){
        try {
            endTime = Long.parseLong(newEndTime);
        } catch (Exception ignored) {}
    }

    public long getEndTime(){
        return endTime;
    }

    /**
     * Android calls this to rebuild items from a Parcel, including arrays of them.
     */
    public static final Parcelable.Creator<MapItem> CREATOR = new Parcelable.Creator<MapItem>() {
        public MapItem createFromParcel(Parcel in) {
            return new MapItem(in);
        }

        public MapItem[] newArray(int size) {
            return new MapItem[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later field. It does not call the no-argument constructor, so all values come
     * from the parcel.
     */
    public MapItem(Parcel in) {
        type = in.readString();
        label = in.readString();
        position = in.createIntArray();
        mapName = in.readString();
        map = in.readParcelable(Bitmap.class.getClassLoader());
        details = in.readString();
        link = in.readString();
        iconName = in.readString();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        category = in.createStringArrayList();
        creator = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(label);
        dest.writeIntArray(position);
        dest.writeString(mapName);
        dest.writeParcelable(map, 0);
        dest.writeString(details);
        dest.writeString(link);
        dest.writeString(iconName);
        dest.writeParcelable(icon, 0);
        dest.writeStringList(category);
        dest.writeString(creator);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

    /**
     * Writes 11 '$'-separated fields that fromString reads back: position and categories are
     * joined with ':', and map and icon are left out. A '%' or '$' in a text field is written as
     * %25 or %24, so no field holds the separator.
     */
    @SuppressWarnings("StringConcatenationInLoop")
    @Override
    public String toString() {
        String res = "";
        res += escape(type) + "$";
        res += escape(label) + "$";
        for (int i = 0; i < position.length; i++) {
            res += position[i] + (i < position.length - 1 ? ":" : "$");
        }
        res += escape(mapName) + "$";
        res += escape(details) + "$";
        res += escape(link) + "$";
        res += escape(iconName) + "$";
        // With categories "a" and "b" this writes a:b: and the following step drops the last
        // colon, giving a:b.
        for (String cat: category) {
            res += escape(cat)+":";
        }
        if (category.size() > 0){
            res = res.substring(0, res.length() - 1);
        }
        res += "$";
        res += escape(creator) + "$";
        res += startTime + "$";
        res += endTime;
        return res;
    }

    public void fromString(String info) {
        // Splits into at most 11 '$' fields in the order toString writes them, then turns %24 and
        // %25 back into '$' and '%'. Fewer than 11 fields throws ArrayIndexOutOfBoundsException.
        // The bitmaps are never part of this text.
        String[] data = info.split("\\$", 11);
        setType(unescape(data[0]));
        setLabel(unescape(data[1]));
        setPosition(data[2]);
        setMapName(unescape(data[3]));
        setDetails(unescape(data[4]));
        setLink(unescape(data[5]));
        setIconName(unescape(data[6]));
        setCategory(unescape(data[7]).split(":"));
        setCreator(unescape(data[8]));
        setStartTime(data[9]);
        setEndTime(data[10]);
    }

    private static String escape(String field) {
        // '%' is escaped before '$' so the '%' inside a new %24 is not escaped again. A null field
        // becomes the text null.
        return String.valueOf(field).replace("%", "%25").replace("$", "%24");
    }

    private static String unescape(String field) {
        // Decodes %24 before %25, the reverse of escape. Escaping the text %24 gives %2524, which
        // this turns back into %24 instead of '$'.
        return field.replace("%24", "$").replace("%25", "%");
    }

    @SuppressWarnings("StringConcatenationInLoop")
    public String toFriendlyString() {
        String res = "";

        res += "<u>";
        // With a type "Cafe" the heading reads "Cafe name"; with no type it reads "Name".
        if (type.length() > 0) {
            res += TextUtils.htmlEncode(type) + " ";
        }
        res += (type.length() > 0 ? "name" : "Name");
        res += "</u>: ";
        if (label != null && label.length() > 0) {
            res += TextUtils.htmlEncode(label);
        } else {
            res += "(No Name Available)";
        }
        if (category.size() > 0) {
            res += "\n<u>Categories</u>: ";
            for (String cat : category){
                res += TextUtils.htmlEncode(cat)+", ";
            }
            // Trimming removes the trailing space and the substring removes the trailing comma, so
            // ["a", "b"] gives "a, b".
            res = res.trim();
            res = res.substring(0, res.length()-1);
        }
        if (details.length() > 0) {
            String details = this.details;
            // When the text holds several lines, a leading line break is added so the first line
            // also starts on its own line and gets the bold treatment.
            if ((details.trim().contains("\r") || details.trim().contains("\n")) && !details.startsWith("\r") && !details.startsWith("\n")) {
                details = "\n" + details;
            }
            String oldDetails = details;
            details = "";
            // Bold the text between a line break and the following colon
            for (int i = 0; i < oldDetails.length(); i++){
                char nextChar = oldDetails.charAt(i);
                details += TextUtils.htmlEncode(String.valueOf(nextChar));
                // The bold run covers everything from after the line break up to the next colon,
                // including any later line breaks, which then start no run of their own. "\nSpeed:
                // 5" gives <b>Speed</b>: 5.
                if (nextChar == '\n' && oldDetails.indexOf(':', i) > 0){
                    details += "<b>";
                    i++;
                    nextChar = oldDetails.charAt(i);
                    while(nextChar != ':'){
                        details += TextUtils.htmlEncode(String.valueOf(nextChar));
                        i++;
                        nextChar = oldDetails.charAt(i);
                    }
                    details += "</b>:";
                }
            }
            // Each line break gets two tabs, which the final replace turns into non-breaking
            // spaces to indent the detail lines.
            res += "\n<u>Details</u>: " + details.replace("\n", "\n\t\t");
        }
        if (link.length() > 0) {
            String fullLink = link;
            if (!fullLink.startsWith("http")){
                fullLink = "http://"+link;
            }
            res += "\n<u>Website</u>: <a href=\"" + TextUtils.htmlEncode(fullLink) + "\">" + (link.length() > 40 ? "Click Here" : TextUtils.htmlEncode(link)) + "</a>";
        }
        // Splits the value into decimal digit groups: four digits from 10^10 upward, then five
        // two-digit groups down to the units, e.g. 20150314123045 gives 2015/3/14 12:30:45.
        if (startTime > 0) {
            res += "\n<u>Start time</u>: ";
            res += (startTime / (long) Math.pow(10, 10)) % 10000 + "/";
            res += (startTime / (long) Math.pow(10, 8)) % 100 + "/";
            res += (startTime / (long) Math.pow(10, 6)) % 100 + " ";
            res += (startTime / (long) Math.pow(10, 4)) % 100 + ":";
            res += (startTime / (long) Math.pow(10, 2)) % 100 + ":";
            res += (startTime / (long) Math.pow(10, 0)) % 100;
        }
        // Uses the same digit grouping as the start time. No group is zero-padded, so 5 minutes
        // shows as 5, not 05.
        if (endTime > 0) {
            res += "\n<u>End time</u>: ";
            res += (endTime / (long) Math.pow(10, 10)) % 10000 + "/";
            res += (endTime / (long) Math.pow(10, 8)) % 100 + "/";
            res += (endTime / (long) Math.pow(10, 6)) % 100 + " ";
            res += (endTime / (long) Math.pow(10, 4)) % 100 + ":";
            res += (endTime / (long) Math.pow(10, 2)) % 100 + ":";
            res += (endTime / (long) Math.pow(10, 0)) % 100;
        }
        // Line breaks and tabs are converted last so the text built above can use plain '\n' and
        // '\t' throughout.
        return res.replace("\n", "<br>").replace("\t", "&nbsp&nbsp&nbsp");
    }
}
