/*
 * Wraps the HTTP calls to a PHP back end and turns the replies into MapItem lists, bitmaps and
 * lookup tables. Each request is built by getPHPURL, sent by executePHPURL, and its reply text is
 * split by parsePHPResVariables into rows of name/value maps; the higher-level calls (user and POI
 * locations, sign-in, user updates, lookups, crash logs) all chain these three steps. All state is
 * static and shared by every caller: the login stored by setUser is sent with most requests, icons
 * and maps are cached by name, and the visibility and anonymous lookups load on first use. Every
 * log line is also passed to CrashReporter.
 */
package com.example.wifimapping.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.example.wifimapping.debug.CrashReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Holds no instance state; every member is static, so callers use the class directly, and caches
 * and login persist for the life of the process.
 */
public class DB {

	// important locations/URLs on the server
	private static final String server = System.getProperty("wifimapping.server", "http://wifimap.example/");
	/**
	 * PHP scripts, map images and icons sit under three fixed folders below the server root, which
	 * is read from a system property once when the class loads.
	 */
	private static final String phpLocation = server + "db/";
	private static final String mapLocation = server + "maps/";
	private static final String iconLocation = server + "ic/";

	// account the server's lookup lists are read with (a setting; the default is the built-in one)
	private static final String lookupUser = System.getProperty("wifimapping.lookupUser", "admin");
	/**
	 * Used only for the two lookup_values requests, so the lookup lists can be read before any
	 * user login exists.
	 */
	private static final String lookupPassword = System.getProperty("wifimapping.lookupPassword", "ADMIN_PASSWORD");

	// user information used for login
	private static String username = "";
	/**
	 * Both stay empty until setUser, setUsername or setPassword is called, and they are sent with
	 * the location, POI and crash-log requests, so those should come after a login is set.
	 */
	private static String password = "";

	// caches for previously retrieved maps and icons/images
	private static HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	/**
	 * Filled by getUserLocations and getPOILocations and never cleared; a bitmap stored here is
	 * handed to every later MapItem that uses the same key.
	 */
	private static HashMap<String, Bitmap> maps = new HashMap<String, Bitmap>();

	// caches of lookup tables from the server
	private static HashMap<String, String> visibilityLookup = null;
	/**
	 * A null value means the list has not been loaded or its fetch failed, and that is what makes
	 * the next getVisibilityList or getAnonymousList call retry; they map a label to its server
	 * ID.
	 */
	private static HashMap<String, String> anonymousLookup = null;

	// logging variables
	private static String logTagApp = "";
	private static String logTag = "DB: ";
	/**
	 * Gates only the Logcat output; log still passes every message to CrashReporter when this is
	 * false.
	 */
	private static boolean loggingEnabled = true;

	// setter functions

	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static void setLogTagApp(String logTag) {
		DB.logTagApp = logTag;
	}

	/**
	 * Sets the credentials that later requests send; signIn and signOut take their own and do not
	 * change these.
	 */
	public static void setUser(String username, String password) {
		setUsername(username);
		setPassword(password);
	}

	public static void setUsername(String username) {
		DB.username = username;
	}

	public static void setPassword(String password) {
		DB.password = password;
	}

	// general functions used by many other functions

	/**
	 * convert web (PHP) addresses and variables into one string for calling
	 * 
	 * @param phpFile
	 *            name of the file following the 'db/' location on the server
	 *            (missing the 'php' if needed)
	 * @param variables
	 *            a HashMap containing key-value pairs for each variable passed
	 *            to the php code; each value is percent-encoded
	 * @return the full web address for the php code
	 */
	public static String getPHPURL(String phpFile,
			HashMap<String, String> variables) {
		// The ".php" suffix is added only when the name lacks it anywhere, so both "user_info" and
		// "user_info.php" give ".../db/user_info.php".
		String urlString = phpLocation
				+ (phpFile.indexOf(".php") < 0 ? phpFile + ".php" : phpFile);
		if (variables.size() > 0) {
			urlString += "?";
			for (String key : variables.keySet()) {
				// Each value is percent-encoded and wrapped in double quotes, so the call looks
				// like ?user="bob"&pass="x%20y"; the key order follows HashMap iteration, not the
				// order the caller gave.
				urlString += key + "=\"" + Uri.encode(variables.get(key)) + "\"&";
			}
			// remove final &
			urlString = urlString.substring(0, urlString.length() - 1);
		}
		// With no variables the address has no "?" at all.
		return urlString;
	}

	/**
	 * Takes alternating names and values; the loop runs length/2 times, so an odd count drops the
	 * final unpaired name (five strings give two pairs).
	 */
	public static String getPHPURL(String phpFile, String... namedValues) {
		HashMap<String, String> variables = new HashMap<String, String>();
		for (int i = 0; i < namedValues.length / 2; i++) {
			variables.put(namedValues[i * 2], namedValues[i * 2 + 1]);
		}
		return DB.getPHPURL(phpFile, variables);
	}

