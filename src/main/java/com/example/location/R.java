package com.example.location;

/** The placeholder for generated resource identifiers in the project. */
public final class R {

  private R() {}

  /** The placeholder for drawable resource identifiers. */
  public static final class drawable {

    /** Resource identifier for navigation_empty_icon. */
    public static int navigation_empty_icon = 2131165470;
  }
}
