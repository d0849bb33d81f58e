/*
 * Checked exception that carries only a text message; XmlProcessMessage.parse throws it when a
 * required element is absent.
 */
package com.pridavex.orbitrack.api.orbiedge.event.msg;

public class XmlMessageException extends Exception {
  private static final long serialVersionUID = 1L;

  public XmlMessageException(String msg) {
    super(msg);
  }
}