	/**
	 * Copies the given map so the caller's map is not changed; named values go in afterwards and
	 * so replace any map entry with the same key.
	 */
	public static String getPHPURL(String phpFile,
			HashMap<String, String> variables, String... namedValues) {
		HashMap<String, String> newVariables = new HashMap<String, String>();
		for (String key : variables.keySet()) {
			newVariables.put(key, variables.get(key));
		}
		for (int i = 0; i < namedValues.length / 2; i++) {
			newVariables.put(namedValues[i * 2], namedValues[i * 2 + 1]);
		}
		return DB.getPHPURL(phpFile, newVariables);
	}

	/**
	 * execute a PHP command and retrieve the result
	 * 
	 * @param phpURL
	 *            complete address of the PHP code to execute, including
	 *            variables
	 * @return the resulting string from running the PHP code
	 * @throws MalformedURLException
	 *             when the PHP URL is not valid
	 * @throws IOException
	 *             when the connection fails
	 */
	public static String executePHPURL(String phpURL)
			throws MalformedURLException, IOException {

		// passwords are masked before logging
		log("Executing php <"
				+ phpURL.replaceAll("(?i)pass=\"[^\"]*\"", "pass=\"***\"")
				+ ">", Color.BLUE);

		// Tabs, newlines and spaces are escaped by hand because they can reach the address
		// unencoded, for example through the file name, and a raw space or newline would end up
		// inside the request line.
		String s = phpURL.replace("\t", "%09");
		s = s.replace("\n", "%0A");
		s = s.replace(" ", "%20");
		String res = "";
		URL url = new URL(s);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Four seconds each for connecting and for reading; a slower server surfaces as an
		// IOException to the caller.
		conn.setConnectTimeout(4000);
		conn.setReadTimeout(4000);

		BufferedReader in = new BufferedReader(new InputStreamReader(
				conn.getInputStream()));
		// The finally closes the reader and the connection even when reading fails midway; the
		// exception still propagates.
		try {
			String nextLine = in.readLine();
			while (nextLine != null) {
				// Each line is trimmed and rejoined with "\n", so indentation and line-end
				// whitespace in the reply are lost.
				res += nextLine.trim() + "\n";
				nextLine = in.readLine();
			}
		} finally {
			in.close();
			conn.disconnect();
		}

		// The final trim removes the last "\n" and any blank lines around the reply, so an empty
		// reply comes back as "".
		res = res.trim();

		return res;
	}

