package com.example.melrefen_uniapp;

/** The placeholder for generated resource identifiers in the project. */
public final class R {

  private R() {}
}
