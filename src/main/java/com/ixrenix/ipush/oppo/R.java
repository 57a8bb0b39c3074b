package com.ixrenix.ipush.oppo;

public final class R {

  private R() {
  }

  public static final class string {

    public static int system_default_channel = 0x7f100247;

    private string() {
    }
  }
}
