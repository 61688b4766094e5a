package com.bradanor.android;

import com.bradanor.webapi.BaronWebConnector;

/** The web connector as the app uses it: the app's hosts and keys, and its user agent. */
public class AndroidBaronWebConnector extends BaronWebConnector {
    public AndroidBaronWebConnector(AuthStore authStore, String host, String alertsHost, String mobileHost,
                                    String keystoreHost, String ugcHost, String authKey, String secretKey,
                                    String userAgent, String privateAccessKey) {
        super(authStore, host, alertsHost, mobileHost, keystoreHost, ugcHost, authKey, secretKey, privateAccessKey);
        setUserAgent(userAgent);
    }
}
