/*
 * Fixes the path metadata and the response class, so callers supply only the map, which is POSTed
 * as a JSON object of its entries.
 */
package io.alderix.sdk.client.request;

import io.alderix.sdk.AldeRixContext;
import io.alderix.sdk.client.Request;
import io.alderix.sdk.client.response.UpdateMetadataResponse;

import java.util.Map;

/**
 * Sends metadata of this device, which the server merges key by key into what it holds.
 */
public class UpdateMetadataRequest extends Request<UpdateMetadataResponse> {

    public UpdateMetadataRequest(AldeRixContext aldeRixContext, Map<String, Object> metadata) {
        super(aldeRixContext, "metadata", metadata, UpdateMetadataResponse.class);
    }
}