	/**
	 * parse results of a PHP file object into a list (rows) of variable names
	 * and values from a mysql database; separate variables are separated by
	 * '&', and separate database rows are separated by '&&', while the first
	 * '=' of each variable separates name from value
	 * 
	 * @param phpRes
	 *            the result from a previous PHP file execution
	 * @return list of database elements parsed from the string input, each entry
	 *         being a HashMap of name/value pairs
	 */
	public static ArrayList<HashMap<String, String>> parsePHPResVariables(
			String phpRes) {

		log("parsing PHPres <" + phpRes + ">");

		ArrayList<HashMap<String, String>> parsed = new ArrayList<HashMap<String, String>>();
		// A reply such as "Username=bob&Type=1&&Username=ann&Type=2" splits into two rows here,
		// then into fields below.
		String[] entries = phpRes.split("&&");

		for (String entry : entries) {

			try {
				HashMap<String, String> parsedEntry = new HashMap<String, String>();

				for (String s : entry.split("&")) {

					// The limit of 2 keeps any later "=" inside the value, so "Details=a=b" gives
					// the key "Details" and the value "a=b".
					String[] keyvalue = s.split("=", 2);
					// A field with no "=" has no keyvalue[1] and throws, which drops the whole row
					// rather than just that field; an empty reply "" fails the same way and yields
					// an empty list.
					parsedEntry.put(keyvalue[0], keyvalue[1]);
				}
				// An entry that yields no fields is not added to the result.
				if (parsedEntry.size() > 0) {
					parsed.add(parsedEntry);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				logError("ArrayIndexOutOfBoundsException parsing phpRes <"
						+ phpRes + ">");
			}

		}

		return parsed;
	}

	// general purpose functions

	/**
	 * get a map from the mapLocation, based on the mapLocation directory name
	 * 
	 * @param mapName
	 *            name of the map (i.e. /something.png)
	 * @return a bitmap containing the map (exactly as big as the actual image)
	 * @throws MalformedURLException
	 *             when the mapName results in an invalid address
	 * @throws IOException
	 *             when the mapName address cannot be found
	 */
	public static Bitmap getMap(String mapName) throws MalformedURLException,
			IOException {
		log("getting map " + mapName, Color.BLUE);

		// The name is appended to the maps folder with no separator, so it is expected to start
		// with "/" as the javadoc shows.
		URL url = new URL(mapLocation + mapName);

		Options options = new Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Sample size 1 and full decoding keep the map at its real pixel size, at four bytes a
		// pixel in ARGB_8888.
		options.inSampleSize = 1;
		options.inJustDecodeBounds = false;

		InputStream stream = url.openConnection().getInputStream();
		Bitmap map = BitmapFactory.decodeStream(stream, null, options);
		stream.close();

		// outWidth and outHeight are filled in by the decode and are read here only for the log
		// line.
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;

		log("map size: " + imageWidth + " : " + imageHeight);
		return map;
	}

	/**
	 * retrieve an icon/image from the server (stored in the icons folder) based
	 * on a file name found from the database
	 * 
	 * @param iconName
	 *            the name of the icon to retrieve
	 * @param width
	 *            maximum width of the image (in pixels)
	 * @param height
	 *            maximum height of the image (in pixels)
	 * @return a Bitmap instance of the retrieved image, or 'null' if the name
	 *         couldn't be found; if width or height is negative, they are ignored
	 *         for resizing
	 * @throws MalformedURLException
	 *             if the iconName URL is not valid
	 * @throws IOException
	 *             if the iconName cannot be found
	 */
	public static Bitmap getIcon(String iconName, int width, int height)
			throws MalformedURLException, IOException {

		Bitmap icon = null;

		if (iconName != null && iconName.length() != 0) {

			URL url = new URL(iconLocation + iconName);
			Options options = new Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 1;
			// This first pass decodes bounds only, so the server is contacted twice: once for the
			// size and once for the pixels.
			options.inJustDecodeBounds = true;
			InputStream stream = url.openConnection().getInputStream();
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;

			// determine if the image is larger than desired, and shrink it
			// down if it is; obviously gets a little annoying here with math
			// and therein the possibility of error
			double scaleFactorWidth = width / (double) imageWidth;
			double scaleFactorHeight = height / (double) imageHeight;
			double scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);

			log("getting icon " + iconName, Color.BLUE);
			log("desired size: " + width + " : " + height);
			log("icon size: " + imageWidth + " : " + imageHeight);
			log("scale factors: " + scaleFactorWidth + " : "
					+ scaleFactorHeight + " -> " + scaleFactor);

			// A negative or zero factor, which comes from a -1 or 0 size, means no resizing, so it
			// is replaced by 1.
			if (scaleFactor <= 0)
				scaleFactor = 1;
			// Example: a 200x100 icon in a 50x50 box gives factors 0.25 and 0.5, a minimum of 0.25
			// and a sample size of 4; an icon smaller than the box gives a factor above 1 and a
			// sample size of 0, which BitmapFactory treats as 1.
			options.inSampleSize = (int) (1. / scaleFactor);
			options.inJustDecodeBounds = false;
			stream = url.openConnection().getInputStream();
			icon = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			imageHeight = options.outHeight;
			imageWidth = options.outWidth;

			// After sampling, the factor is worked out again from the decoded size; for the
			// 200x100 example the 50x25 result gives factors 1 and 2, so the final factor is 1.
			// When a size was not positive, the factor stays at 1 from above.
			if (width > 0 && height > 0) {
				scaleFactorWidth = width / (double) imageWidth;
				scaleFactorHeight = height / (double) imageHeight;
				scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
			}

			log("loaded icon size: " + imageWidth + " : " + imageHeight);
			log("new scale factors: " + scaleFactorWidth + " : "
					+ scaleFactorHeight + " -> " + scaleFactor);

			if (icon != null) {
				// scale the icon
				icon = Bitmap.createScaledBitmap(icon,
						(int) (icon.getWidth() * scaleFactor),
						(int) (icon.getHeight() * scaleFactor), false);

				log("final size: " + icon.getWidth() + " : " + icon.getHeight());
			}

		}
		return icon;
	}

	/**
	 * Passing -1 for both sizes makes getIcon return the icon at its real size.
	 */
	public static Bitmap getIcon(String iconName) throws MalformedURLException,
			IOException {
		return DB.getIcon(iconName, -1, -1);
	}

	/**
	 * Reads from the same icon folder as getIcon but with no resizing and no cache.
	 */
	public static Bitmap getImage(String imageName)
			throws MalformedURLException, IOException {
		URL url = new URL(iconLocation + imageName);
		Bitmap image;
		InputStream stream = url.openConnection().getInputStream();
		image = BitmapFactory.decodeStream(stream);
		stream.close();
		if (image != null) // null when the data is not an image
			image = image.copy(Bitmap.Config.ARGB_8888, true); // set mutable
																// (copy)
		return image;
	}

