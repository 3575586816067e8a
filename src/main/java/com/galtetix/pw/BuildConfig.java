package com.galtetix.pw;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
