package com.jalvaro.laguonedirection;

final class Audio496465$17
  implements MetadataListener
{
  final Audio496465 outer;
  final AudioItem item;

  Audio496465$17(Audio496465 arg, AudioItem localAudioItem)
  {
    outer = arg;
    item = localAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before the track fields are refilled.
    outer.removeDialog(3);
    Audio496465.access$5300(outer);
    outer.infoTitle = item.title;
    // Null metadata blanks the fields, so values left from a previous track are never shown.
    if (metadata != null)
    {
      outer.infoArtist = metadata.artist;
      outer.infoAlbum = metadata.album;
      outer.infoGenre = metadata.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    // The description always comes from the item, never from the metadata.
    outer.infoDescription = item.description;
    Audio496465.access$5100(outer);
    // All fields and the ready flag are set before showDialog(2) is called.
    outer.trackInfoReady = true;
    Audio496465.access$5500(outer);
    outer.showDialog(2);
    // The label records which path produced the track info.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