	/**
	 * Function to retrieve locations of users from the database; entire map
	 * object should be ready to be used on a ListView or StaticMapView Either
	 * show all users or just select user
	 * 
	 * @param userArgs
	 *            'users' and 'anon' arguments for the server
	 * @param fetchImages
	 *            whether to fetch a MapItem's icon (if it hasn't already)
	 * @param fetchMaps
	 *            whether to fetch a MapItem's map (if it hasn't already)
	 * @return list of MapItems representing the users retrieved from the server,
	 *         empty if none
	 * @throws MalformedURLException
	 *             when the PHP URL processed is invalid
	 * @throws IOException
	 *             when the address cannot be found
	 */
	public static ArrayList<MapItem> getUserLocations(String userArgs,
			boolean fetchImages, boolean fetchMaps)
			throws MalformedURLException, IOException {

		// The whole argument string is lowercased, values included, so "users=Bob" asks for "bob".
		userArgs = userArgs.toLowerCase();

		ArrayList<MapItem> users = new ArrayList<MapItem>();

		HashMap<String, String> parsedArgs;
		if (userArgs.length() > 0) {
			try {
				// Only the first row is used; for example "users=friends&anon=false" gives
				// {users=friends, anon=false}.
				parsedArgs = parsePHPResVariables(userArgs).get(0);

			} catch (IndexOutOfBoundsException e) {
				parsedArgs = new HashMap<String, String>();
			}
		} else {
			parsedArgs = new HashMap<String, String>();
		}
		// Missing arguments go to the server as empty strings, not left out of the address.
		if (!parsedArgs.containsKey("users"))
			parsedArgs.put("users", "");
		if (!parsedArgs.containsKey("anon"))
			parsedArgs.put("anon", "");

		// Sent with the stored login from setUser; an IOException from this request is not caught
		// here and reaches the caller.
		ArrayList<HashMap<String, String>> userInfo = parsePHPResVariables(executePHPURL(getPHPURL(
				"location_info", "user", username, "pass", password, "action",
				"get", "getuser", parsedArgs.get("users"), "anon",
				parsedArgs.get("anon"))));

		for (HashMap<String, String> info : userInfo) {
			MapItem user = new MapItem();
			user.setLabel(info.get("Username"));
			user.setCategory(info.get("Category"));
			user.setCreator(info.get("Creator"));
			user.setDetails(info.get("Details"));
			user.setLink(info.get("Hyperlink"));
			user.setEndTime(info.get("EndTime"));
			user.setStartTime(info.get("StartTime"));

			// icon fetching code below
			String iconName = info.get("Image");
			user.setIconName(iconName);
			// The cache key is the icon name alone, holding the icon at full size, so these icons
			// are never mixed with the sized ones getPOILocations stores.
			if (icons.containsKey(iconName)) {
				user.setIcon(icons.get(iconName));
			} else if (fetchImages) {
				try {
					Bitmap icon = getIcon(iconName);
					if (icon != null) {
						user.setIcon(icon);
						// Only a decoded icon is cached; a missing or undecodable one is requested
						// again the next time it is seen.
						icons.put(iconName, icon);
					}
				} catch (MalformedURLException e) {
					// do nothing, but there is a bad location
				} catch (IOException e) {
					// do nothing, but there is no such icon
				}
			}

			user.setPosition(info.get("Location"));

			// map fetching code below
			String mapName = info.get("Map");
			user.setMapName(mapName);
			if (maps.containsKey(mapName)) {
				user.setMap(maps.get(mapName));
			} else if (fetchMaps) {
				try {
					Bitmap map = getMap(mapName);
					// The map is set even when null, so an item whose map failed to decode has no
					// map rather than an older one.
					user.setMap(map);
					if (map != null) // a map that failed to decode is fetched again next time
						maps.put(mapName, map);
				} catch (MalformedURLException e) {
					// do nothing, but there is a bad location
				} catch (IOException e) {
					// do nothing, but there is no such map
				}
			}
			user.setType(info.get("Type"));
			users.add(user);
		}
		return users;
	}

	/**
	 * Function to retrieve locations of POIs from the database; list of MapItem
	 * objects for each POI returned, with appropriate details.
	 * 
	 * @param poiArgs
	 *            'name', 'category', 'type' arguments for server
	 * @param fetchImages
	 *            whether to fetch a MapItem's icon (if it hasn't already)
	 * @return list of POI-related MapItems
	 * @throws MalformedURLException
	 *             when the PHP URL processed is invalid
	 * @throws IOException
	 *             when the address cannot be found
	 */
	public static ArrayList<MapItem> getPOILocations(
			HashMap<String, String> poiArgs, boolean fetchImages)
			throws MalformedURLException, IOException {
		// -1 for both sizes leaves the icons at their real size.
		return DB.getPOILocations(poiArgs, fetchImages, -1, -1);
	}

