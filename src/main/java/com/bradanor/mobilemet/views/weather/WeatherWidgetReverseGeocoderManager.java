/*
 * Turns a device location into one Address and hands it to a WeatherWidgetReverseGeocoderListener.
 * getAddressFromLocation tries the platform Geocoder first, blocking the calling thread for a
 * single result. It falls back to getFromLocation when no Geocoder is present, the lookup throws,
 * or nothing is found. getFromLocation queries the web geocoding service on the application's
 * shared executor, parses the JSON reply into Address objects, and reports the first one from
 * onPostExecute. Each path ends in one listener call, which may carry a null address.
 */
package com.bradanor.mobilemet.views.weather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.tennesseevalleynow.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse geocodes a Location object into an Address. Hides the differences between {@link android.location.Geocoder Geocoder} and
 * Google reverse geocoding web services so that the caller doesn't need concern itself with the details.
 *
 */
public class WeatherWidgetReverseGeocoderManager
{
    /**
     * Latitude and longitude fill %1$f and %2$f with six decimals, the geocodeHostName setting %3$s.
     * The device's country code is appended as the language value.
     */
    private static final String GOOGLE_GEOCODE = "http://%3$s/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=";

    /**
     * Does the whole lookup in a background task and delivers its answer only through the
     * listener, from onPostExecute.
     */
    public static List<Address> getFromLocation(final Location loc, int results,
                                                final WeatherWidgetReverseGeocoderListener listener, final Context context)
    {

        // The coordinates are read up front, so the background task formats fixed final values
        // rather than touching the Location.
        final double latitude = loc.getLatitude();
        final double longitude = loc.getLongitude();

        AsyncTask<Void, Void, List<Address>> task = new AsyncTask<Void, Void, List<Address>>()
        {
            private List<Address> addresses = null;

            @Override
            protected final List<Address> doInBackground(final Void... args)
            {
                return geocode();
            }

            private List<Address> geocode()
            {

                // Locale.ENGLISH keeps a point as the decimal separator, so a latitude of
                // 34.730369 formats as 34.730369 and not 34,730369 under a comma locale. The host
                // name comes from the geocodeHostName string resource.
                String location_query = String.format(Locale.ENGLISH,
                    GOOGLE_GEOCODE + Locale.getDefault().getCountry(),
                    latitude, longitude, context.getString(R.string.geocodeHostName));

                HttpGet httpGet = new HttpGet(location_query);
                HttpClient httpclient = new DefaultHttpClient();
                StringBuilder stringBuilder = new StringBuilder();

                try
                {
                    HttpResponse response = httpclient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    // The service answers in UTF-8: read as such, accented place names keep their
                    // letters.
                    InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                    // Reads the decoded reply one character at a time until the reader returns -1
                    // at the end of the stream.
                    int b;
                    while ((b = stream.read()) != -1)
                    {
                        stringBuilder.append((char) b);
                    }
                    JSONObject jsonObject;
                    jsonObject = new JSONObject();

                    jsonObject = new JSONObject(stringBuilder.toString());

                    // The list exists from here on, so a reply whose status is not OK yields an
                    // empty list. A failure before this point leaves the list null, and a JSON
                    // error partway through the loop keeps the addresses already added.
                    addresses = new ArrayList<Address>();

                    String status = jsonObject.getString("status");
                    if ("OK".equalsIgnoreCase(status))
                    {
                        JSONArray results = jsonObject.getJSONArray("results");

                        for (int i = 0; i < results.length(); i++)
                        {
                            JSONObject result = results.getJSONObject(i);

                            String formattedAddress = result
                                .getString("formatted_address");
                            Address address = new Address(Locale.ENGLISH);
                            // Splits on commas together with any whitespace around them, so a
                            // formatted address of "A , B,C" gives the lines A, B and C, and B
                            // becomes the locality below. A single-part address gets no locality.
                            List<String> addressParts = Arrays
                                .asList(formattedAddress.split("\\s*,\\s*"));
                            for (int index = 0; index < addressParts.size(); index++)
                            {
                                address.setAddressLine(index, addressParts.get(index));
                            }

                            // Use the second part of the formatted address as the locality
                            if (addressParts.size() > 1)
                                address.setLocality(addressParts.get(1));

                            addresses.add(address);
                        }
                    }
                }
                catch (ClientProtocolException ignored)
                {
                }
                catch (IOException ignored)
                {
                }
                catch (JSONException ignored)
                {
                }

                return addresses;
            }

            @Override
            protected final void onPostExecute(final List<Address> result)
            {
                Address address = null;

                // A null list and an empty list both map to a null address. The listener is still
                // called, so the caller can fall back to its own default name.
                if (result != null && result.size() != 0)
                {
                    address = result.get(0);
                }
                listener.setReverseGeocodeAddress(address, loc, context);
            }
        };

        SybeMexApplication application = SybeMexApplication.getInstance();
        ScheduledThreadPoolExecutor executor = application.getExecutor();
        Util.executeTask(executor, task, new Void[0]);

        return null;
    }


    public static void getAddressFromLocation(final Location location,
                                              final Context context, final WeatherWidgetReverseGeocoderListener listener)
    {

        // isPresent is false when the platform has no geocoding backend; in that case only the web
        // service is tried.
        if (Geocoder.isPresent())
        {
            Geocoder geocoder = new Geocoder(context);
            int results = 1;
            List<Address> addresses = null;
            try
            {
                // This call blocks the current thread on the platform lookup. An IOException
                // leaves addresses null, which leads to the web fallback below.
                addresses = geocoder.getFromLocation(location
                    .getLatitude(), location.getLongitude(), results);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // An empty platform answer is treated like a failure and retried through the web
            // service, asking for the same single result.
            if (addresses == null || addresses.size() == 0)
            {
                getFromLocation(location, results, listener, context);

            }
            else
            {
                // On this path the listener runs synchronously, before getAddressFromLocation
                // returns.
                listener.setReverseGeocodeAddress(addresses.get(0), location, context);
            }

        }
        else
        {
            int results = 1;
            getFromLocation(location, results, listener, context);
        }
    }
}
