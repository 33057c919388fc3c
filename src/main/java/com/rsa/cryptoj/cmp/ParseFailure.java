package com.rsa.cryptoj.cmp;

/** A configuration value could not be read. */
public class ParseFailure extends RuntimeException {
  public ParseFailure(String msg) {
    super(msg);
  }
}
