package com.jalvaro.laguonedirection;

final class Audio496465$18
  implements Runnable
{
  final Audio496465 outer;
  final AudioItem item;

  Audio496465$18(Audio496465 arg, AudioItem localAudioItem)
  {
    outer = arg;
    item = localAudioItem;
  }

  @Override
  public final void run()
  {
    // Runs when the file descriptor could not be read. It fills the same fields as the metadata
    // path, with every metadata field blank.
    outer.removeDialog(3);
    Audio496465.access$5300(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audio496465.access$5100(outer);
    outer.trackInfoReady = true;
    Audio496465.access$5500(outer);
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
