package com.zalvono.domain;

/**
 * A bare id, as MyBatisTools.toIds gives them.
 */
public class Id {
  public Integer id;

  public Id(Integer id) {
    this.id = id;
  }
}
