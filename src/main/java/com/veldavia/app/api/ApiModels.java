package com.veldavia.app.api;

/** JSON bodies exchanged with the backend (Gson, field names as the keys). */
public final class ApiModels {

  private ApiModels() {}

  public static final class TextRequest {
    public final String text;

    public TextRequest(String text) {
      this.text = text;
    }
  }

  public static final class JobCreated {
    public String jobId;
    public long pollAfterMs;
  }

  /** A line in both app languages. */
  public static final class Bilingual {
    public String bn;
    public String en;
  }

  public static final class MatchedClaim {
    public String claimBn;
    public String claimEn;
  }

  public static final class Result {
    /** "pending" until the job is done, then "done". */
    public String status;
    /** "fake", "real" or, when nothing decided it, "unverified". */
    public String verdict;
    public String engine;
    /** "text", "image" or "video". */
    public String kind;
    /** A fraction from 0 to 1, or null when the engine gives none. */
    public Double confidence;
    public Bilingual title;
    public Bilingual explanation;
    public MatchedClaim matchedClaim;

    public boolean isFinished() {
      return "done".equals(status);
    }

    public boolean isRed() {
      return "fake".equals(verdict);
    }
  }

  public static final class Health {
    public String status;
    public String version;
    public boolean mockMode;
  }
}