	/**
	 * Function to retrieve locations of POIs from the database, scaling fetched
	 * icons to the given size
	 * 
	 * @param poiArgs
	 *            'name', 'category', 'type' arguments for server
	 * @param fetchImages
	 *            whether to fetch a MapItem's icon (if it hasn't already)
	 * @param width
	 *            maximum icon width (in pixels), ignored if negative
	 * @param height
	 *            maximum icon height (in pixels), ignored if negative
	 * @return list of POI-related MapItems
	 * @throws MalformedURLException
	 *             when the PHP URL processed is invalid
	 * @throws IOException
	 *             when the address cannot be found
	 */
	public static ArrayList<MapItem> getPOILocations(
			HashMap<String, String> poiArgs, boolean fetchImages, int width,
			int height) throws MalformedURLException, IOException {

		ArrayList<MapItem> pois = new ArrayList<MapItem>();
		// An empty argument map sends no request at all and returns an empty list.
		if (poiArgs.size() != 0) {
			HashMap<String, String> parsedArgs = new HashMap<String, String>();
			// The caller's "name", "category" and "type" are renamed to the server's getpoi,
			// poicategory and poitype arguments.
			parsedArgs.put("getpoi", poiArgs.get("name"));
			if (poiArgs.containsKey("category"))
				parsedArgs.put("poicategory", poiArgs.get("category"));
			if (poiArgs.containsKey("type"))
				parsedArgs.put("poitype", poiArgs.get("type"));

			// The login and action are given as named values, so they override any user, pass or
			// action entries already in parsedArgs.
			ArrayList<HashMap<String, String>> poiInfo = parsePHPResVariables(executePHPURL(getPHPURL(
					"location_info", parsedArgs, "user", username, "pass",
					password, "action", "get")));

			for (HashMap<String, String> info : poiInfo) {
				MapItem poi = new MapItem();
				poi.setLabel(info.get("Name"));
				poi.setCategory(info.get("Category"));
				poi.setCreator(info.get("Creator"));
				poi.setDetails(info.get("Details"));
				poi.setLink(info.get("Hyperlink"));
				poi.setEndTime(info.get("EndTime"));
				poi.setStartTime(info.get("StartTime"));

				// icon fetching code below; the cache holds each size of an icon apart
				String iconName = info.get("Image");
				// With a 32x32 size, "pin.png" is cached as "pin.png@32x32", so the same icon at
				// another size is fetched and stored apart; without a size the plain name is the
				// key, shared with getUserLocations.
				String iconKey = width > 0 && height > 0 ? iconName + "@" + width + "x" + height : iconName;
				poi.setIconName(iconName);
				if (icons.containsKey(iconKey)) {
					poi.setIcon(icons.get(iconKey));
				} else if (fetchImages) {
					try {
						Bitmap icon = getIcon(iconName, width, height);
						if (icon != null) {
							poi.setIcon(icon);
							icons.put(iconKey, icon);
						}
					} catch (MalformedURLException e) {
						// do nothing, but there is a bad location
					} catch (IOException e) {
						// do nothing, but there is no such icon
					}
				}

				poi.setPosition(info.get("Location"));

				poi.setType(info.get("Type"));

				pois.add(poi);
			}
		}
		return pois;
	}

	/**
	 * Function to generate lists of all available users and friend
	 * 
	 * @return a set of lists of Strings, one for each of "friends" and "all"
	 *         users
	 */
	public static HashMap<String, ArrayList<String>> getPeopleLists() {
		// Leaves the signed-in user out of both lists.
		return getPeopleLists(false);
	}

	public static HashMap<String, ArrayList<String>> getPeopleLists(
			boolean includeSelf) {

		log("getting people list");
		// Asks for friends only and for named users only; the second request below asks for
		// everyone.
		String userArgs = "users=friends&anon=false";
		HashMap<String, ArrayList<String>> res = new HashMap<String, ArrayList<String>>();
		res.put("friends", new ArrayList<String>());
		res.put("all", new ArrayList<String>());

		// Each request has its own try, so a failure leaves only its own list empty and the other
		// can still be filled.
		try {
			ArrayList<MapItem> friends = DB.getUserLocations(userArgs, false,
					false);
			for (MapItem friend : friends) {
				// Compared with the stored login name; includeSelf keeps that user in the list.
				if (!friend.getLabel().equals(username) || includeSelf) {
					res.get("friends").add(friend.getLabel());
				}
			}
		} catch (MalformedURLException e) {
			// do nothing, result will be empty
		} catch (IOException e) {
			// do nothing, result will be empty
		}

		try {
			ArrayList<MapItem> all = DB.getUserLocations("users=all&anon=false",
					false, false);
			for (MapItem person : all) {
				if (!person.getLabel().equals(username) || includeSelf) {
					res.get("all").add(person.getLabel());
				}
			}
		} catch (MalformedURLException e) {
			// do nothing, result will be empty
		} catch (IOException e) {
			// do nothing, result will be empty
		}
		return res;
	}

