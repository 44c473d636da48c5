/* Replacement for the Xray Java client library, over real HTTP. */
package com.soldara.xray.model;

/** A field the user configures for an import endpoint. */
public interface Parameter {
    String getKey();

    String getLabel();

    boolean isRequired();
}
