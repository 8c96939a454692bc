/*
 * A reply with no payload of its own; only the inherited errors and paging fields are read.
 */
package com.elbedor.android.lib.hub.responses;

public class EmptyHubResponse extends NonPageableHubResponse {
}
