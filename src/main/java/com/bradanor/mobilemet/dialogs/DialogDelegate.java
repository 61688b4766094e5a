package com.bradanor.mobilemet.dialogs;

/**
 * Told when a preferences dialog closes after a choice.
 */
public interface DialogDelegate {
    void dialogClosed();
}
