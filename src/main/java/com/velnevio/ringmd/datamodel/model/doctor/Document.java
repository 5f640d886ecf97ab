/*
 * Adds a side to RingFile; isFront is true only for exactly "front", so null or "FRONT" give
 * false.
 */
package com.velnevio.ringmd.datamodel.model.doctor;

import com.velnevio.ringmd.datamodel.model.RingFile;

/**
 * An uploaded document; identification photos carry side "front" or "back".
 */
public class Document extends RingFile {
    private String side;

    public boolean isFront() {
        return "front".equals(side);
    }
}
