package com.daldelix.majiang3;

public final class BuildConfig {
  public static final String CUSTOMER_WECHAT = "example_contact01";
  public static final String DEFAULT_API_BASE_URL = "https://backend.example";
  public static final long MODEL_KEY_PART0 = 0L;
  public static final long MODEL_KEY_PART1 = 0L;
  public static final long MODEL_KEY_PART2 = 0L;
  public static final long MODEL_KEY_PART3 = 0L;
  public static final String YEARLY_PRICE_YUAN = "2980";
}
