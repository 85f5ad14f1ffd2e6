/*
 * Defines a DNS record with no rdata, so reading or writing it on the wire or from text does
 * nothing and its text form is empty; getObject returns a new blank instance.
 */
package ru.selnetec.net.dns_resolver;

import java.io.IOException;

/**
 * Record without any rdata.
 */
class EmptyRecord extends Record {

    private static final long serialVersionUID = 3601852050646429582L;

    @Override
    Record getObject() {
        return new EmptyRecord();
    }

    @Override
    void rdataFromString(Tokenizer st, Name origin) throws IOException {
    }

    @Override
    void rrFromWire(DNSInput in) throws IOException {
    }

    @Override
    String rrToString() {
        return "";
    }

    @Override
    void rrToWire(DNSOutput out, Compression c, boolean canonical) {
    }

}
