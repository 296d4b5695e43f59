/*
 * Marks a device that can be told whether its session is authenticated.
 */
package org.ldautomation.ksenia.devices.general;

/**
 * A device whose session needs an authentication.
 */
public interface Authenticable {

    void setAuthentication(boolean authenticated);
}
