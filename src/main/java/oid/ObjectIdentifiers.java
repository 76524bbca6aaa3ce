package oid;

import asn1.Oid;

/**
 * Interface fields are implicitly public static final and initialize in declaration order.
 */
public interface ObjectIdentifiers {
    /**
     * Must stay above its users, since every constant is derived from it via child.
     */
    Oid rootOid = new Oid("1.2.643.2.2");
    Oid oid9 = rootOid.child("9");
    Oid oid10 = rootOid.child("10");
    Oid oid13Dot0 = rootOid.child("13.0");
    Oid oid13Dot1 = rootOid.child("13.1");
    Oid oid21 = rootOid.child("21");
    Oid oid31Dot0 = rootOid.child("31.0");
    Oid oid31Dot1 = rootOid.child("31.1");
    Oid oid31Dot2 = rootOid.child("31.2");
    Oid oid31Dot3 = rootOid.child("31.3");
    Oid oid31Dot4 = rootOid.child("31.4");
    Oid oid20 = rootOid.child("20");
    Oid oid19 = rootOid.child("19");
    Oid oid4 = rootOid.child("4");
    Oid oid3 = rootOid.child("3");
    Oid oid30Dot1 = rootOid.child("30.1");
    Oid oid32Dot2 = rootOid.child("32.2");
    Oid oid32Dot3 = rootOid.child("32.3");
    Oid oid32Dot4 = rootOid.child("32.4");
    Oid oid32Dot5 = rootOid.child("32.5");
    Oid oid33Dot1 = rootOid.child("33.1");
    Oid oid33Dot2 = rootOid.child("33.2");
    Oid oid33Dot3 = rootOid.child("33.3");
    Oid oid35Dot1 = rootOid.child("35.1");
    Oid oid35Dot2 = rootOid.child("35.2");
    Oid oid35Dot3 = rootOid.child("35.3");
    Oid oid36Dot0 = rootOid.child("36.0");
    Oid oid36Dot1 = rootOid.child("36.1");
    /**
     * Built from the same arc string as oid36Dot0; oid36Dot1Alt likewise repeats oid36Dot1.
     */
    Oid oid36Dot0Alt = rootOid.child("36.0");
    Oid oid36Dot1Alt = rootOid.child("36.1");
    Oid oid96 = rootOid.child("96");
    Oid oid98 = rootOid.child("98");
}
