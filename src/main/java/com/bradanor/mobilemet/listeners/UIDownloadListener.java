package com.bradanor.mobilemet.listeners;

/**
 * Told when SybeMexConfig has downloaded and loaded the UI config.
 */
public interface UIDownloadListener {
    void uiDownloaded();
}
