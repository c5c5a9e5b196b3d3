package com.syvirix.war;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
