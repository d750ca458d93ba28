package com.media.server.model;

/**
 * A subscriber's device. WAPUtils keys the push MAC with its IMSI when it has one.
 */
public class Subscriber {

    private Long imsi;

    public Long getImsi() {
        return imsi;
    }

    public void setImsi(Long imsi) {
        this.imsi = imsi;
    }
}
