/*
 * Tests AuthAPIClient.requestAuth against the stub server: the keystore key and open secret from
 * resources trade for a key and secret that the server knows and that sign a working product
 * request, while a wrong open secret ends in an error. Exchange records whichever callback runs,
 * and exchange() polls its done flag for up to 15 seconds.
 */
package com.bradanor.velocityweather.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The shared-key exchange: a keystore key and its open secret trade for a key and secret that sign API requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthExchangeTest {
    private static StubServer server;

    @BeforeClass
    public static void server() {
        server = Harness.server();
    }

    @Before
    public void pointTheExchangeAtTheApiHost() {
        // authUrl is a static field, so it is set before each test rather than relying on what
        // earlier tests left in it.
        SDKConfiguration.authUrl = Harness.app().getResources().getStringArray(R.array.velocityWeatherEndPoints)[0];
    }

    @Test
    public void sharedKeyTradesForAKeyThatSignsRequests() {
        Exchange exchange = exchange(Harness.app().getString(R.string.baronKeystoreKey),
                Harness.app().getString(R.string.baronKeystoreOpenSecret));
        assertNull(exchange.error);
        Pair<String, String> issued = exchange.response;
        // The issued secret must be the one the server recorded for the issued key.
        assertEquals(issued.second, server.secretOf(issued.first));

        // From here on, requests through APIClient.getApiClient are signed with the issued pair,
        // so twelve radar frames come back only if the server accepts that signature.
        SDKConfiguration.setKeyAndSecret(issued.first, issued.second);
        ApiRequestsTest.Answer<Pair<List<ProductInstance>, String>> frames = new ApiRequestsTest.Answer<>();
        new ProductInstancesAPIProduct("radar", "Standard-Mercator", 20).request(APIClient.getApiClient(), frames);
        assertEquals(12, frames.await().response.first.size());
    }

    @Test
    public void aWrongOpenSecretIsAnError() {
        Exchange exchange = exchange(Harness.app().getString(R.string.baronKeystoreKey), "not-the-secret");
        assertNull(exchange.response);
        // String.valueOf turns a null message into text, so the check fails as an assertion rather
        // than with a NullPointerException.
        assertTrue(String.valueOf(exchange.error), String.valueOf(exchange.error.getMessage()).contains("401"));
    }

    private static Exchange exchange(String key, String openSecret) {
        Exchange exchange = new Exchange();
        new AuthAPIClient().requestAuth(key, openSecret, exchange);
        assertTrue("no answer", Harness.waitFor(() -> exchange.done, 15000));
        return exchange;
    }

    private static final class Exchange implements AuthAPIClient.Callback {
        volatile Pair<String, String> response;
        volatile Throwable error;
        /**
         * Each callback writes its result before done, and the fields are volatile, so the polling
         * thread sees the result once done is true.
         */
        volatile boolean done;

        @Override
        public void onResponse(Pair<String, String> response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onError(Throwable t) {
            error = t;
            done = true;
        }
    }
}
