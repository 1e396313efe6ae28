// Stands in for Cling's DIDLContent: jUPnP's DIDLContent.
package org.fourthline.cling.support.model;

public class DIDLContent extends org.jupnp.support.model.DIDLContent {
}
