package com.zalvono.domain;

/**
 * Base for objects with an integer id.
 */
public class Identifiable {
  public Integer id;
}
