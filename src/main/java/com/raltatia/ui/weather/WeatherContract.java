package com.raltatia.ui.weather;

import android.net.Uri;

/**
 * The forecast that WeatherSyncAdapter stores and the welcome screen reads: one row per location
 * and day.
 */
public class WeatherContract {

    public static final String CONTENT_AUTHORITY = "com.raltatia.ui.weather";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * @return the start (UTC) of the day holding the given time: the date the rows are kept under
     */
    public static long normalizeDate(long millis) {
        return millis - millis % DAY_MILLIS;
    }

    public static final class WeatherEntry {

        public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/weather");

        /**
         * The "City,CC" location the forecast was fetched for.
         */
        public static final String COLUMN_LOCATION_SETTING = "location_setting";
        public static final String COLUMN_DATE = "date";
        /**
         * The day's high, in degrees Celsius.
         */
        public static final String COLUMN_MAX_TEMP = "max";
        public static final String COLUMN_WEATHER_ID = "weather_id";
        public static final String COLUMN_CITY_NAME = "city_name";
        public static final String COLUMN_COUNTRY_CODE = "country_code";

        /**
         * The forecast of the location for the day holding the given time. A missing location
         * names no row.
         */
        public static Uri buildWeatherLocationWithDate(String locationSetting, long dateMillis) {
            return CONTENT_URI.buildUpon()
                    .appendQueryParameter(COLUMN_LOCATION_SETTING, locationSetting == null ? "" : locationSetting)
                    .appendQueryParameter(COLUMN_DATE, Long.toString(normalizeDate(dateMillis)))
                    .build();
        }
    }
}
