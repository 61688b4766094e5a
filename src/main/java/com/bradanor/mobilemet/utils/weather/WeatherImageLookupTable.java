package com.bradanor.mobilemet.utils.weather;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.bradanor.mobilemet.utils.Logger;
import com.tennesseevalleynow.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class maps weather codes to their associated resources, as defined in wxcodes.xml.
 */
public class WeatherImageLookupTable {

    /**
     * Set from wxcodes.xml
     */
    private static enum ImageKind {
        /**
         * Constant names must match the child tag names in wxcodes.xml exactly, because parseEntry
         * resolves tags with valueOf. The ordinal is the slot in KindIds, so adding a constant
         * grows the array automatically.
         */
        day,            // Standard day icon
        night,          // standard night icon
        dayinv,         // Inverse day icon
        nightinv,       // Inverse night icon
        bgday,          // Weather-based background
        bgnight,        // Weather-based background
        pday,           // Photo-style day icon
        pnight          // Photo-style night icon
    }

    /**
     * Drawable resource ids for one weather code.
     */
    public static class WeatherImageIds {
        public final int dayStandard;
        public final int nightStandard;
        public final int dayBackground;
        public final int nightBackground;

        @SuppressWarnings("unused")
        public final int dayInverse;
        @SuppressWarnings("unused")
        public final int nightInverse;
        @SuppressWarnings("unused")
        public final int dayPhoto;
        @SuppressWarnings("unused")
        public final int nightPhoto;

        /**
         * Create new WeatherImageIds with given resource ids.
         * @param kindIds resource ids for each image
         */
        public WeatherImageIds(KindIds kindIds) {
            // A kind with no tag in the entry keeps the array's default of 0. A kind whose
            // drawable name was not found is also 0. Codes with no entry get -1 or the defaults
            // below instead.
            dayBackground = kindIds.idFor(ImageKind.bgday);
            nightBackground = kindIds.idFor(ImageKind.bgnight);
            dayStandard = kindIds.idFor(ImageKind.day);
            nightStandard = kindIds.idFor(ImageKind.night);
            dayInverse = kindIds.idFor(ImageKind.dayinv);
            nightInverse = kindIds.idFor(ImageKind.nightinv);
            dayPhoto = kindIds.idFor(ImageKind.pday);
            nightPhoto = kindIds.idFor(ImageKind.pnight);
        }

        /**
         * Default images, used when a code has no entry in the table.
         */
        public WeatherImageIds() {
            // Used when a code has no entry, was 0, or the lookup was interrupted. Backgrounds and
            // photos get placeholder drawables; standard and inverse icons are -1.
            dayBackground = R.drawable.background_default;
            nightBackground = R.drawable.background_default;
            dayStandard = -1;
            nightStandard = -1;
            dayInverse = -1;
            nightInverse = -1;
            dayPhoto = R.drawable.img_default;
            nightPhoto = R.drawable.img_default;
        }
    }
    
    /**
     * Indexes resource Ids by ImageKind.
     */
    private static final class KindIds {
        public final int[] idsByKind;

        private KindIds() {
            // Sized from the enum, and every slot starts at 0.
            idsByKind = new int[ImageKind.values().length];
        }

        public int idFor(ImageKind kind) {
            return idsByKind[kind.ordinal()];
        }
    }

    /**
     * Indexes WeatherImageIds by weather code.
     * 
     * Contains a few considerations for thread-safety. 
     */
    static final class ImageIdTable extends SparseArray<WeatherImageIds> {
        /**
         * Guarded by this table's monitor. It is set once by loadCodes and never cleared.
         */
        private boolean loaded = false;

        /**
         * Routes SparseArray.get through getIds, so plain get also waits for loading and treats
         * code 0 as absent.
         */
        @Override
        public final WeatherImageIds get(int key) {
            return getIds(key);
        }

        /**
         * Gets the WeatherImageIds for the given weather code. If the table isn't
         * loaded, this method will block until it is.
         * @param key weather code
         * @return WeatherImageIds or null
         */
        public synchronized final WeatherImageIds getIds(int key) {
            // Code 0 returns at once, even before loading finishes, so callers get the default
            // ids.
            if (key == 0)
                return null;
            try {
                // Re-checked after every return from wait, because wait can return while the flag
                // is still false.
                while (!this.loaded) {
                    this.wait();
                }
                return super.get(key);
            } catch (InterruptedException e) {
                // An interrupted wait is reported as "no entry", so the public get falls back to
                // defaults.
                return null;
            }
        }

        private synchronized void markLoaded() {
            this.loaded = true;
            this.notifyAll();
        }

        public synchronized final boolean isLoaded() {
            return this.loaded;
        }

