/*
 * Receives whether a connection attempt succeeded; BLEService always passes a null error.
 */
package com.caltalor.ipsapp.backgroundservices;

public interface CompletionBlock {
    void Completion(boolean success, Exception error);
}
