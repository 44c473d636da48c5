/*
 * Checks that endpoint lookup matches only the exact spaced name: the enum's own underscore
 * spelling, lower case, a partial name and null all give empty.
 */
package com.soldara.plugins.xrayteamcity.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.soldara.xray.model.Endpoint;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class EndpointUtilsTest {

    @Test
    void endpointLookupByNameMatchesOnlyTheExactName() {
        assertEquals(Optional.of(Endpoint.JUNIT_MULTIPART), EndpointUtils.endpointLookupByName("JUNIT MULTIPART"));
        assertEquals(Optional.of(Endpoint.XRAY_JSON), EndpointUtils.endpointLookupByName("XRAY JSON"));
        // JUNIT_MULTIPART is the constant's name, not a name this lookup accepts.
        assertFalse(EndpointUtils.endpointLookupByName("JUNIT_MULTIPART").isPresent());
        assertFalse(EndpointUtils.endpointLookupByName("junit").isPresent());
        assertFalse(EndpointUtils.endpointLookupByName(null).isPresent());
    }
}
