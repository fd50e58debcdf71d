package com.pelronix.sdk;

public final class R {
  private R() {}
}
