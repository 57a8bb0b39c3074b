package com.example.device_verify;

/** The placeholder for generated resource identifiers in the project. */
public final class R {

  private R() {}
}