        /**
         * Loads the weather codes embedded in wxcodes.xml and initializes
         * this table.
         * @param resources Resources to fetch wxcodes.xml from
         * @param resPackage Package where resources are found
         */
		public final void loadCodes(Resources resources, String resPackage) {
            int eventType;
            final XmlResourceParser parser = resources.getXml(R.xml.wxcodes);
        	int code;
        	try {
                // Moves past START_DOCUMENT before the scan starts.
                parser.next();
                for (eventType = parser.getEventType();
                        eventType != XmlPullParser.END_DOCUMENT; eventType =  parser.next()) {
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("wx")) {
                        // A missing or non-integer code attribute gives -1. The entry is still
                        // parsed so the parser moves past its children, then it is dropped.
                        code = parser.getAttributeIntValue(null, "code", -1);
                        KindIds ids = parseEntry(parser, resources, resPackage);
                        // For a duplicate code, put keeps the later entry.
                        if (code != -1)
                            this.put(code, new WeatherImageIds(ids));
                    }
                }
        	}
            catch (Exception ex) {
                // Any error ends the scan. Entries stored before it stay in the table.
                Logger.eLog("BaronWx:Codes", "Can't read wxcodes.xml: " + ex.toString());
            }
            finally {
                // Set even after a failure, so getIds callers never stay blocked on the flag.
                // Codes missing from the table then resolve to defaults.
                markLoaded();
        	}
        }

        /**
         * Parses a <code>&lt;wx&gt;</code> entry.
         * @param parser parser where the <code>START_TAG</code> is <code>wx</code>.
         * @param resources Resources to use to get ids from their names
         * @param resPackage Package where resources can be found
         * @return KindIds
         * @throws XmlPullParserException 
         * @throws IOException 
         */
		private static KindIds parseEntry(XmlResourceParser parser, Resources resources, String resPackage) throws XmlPullParserException, IOException {
            ImageKind kind;
            KindIds ids = new KindIds();
            String tag = "";
            // Starts on the wx START_TAG and returns on the matching END_TAG. The parser is left
            // there, so the caller's next() continues after this entry.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type =  parser.next()) {
                if (type == XmlPullParser.START_TAG)
                    tag = parser.getName();
                else if (type == XmlPullParser.END_TAG) {
                    tag = parser.getName();
                    if (tag.equals("wx"))
                        return ids;
                    // Cleared so that text after a closing tag is not credited to that element.
                    // The empty name is not a kind, so such text hits the warning branch.
                    tag = "";
                }
                else if (type == XmlPullParser.TEXT && !tag.equals("desc")) {
                    try {
                        // Get the enum for the tag
                        kind = ImageKind.valueOf(tag);
                        // Look up the drawable id by its name.
                        String name = parser.getText();
                        // getIdentifier returns 0 for an unknown name. The 0 is still stored, so
                        // that kind reads as "none".
                        int resId = resources.getIdentifier(name, "drawable", resPackage);
                        if (resId == 0)
                            Logger.eLog("BaronWx:Codes", String.format("Could not find %1$s", name));
                        // If a tag appears twice within one entry, the last value wins.
                        ids.idsByKind[kind.ordinal()] = resId;
                    }
                    catch (IllegalArgumentException ex) {
                        Logger.wLog("BaronWx:Codes", String.format("Unknown tag %1$s", tag));
                    }
                }
            }

            return ids;
        }
    }


    /**
     * The table of codes.
     */
    private static ImageIdTable table;

    /**
     * Ids to use when a code has no entry.
     */
    private static WeatherImageIds defaultIds;

    static {
        // The table starts empty and not loaded. A get with a nonzero code blocks until load() has
        // run.
        table = new ImageIdTable();
        defaultIds = new WeatherImageIds();
    }

    /**
     * Returns the loaded state of the table.
     * @return true if the table is loaded
     */
    public static boolean isLoaded() {
        return table.isLoaded();
    }

    /**
     * Loads the table in a background thread.
     * @param resources Resources with wxcodes.xml
     * @param resPackage Package with image resources
     */
    public static void load(final Resources resources, final String resPackage) {
        // XML parsing runs off the main thread. onPostExecute only logs.
        AsyncTask<Void, Void, ImageIdTable> loadTask = new AsyncTask<Void, Void, ImageIdTable>() {

            @Override
            protected final ImageIdTable doInBackground(Void... params) {
                table.loadCodes(resources, resPackage);
                return table;
            }

            @Override
            protected final void onPostExecute(ImageIdTable weatherImageIdTable) {
                Logger.iLog("BaronWx:Codes", "Finished loading table");
            }
        };

        Logger.iLog("BaronWx:Codes", "Loading lookup table");
        loadTask.execute();
    }

    /**
     * Gets the <code>WeatherImageIds</code> for the given <code>key</code>.
     * If the key is not found, it'll return the default ids. If the table hasn't
     * been populated by {@link #load(android.content.res.Resources, String)}
     * yet, this method will use {@link Object#wait()} to delay the result until it has loaded.
     * @param key weather code
     * @return WeatherImageIds associated with the <code>key</code>
     */
    public static WeatherImageIds get(int key) {
        // Null covers an unknown code, code 0 and an interrupted wait. All of them map to the
        // default ids.
        final WeatherImageIds ids = table.getIds(key);
        if (ids == null)
            return defaultIds;
        return ids;
    }
}
