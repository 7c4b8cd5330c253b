/*
 * A single ASN.1 primitive standing for an absent value: it writes no bytes, reports a length of
 * zero and is equal only to itself.
 */
package com.elberia.bc.asn1;

import java.io.IOException;

public class ASN1Absent
    extends ASN1Primitive
{
    public static final ASN1Absent INSTANCE = new ASN1Absent();

    private ASN1Absent()
    {
    }

    /**
     * An identity comparison is enough because the private constructor allows only INSTANCE.
     */
    @Override
    boolean asn1Equals(ASN1Primitive other)
    {
        return other == this;
    }

    @Override
    void encode(ASN1OutputStream out, boolean withTag)
        throws IOException
    {
    }

    @Override
    boolean encodeConstructed()
    {
        return false;
    }

    @Override
    int encodedLength(boolean withTag) throws IOException
    {
        return 0;
    }

    @Override
    public int hashCode()
    {
        return 0;
    }
}
