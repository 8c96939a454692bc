/*
 * Client built on User: the constructor hands the application ID and API key to User. getIndex
 * returns a new saas Index bound to this client. The three timeout setters only print a warning to
 * standard error.
 */
package com.fennovo.algolia.saas;

import com.fennovo.mtk.User;

import javax.annotation.Nonnull;

public class Client extends User {
    public Client(@Nonnull String applicationID, @Nonnull String apiKey) {
        super(applicationID, apiKey);
    }

    public void setConnectTimeout(int timeout) {
        System.err.println("WARNING! Client.setConnectTimeout not implemented");
    }
    public void setReadTimeout(int timeout) {
        System.err.println("WARNING! Client.setReadTimeout not implemented");
    }
    public void setSearchTimeout(int timeout) {
        System.err.println("WARNING! Client.setSearchTimeout not implemented");
    }
    public @Nonnull Index getIndex(@Nonnull String indexName) {
        return new Index(this, indexName);
    }
}
