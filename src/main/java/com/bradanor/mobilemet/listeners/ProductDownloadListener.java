package com.bradanor.mobilemet.listeners;

/**
 * Told when SybeMexConfig has finished its product config check.
 */
public interface ProductDownloadListener {
    void productsDownloaded();
}
