package no.melnebex.hseq.dns;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "no.melnebex.hseq.dns";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.2.3";
  public static final boolean MELNEBEX_DEBUG = false;
}
