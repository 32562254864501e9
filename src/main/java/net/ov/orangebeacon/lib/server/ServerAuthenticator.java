/*
 * Answers HTTP authentication challenges for the shared client with basic credentials from the
 * service configuration.
 */
package net.ov.orangebeacon.lib.server;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.Proxy;

import net.ov.orangebeacon.lib.OBGService;

final class ServerAuthenticator implements Authenticator {
    final AbstractServerTask owner;

    ServerAuthenticator(AbstractServerTask owner) {
        this.owner = owner;
    }

    public final Request authenticate(Proxy proxy, Response response) {
        String credential = Credentials.basic(OBGService.config.remoteUser, OBGService.config.remotePass);
        String sentAuthorization = response.request().header("Authorization");
        // If the failed request already carried these same credentials, returning null stops
        // OkHttp from retrying, so wrong credentials end in one failed response instead of a loop.
        if (sentAuthorization != null && sentAuthorization.equals(credential)) {
            // incorrect credentials
            return null;
        } else {
            return response.request().newBuilder()
                    .header("Authorization", credential)
                    .build();
        }
    }

    /**
     * Proxy challenges are answered by resending the unchanged request.
     */
    public final Request authenticateProxy(Proxy proxy, Response response) {
        return response.request();
    }
}
