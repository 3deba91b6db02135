package com.jalvaro.laguonedirection;

import android.widget.Toast;

final class Audio496465$19
  implements Runnable
{
  final Audio496465 outer;

  Audio496465$19(Audio496465 arg)
  {
    outer = arg;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is closed before the failure message; 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
