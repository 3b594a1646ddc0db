package com.garvatix.ifx.wcf;

/**
 * An empty Cache_1 element: like CacheRequest it has no properties and no text, so it is written
 * as an empty element and reading it keeps nothing.
 */
public class NoData extends CacheRequest {

  public NoData ()
  {
  super();
  } 

  public NoData (Object obj, ExtendedSoapSerializationEnvelope envelope)
  {
  super(obj, envelope);
  }


}