	/**
	 * Function to retrieve a list of all POIs from the database
	 * 
	 * @return list of MapItems describing POIs, or empty list if an error is generated
	 */
	public static ArrayList<MapItem> getPOIsAll() {
		ArrayList<MapItem> res;
		try {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("name", "all");
			// fetchImages is false, so the POIs come back without icons unless an icon is already
			// in the cache.
			res = getPOILocations(args, false);
		} catch (MalformedURLException e) {
			logError("MalformedURLException getting POI list.");
			res = new ArrayList<MapItem>();
		} catch (IOException e) {
			logError("IOException getting POI list.");
			res = new ArrayList<MapItem>();
		}
		return res;
	}

	/**
	 * get incoming friend requests -> NOT IMPLEMENTED
	 * 
	 * @return empty list
	 * @throws MalformedURLException
	 *             when the PHP URL processed is invalid
	 * @throws IOException
	 *             when the address cannot be found
	 */
	public static ArrayList<String> getFriendRequests()
			throws MalformedURLException, IOException {
		// Always returns a new empty list and makes no request.
		ArrayList<String> requesters = new ArrayList<String>();

		return requesters;
	}

	/**
	 * sign a user into the server
	 * 
	 * @param existingAccount
	 *            whether to log in on an existing account or make a new one
	 * @param username
	 *            user's username
	 * @param password
	 *            user's password
	 * @param mac
	 *            user's wifi mac address
	 * @param visibility
	 *            user's visibility (only for new accounts)
	 * @param anonymous
	 *            user's anonymous setting (only for new accounts)
	 * @return the result from signing in, "1" if successful, "0" otherwise
	 */
	public static String signIn(boolean existingAccount, String username,
			String password, String mac, String visibility, String anonymous) {

		String res;
		try {
			// An existing account is sent an edit with the MAC address; a new account is sent an
			// add that also needs the lookup IDs.
			if (existingAccount) {
				res = executePHPURL(getPHPURL("user_info", "user", username,
						"pass", password, "mac", mac, "action", "edit"));
			} else {
				// the lookup lists are loaded here if they are not yet (or their fetch failed)
				getVisibilityList();
				getAnonymousList();
				// If either lookup is still null, the IOException thrown here is caught below, so
				// signIn returns "0" without sending the add.
				if (visibilityLookup == null || anonymousLookup == null)
					throw new IOException("lookup lists unavailable");
				// The server takes IDs, not labels, so the visibility and anonymous labels the
				// user chose are turned into IDs here.
				String visibilityID = visibilityLookup.get(visibility);
				String anonymousID = anonymousLookup.get(anonymous);
				res = executePHPURL(getPHPURL("user_info", "user", username,
						"pass", password, "mac", mac, "action", "add",
						"visibility", visibilityID, "anonymous", anonymousID));
			}
		} catch (MalformedURLException e) {
			// Failures are logged and reported as "0", the same value the javadoc gives for a
			// refused sign-in, so the caller cannot tell the two apart.
			logError("MalformedURLException signing in " + username + " "
					+ mac + " " + existingAccount);
			return "0";
		} catch (IOException e) {
			logError("IOException signing in " + username + " " + mac + " "
					+ existingAccount);
			return "0";
		}
		return res;
	}

	/**
	 * sign a user out of the server
	 * 
	 * @param username
	 *            user's username
	 * @param password
	 *            user's password
	 * @param mac
	 *            user's mac address (currently ignored)
	 * @return "1" if the signout was successful, "0" otherwise
	 */
	public static String signOut(String username, String password, String mac) {
		String res;
		try {
			// The literal string "NULL" is sent as the MAC; the mac parameter is used only in the
			// error logs.
			res = DB.executePHPURL(getPHPURL("user_info", "user", username,
					"pass", password, "mac", "NULL", "action", "edit"));
		} catch (MalformedURLException e) {
			logError("MalformedURLException signing out " + username + " "
					+ mac);
			return "0";
		} catch (IOException e) {
			logError("IOException signing out " + username + " " + mac);
			return "0";
		}
		return res;
	}

