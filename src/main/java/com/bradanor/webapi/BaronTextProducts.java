package com.bradanor.webapi;

import java.util.TimeZone;

/**
 * The web API's JSON answers and request bodies (Gson maps the JSON names to these fields).
 * Coordinates are [longitude, latitude].
 */
public final class BaronTextProducts {
    private BaronTextProducts() {
    }

    /** UTC date and time as the web API reads and writes it, e.g. 2024-05-01T13:53:00Z. */
    public static final Util.EvenSimplerDateFormat xmlDateTimeFormat =
            new Util.EvenSimplerDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));

    /** reports/geocode/city.json and reports/geocode/address.json */
    public static final class GeocodeLookupResult {
        public Geocode geocode;

        public static final class Geocode {
            public Entry[] data;
        }

        public static final class Entry {
            public String street;
            public String city;
            public String state;
            public String postal;
            public String country;
            public double[] coordinates;
        }
    }

    /** reports/utcoffset/datetime.json */
    public static final class UTCOffsetResult {
        public UTCOffset utc_offset;

        public static final class UTCOffset {
            public Data data;
        }

        public static final class Data {
            public String zoneinfo_name;
        }
    }

    /** reports/metar/nearest.json */
    public static final class Metar {
        public Metars metars;

        public static final class Metars {
            public Report data;
        }

        public static final class Report {
            /** value in degrees Celsius. */
            public Value temperature;
            /** value is the key of the weather image table, text the weather, e.g. "Light Rain". */
            public WeatherCode weather_code;
            /** True when the sun is up at the station. */
            public boolean daylight;
        }

        public static final class Value {
            public double value;
        }

        public static final class WeatherCode {
            public int value;
            public String text;
        }
    }

    public static final class ZoneForecast {
        public static final class Forecast {
        }
    }

    /** Body of notices/register. */
    public static final class SaftnetAccountUpdateRequest {
        public String type;
        public int externalID;
        public String devicetoken;
    }

    /** Answer of notices/register. */
    public static final class SaftnetAccountInfo {
    }

    /** What goes with an upload to ugc/upload/&lt;bucket&gt;. */
    public static final class UploadInfo {
        public String text;
        public Author author;
        public double[] coordinates;

        public static final class Author {
            public String name;
            public String email;

            public Author(String name, String email) {
                this.name = name;
                this.email = email;
            }
        }
    }

    /** Answer of ugc/upload/&lt;bucket&gt;. */
    public static final class UploadResult {
        public Item object;

        public static final class Item {
            public Content content;
        }

        public static final class Content {
            public File original;
        }

        public static final class File {
            public String url;
        }
    }
}
