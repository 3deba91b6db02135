package com.jalvaro.laguonedirection;

final class Audio496465$16
  implements TrackInfoTask.Listener
{
  final Audio496465 outer;
  final AudioItem item;

  Audio496465$16(Audio496465 arg, AudioItem localAudioItem)
  {
    outer = arg;
    item = localAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Passes the captured item along with the received info to the outer activity.
    Audio496465.access$3300(outer, item, trackInfo);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall through to the assignment. Every other code returns and leaves
    // statusMessage unchanged.
    switch (paramInt)
    {
      default:
        return;
      case -3:
      case -1:
    }
    outer.statusMessage = paramString;
  }
}
