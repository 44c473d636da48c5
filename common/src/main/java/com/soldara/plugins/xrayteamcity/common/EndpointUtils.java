/*
 * Finds the Endpoint enum constant whose name exactly matches a given string by scanning every
 * constant in declaration order.
 */
package com.soldara.plugins.xrayteamcity.common;

import com.soldara.xray.model.Endpoint;

import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EndpointUtils {

    private EndpointUtils() {
    }

    /**
     * @param name String containing the name of the endpoint.
     * @return Optional of an Endpoint.
     *         If the name is the same as one of the endpoints it returns of type of that endpoint.
     *         If no endpoint is found it returns an empty Optional.
     */
    public static Optional<Endpoint> endpointLookupByName(String name) {
        // StringUtils.equals is null-safe and case-sensitive, so a null name never throws here,
        // and "Foo" won't match "foo".
        return Arrays.stream(Endpoint.values()).filter((endpoint) -> StringUtils.equals(endpoint.getName(), name)).findFirst();
    }
}
