package uts.sdk.modules.contentFileExporter;

public final class R {
  private R() {}
}
