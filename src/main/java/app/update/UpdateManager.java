/*
 * Wraps a ServiceClient, which is the only field its constructor sets.
 */
package app.update;

import client.ServiceClient;
import config.ClientConfig;
import uri.UriCreator;

public final class UpdateManager {

    public final ServiceClient client;

    public UpdateManager(ServiceClient client, ClientConfig clientConfig, UriCreator uriCreator) {
        this.client = client;
    }
}
