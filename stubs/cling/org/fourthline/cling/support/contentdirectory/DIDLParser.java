// Stands in for Cling's DIDLParser: jUPnP's DIDLParser, whose generate(DIDLContent) writes DIDL-Lite XML.
package org.fourthline.cling.support.contentdirectory;

public class DIDLParser extends org.jupnp.support.contentdirectory.DIDLParser {
}
