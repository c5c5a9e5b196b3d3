package com.syvirix.war.resources;

public final class R {


  private R() { // restricted access to "R"
  }



  public static final class string {



    public static final int no_record_tip = 0x7f0d00b1;



    public static final int start_permission_cancel_button = 0x7f0d00ba;



    public static final int start_permission_message = 0x7f0d00bb;



    public static final int start_permission_ok_button = 0x7f0d00bc;

    private string() { // restricted access to "R.string"
    }
  }
}