	/**
	 * update a user's properties on the server
	 * 
	 * @param username
	 *            user's username
	 * @param password
	 *            user's password
	 * @param namedValues
	 *            pairs of values that specify properties of the user that should
	 *            be updated, such as "newUsername", "NEW_NAME", "newPassword",
	 *            "NEW_PASSWORD", ... where the update location must be
	 *            "newXXX"
	 * @return the server's result, "0" if there was an error
	 */
	public static String updateUser(String username, String password,
			String... namedValues) {
		// TODO: possibly fix crappy code here
		String res;
		try {
			// Six slots beyond the caller's values hold the fixed action, user and pass pairs,
			// which are appended after them.
			String[] phpArgs = new String[namedValues.length + 6];
			String[] extraArgs = { "action", "edit", "user", username, "pass",
					password };
			// These flags mark that the next value belongs to newVisibility or newAnonymous and
			// must be turned from a label into an ID; each is cleared after one value.
			boolean seeVisibility = false;
			boolean seeAnonymous = false;
			// Example: ("newVisibility", "Friends") becomes {"visibility", ID of Friends,
			// "action", "edit", "user", name, "pass", password}.
			for (int i = 0; i < phpArgs.length; i++) {
				if (i < namedValues.length) {
					String next = namedValues[i];
					if (seeVisibility) {
						getVisibilityList(); // loads the lookup if it is not yet
						// A lookup that still cannot be loaded throws, which the catch below turns
						// into "0" with no request sent.
						if (visibilityLookup == null)
							throw new IOException("visibility list unavailable");
						next = visibilityLookup.get(next);
						seeVisibility = false;
					} else if (seeAnonymous) {
						getAnonymousList(); // loads the lookup if it is not yet
						if (anonymousLookup == null)
							throw new IOException("anonymous list unavailable");
						next = anonymousLookup.get(next);
						seeAnonymous = false;
					} else if (next.equals("newUsername")) {
						next = "newUser";
					} else if (next.equals("newPassword")) {
						next = "newPass";
					} else if (next.equals("newVisibility")) {
						next = "visibility";
						seeVisibility = true;
					} else if (next.equals("newAnonymous")) {
						next = "anonymous";
						seeAnonymous = true;
					} else if (next.equals("newMAC")) {
						next = "mac";
					}
					phpArgs[i] = next;
				} else {
					// Because these are placed last and getPHPURL fills its map in order, they
					// replace any user, pass or action the caller passed.
					phpArgs[i] = extraArgs[i - namedValues.length];
				}
			}
			res = executePHPURL(getPHPURL("user_info", phpArgs));
		} catch (MalformedURLException e) {
			logError("MalformedURLException updating user " + username);
			return "0";
		} catch (IOException e) {
			logError("IOException updating user " + username);
			return "0";
		}
		return res;
	}

