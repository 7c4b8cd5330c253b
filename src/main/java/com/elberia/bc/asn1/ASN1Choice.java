package com.elberia.bc.asn1;

/**
 * Marker interface with no methods, used to tag CHOICE types.
 */
public interface ASN1Choice
{
    /*
     * ASN.1 'CHOICE' objects can be implicitly tagged; however, any tags will be those associated with the
     * object's actual type, rather than a context-specific tag associated with the CHOICE per se.
     */
}
