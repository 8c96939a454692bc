/*
 * Volley error that keeps the Hub errors parsed from a failed call next to the raw
 * NetworkResponse, so error listeners can read them through getErrors.
 */
package com.elbedor.android.lib.hub.exceptions;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.hub.entities.HubError;

import java.util.Arrays;
import java.util.Collection;

public class ElbedorHubException extends VolleyError {

    private final Collection<HubError> errors;

    public ElbedorHubException(NetworkResponse response, HubError... errors) {
        super(response);
        // Arrays.asList gives a fixed-size list over the varargs array, so adding to or removing
        // from getErrors() throws.
        this.errors = Arrays.asList(errors);
    }

    public ElbedorHubException(NetworkResponse response, Collection<HubError> errors) {
        super(response);
        this.errors = errors;
    }
    
    public Collection<HubError> getErrors() {
        return errors;
    }
}
