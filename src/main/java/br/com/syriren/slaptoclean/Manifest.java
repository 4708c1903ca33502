package br.com.syriren.slaptoclean;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest {

  public final static class permission {

    /**
     * Permission name is prefixed with this package so it stays unique to the app.
     */
    public static final String C2D_MESSAGE = "br.com.syriren.slaptoclean.permission.C2D_MESSAGE";
  }
}
