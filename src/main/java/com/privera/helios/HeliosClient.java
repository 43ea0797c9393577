package com.privera.helios;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.privera.helios.model.KinesisRecordsResponse;
import com.privera.helios.model.Ledger;

/**
 * The Helios API, built by ApiClientFactory.
 */
@Service(endpoint = "http://localhost:8080")
public interface HeliosClient {
    /**
     * Sends a ledger of events to the app's stream.
     *
     * @param appId The app the events belong to.
     * @param body The ledger of events.
     * @return One record per event, in the order sent.
     */
    @Operation(path = "/streams/{appId}/events", method = "PUT")
    KinesisRecordsResponse streamsAppIdEventsPut(@Parameter(name = "appId", location = "path") String appId,
                                                 Ledger body);
}
