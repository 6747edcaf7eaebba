package com.prilatix;

public final class R {
  private R() {
  }

  public static final class layout {
      public static int launch_screen = 2131558478;

      private layout() {
    }
  }

  public static final class style {
      public static int SplashScreen_SplashAnimation = 2131952073;
      public static int SplashScreen_SplashTheme = 2131952074;
      public static int SplashViewTheme = 2131952075;

      private style() {
    }
  }
}
