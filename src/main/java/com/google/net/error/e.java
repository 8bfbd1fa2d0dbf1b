/*
 * Checked IOException with three constructors; the two that take a cause attach it through
 * initCause instead of through the superclass constructor.
 */
package com.google.net.error;

import java.io.IOException;

public final class e extends IOException {

  private static final long serialVersionUID = 1L;

  public e(String msg) {
    super(msg);
  }

  public e(String msg, Throwable cause) {
    super(msg);
    initCause(cause);
  }

  public e(Throwable cause) {
    initCause(cause);
  }
}
