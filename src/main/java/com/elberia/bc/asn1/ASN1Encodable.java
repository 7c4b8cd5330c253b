/*
 * Anything that can be turned into its ASN.1 primitive form through toASN1Primitive.
 */
package com.elberia.bc.asn1;

public interface ASN1Encodable
{
    ASN1Primitive toASN1Primitive();
}
