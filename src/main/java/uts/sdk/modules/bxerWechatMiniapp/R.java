package uts.sdk.modules.bxerWechatMiniapp;

public final class R {
  private R() {}
}
