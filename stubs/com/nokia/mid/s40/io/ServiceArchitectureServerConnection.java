/*
 * Stand-in for the phone's Nokia service-architecture API: lets a local-message server announce
 * itself to the phone's service registry. The stub server records the registration in a file.
 */
package com.nokia.mid.s40.io;

public interface ServiceArchitectureServerConnection {
    void registerWithServiceRegistry(String service, String versions, String metaEncoding,
            byte[] metadata);
}
