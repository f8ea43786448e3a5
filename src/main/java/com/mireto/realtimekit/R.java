package com.mireto.realtimekit;

public final class R {
  private R() {}

  public static final class string {
    public static int blob_provider_authority = 2131951649;

    private string() {}
  }
}