	/**
	 * retrieve the list of possible visibilities from the server and stores the
	 * IDs and values in a (static) HashMap
	 * 
	 * @return a list of strings (keys to the HashMap), or empty if there was an
	 *         error
	 */
	public static ArrayList<String> getVisibilityList() {
		ArrayList<String> visibilityList = new ArrayList<String>();
		// The list is loaded only once per process; after a failure the field stays null so the
		// next call tries again, but a reply with no usable rows leaves an empty map that is kept.
		if (visibilityLookup == null) {
			try {
				ArrayList<HashMap<String, String>> entries = parsePHPResVariables(executePHPURL(getPHPURL(
						"lookup_values", "user", lookupUser, "pass", lookupPassword,
						"action", "get", "list", "visibility")));
				visibilityLookup = new HashMap<String, String>();
				for (HashMap<String, String> entry : entries) {
					String ID = "";
					String label = "";
					for (String key : entry.keySet()) {
						// Within a row, the field whose name contains "ID" is the ID and any other
						// field is the label; with several such fields the last one iterated wins.
						if (key.contains("ID")) {
							ID = entry.get(key);
						} else {
							label = entry.get(key);
						}
					}
					// Rows missing either part are skipped, so only complete label and ID pairs
					// are kept.
					if (ID.length() > 0 && label.length() > 0) {
						visibilityLookup.put(label, ID);
					}
				}
			} catch (MalformedURLException e) {
				// do nothing, there will be an empty visibility list
			} catch (IOException e) {
				// do nothing, there will be an empty visibility list
			}
		}
		// Reached when the fetch failed, which gives the caller an empty list.
		if (visibilityLookup == null) {
			return visibilityList;
		}
		visibilityList.addAll(visibilityLookup.keySet());
		// IDs are compared as integers and the larger comes first, so IDs 1, 2 and 3 list their
		// labels in the order 3, 2, 1.
		Collections.sort(visibilityList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int lhs_index = Integer.parseInt(visibilityLookup.get(lhs));
				int rhs_index = Integer.parseInt(visibilityLookup.get(rhs));
				return lhs_index < rhs_index ? 1
						: ((lhs_index > rhs_index) ? -1 : 0);
			}
		});
		return visibilityList;
	}

	/**
	 * retrieve the list of possible anonymous values from the server and stores
	 * the IDs and values in a (static) HashMap
	 * 
	 * @return a list of strings (keys to the HashMap), or empty if there was an
	 *         error
	 */
	public static ArrayList<String> getAnonymousList() {
		ArrayList<String> anonymousList = new ArrayList<String>();
		// Loaded lazily on the same terms as the visibility lookup: it is retried while null and
		// kept once built, even if empty.
		if (anonymousLookup == null) {
			try {
				ArrayList<HashMap<String, String>> entries = parsePHPResVariables(executePHPURL(getPHPURL(
						"lookup_values", "user", lookupUser, "pass", lookupPassword,
						"action", "get", "list", "anonymous")));
				anonymousLookup = new HashMap<String, String>();
				for (HashMap<String, String> entry : entries) {
					String ID = "";
					String label = "";
					for (String key : entry.keySet()) {
						// As in the visibility list, the field named with "ID" is the ID and the
						// other field is the label.
						if (key.contains("ID")) {
							ID = entry.get(key);
						} else {
							label = entry.get(key);
						}
					}
					if (ID.length() > 0 && label.length() > 0) {
						anonymousLookup.put(label, ID);
					}
				}
			} catch (MalformedURLException e) {
				// do nothing, there will be an empty anonymous list
			} catch (IOException e) {
				// do nothing, there will be an empty anonymous list
			}
		}
		if (anonymousLookup == null) {
			return anonymousList;
		}
		anonymousList.addAll(anonymousLookup.keySet());
		// Sorted by numeric ID, highest first, so IDs 0 and 1 list the label for 1 before the
		// label for 0.
		Collections.sort(anonymousList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int lhs_index = Integer.parseInt(anonymousLookup.get(lhs));
				int rhs_index = Integer.parseInt(anonymousLookup.get(rhs));
				return lhs_index < rhs_index ? 1
						: ((lhs_index > rhs_index) ? -1 : 0);
			}
		});
		return anonymousList;
	}

	/**
	 * Function to send a crash log to the system
	 * 
	 * @param traceback
	 *            Java crash report traceback
	 * @param log
	 *            application log before the crash
	 * @param appVersion
	 *            application version
	 */
	public static void sendCrashLog(String traceback, String log,
			String appVersion) {
		try {
			// The traceback and log text go into the query string, percent-encoded by getPHPURL,
			// and are sent with the stored login.
			String res = DB
					.executePHPURL(getPHPURL("crash_log", "user", username,
							"pass", password, "action", "add", "traceback",
							traceback, "log", log, "appversion", appVersion));
			DB.log("crash php res: <" + res + ">");
		} catch (MalformedURLException e) {
			DB.logError("MalformedURLException while sending crash report");
		} catch (IOException e) {
			DB.logError("IOException while sending crash report");
		}
		// Logged on every path, after both success and failure.
		DB.log("Sent crash report", Color.GREEN);
	}

	// logging functions
	/**
	 * write a custom message to the Log
	 * 
	 * @param message
	 *            the message to write
	 * @param color
	 *            the color of the message determines the type of message, one
	 *            of Color.GREEN (Log.INFO), Color.YELLOW (Log.WARN), Color.RED
	 *            (Log.ERROR), and Color.BLUE (Log.DEBUG), default is Verbose
	 *            logging
	 */
	private static void log(String message, int color) {
		if (loggingEnabled) {
			// Color constants are compile-time int values, so they can serve as switch labels; any
			// other color, such as the black used by log(String), falls to verbose.
			switch (color) {
			case Color.GREEN:
				Log.i(logTagApp, logTag + message);
				break;
			case Color.YELLOW:
				Log.w(logTagApp, logTag + message);
				break;
			case Color.RED:
				Log.e(logTagApp, logTag + message);
				break;
			case Color.BLUE:
				Log.d(logTagApp, logTag + message);
				break;
			default:
				Log.v(logTagApp, logTag + message);
				break;
			}
		}
		// put all logs in the crash reporter in case of crash
		CrashReporter.addLog(logTag + message);
	}

	/**
	 * write a standard message to the Log (as verbose)
	 * 
	 * @param message
	 *            the message to write
	 */
	private static void log(String message) {
		// Black matches no case in the switch, which gives verbose output.
		log(message, Color.BLACK);
	}

	/**
	 * write an error message to the Log
	 * 
	 * @param message
	 *            the message to write
	 */
	private static void logError(String message) {
		// Red maps to Log.e in the switch.
		log(message, Color.RED);
	}

}
