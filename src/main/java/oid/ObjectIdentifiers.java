/*
 * Declares a fixed set of object identifiers as interface constants, each built once, when the
 * interface is initialized, by appending arcs to one shared root identifier.
 */
package oid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface ObjectIdentifiers {
    /**
     * Root that every constant below extends; changing it moves all of them.
     */
    ASN1ObjectIdentifier rootOid = new ASN1ObjectIdentifier("1.2.643.2.2");
    /**
     * branch appends the given arcs to the root, so this one is the root followed by arc 9.
     */
    ASN1ObjectIdentifier oid9 = rootOid.branch("9");
    ASN1ObjectIdentifier oid10 = rootOid.branch("10");
    /**
     * A dotted argument appends two arcs at once: this constant is the root followed by 13 and 0,
     * i.e. 1.2.643.2.2.13.0.
     */
    ASN1ObjectIdentifier oid13Dot0 = rootOid.branch("13.0");
    ASN1ObjectIdentifier oid13Dot1 = rootOid.branch("13.1");
    ASN1ObjectIdentifier oid21 = rootOid.branch("21");
    ASN1ObjectIdentifier oid31Dot0 = rootOid.branch("31.0");
    ASN1ObjectIdentifier oid31Dot1 = rootOid.branch("31.1");
    ASN1ObjectIdentifier oid31Dot2 = rootOid.branch("31.2");
    ASN1ObjectIdentifier oid31Dot3 = rootOid.branch("31.3");
    ASN1ObjectIdentifier oid31Dot4 = rootOid.branch("31.4");
    ASN1ObjectIdentifier oid20 = rootOid.branch("20");
    ASN1ObjectIdentifier oid19 = rootOid.branch("19");
    ASN1ObjectIdentifier oid4 = rootOid.branch("4");
    ASN1ObjectIdentifier oid3 = rootOid.branch("3");
    ASN1ObjectIdentifier oid30Dot1 = rootOid.branch("30.1");
    ASN1ObjectIdentifier oid32Dot2 = rootOid.branch("32.2");
    ASN1ObjectIdentifier oid32Dot3 = rootOid.branch("32.3");
    ASN1ObjectIdentifier oid32Dot4 = rootOid.branch("32.4");
    ASN1ObjectIdentifier oid32Dot5 = rootOid.branch("32.5");
    ASN1ObjectIdentifier oid33Dot1 = rootOid.branch("33.1");
    ASN1ObjectIdentifier oid33Dot2 = rootOid.branch("33.2");
    ASN1ObjectIdentifier oid33Dot3 = rootOid.branch("33.3");
    ASN1ObjectIdentifier oid35Dot1 = rootOid.branch("35.1");
    ASN1ObjectIdentifier oid35Dot2 = rootOid.branch("35.2");
    ASN1ObjectIdentifier oid35Dot3 = rootOid.branch("35.3");
    ASN1ObjectIdentifier oid36Dot0 = rootOid.branch("36.0");
    ASN1ObjectIdentifier oid36Dot1 = rootOid.branch("36.1");
    ASN1ObjectIdentifier oid36Dot0Alt = rootOid.branch("36.0");
    ASN1ObjectIdentifier oid36Dot1Alt = rootOid.branch("36.1");
    /**
     * Constants are not in numeric order, so find one by name rather than by position.
     */
    ASN1ObjectIdentifier oid96 = rootOid.branch("96");
    ASN1ObjectIdentifier oid98 = rootOid.branch("98");
}
