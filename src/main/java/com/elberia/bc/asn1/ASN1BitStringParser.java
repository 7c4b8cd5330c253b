/*
 * Parser view of a BIT STRING that exposes its content as streams, along with its pad-bit count.
 */
package com.elberia.bc.asn1;

import java.io.IOException;
import java.io.InputStream;

public interface ASN1BitStringParser
    extends ASN1Encodable, InMemoryRepresentable
{
    InputStream getBitStream() throws IOException;

    InputStream getOctetStream() throws IOException;

    int getPadBits();
}
