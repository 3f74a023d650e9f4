/*
 * Describes one channel: its id, content rating, flags, text fields and URLs, plus a search tag
 * string built from the title and group. isWatchable reduces the channel's rating to its highest
 * level bit and compares it with the parental-control value from Settings. toByteArray writes a
 * fixed set of fields in a fixed binary layout, and fromByteArray reads that same layout back into
 * this object.
 */
package com.nornenix.kmp.api.model;

import com.nornenix.kmp.Settings;
import com.nornenix.kmp.api.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Channel {

  private int _id;
  private int _contentRating;
  private boolean _adultContent;
  private boolean _hasTvGuide;
  private boolean _isFree;
  private boolean _isFreeSdMode;
  private String _group;
  private String _title;
  private String _alias;
  private String _logo;
  private String _logoBig;
  private String _type;
  private String _url;
  private String _vod_library_url;
  /**
   * Holds the title and the group joined by a space. The argument constructor, setTitle, setGroup
   * and fromByteArray all rebuild it. A null part is written as the text "null", so title "News"
   * with a null group gives "News null".
   */
  private String _tags;
  /**
   * Starts false and is never written by toByteArray, so the selection state is lost in a round
   * trip.
   */
  private boolean _selected;

  public Channel() {}

  // constructor
  public Channel(int id, int contentRating, boolean adultContent, boolean hasTvGuide,
      boolean isFree, boolean isFreeSdMode, String group, String title, String alias, String logo,
      String logoBig, String type, String url, String vod_library_url) {

    _id = id;
    _contentRating = contentRating;
    _adultContent = adultContent;
    _hasTvGuide = hasTvGuide;
    _isFree = isFree;
    _isFreeSdMode = isFreeSdMode;
    _group = group;
    _title = title;
    _alias = alias;
    _logo = logo;
    _logoBig = logoBig;
    _type = type;
    _url = url;
    _vod_library_url = vod_library_url;
    _tags = title + " " + group;
    _selected = false;
  }

  public int getId() {
    return _id;
  }

  public int getContentRating() {
    return _contentRating;
  }

  public boolean isAdultContent() {
    return _adultContent;
  }

  public boolean isHasTvGuide() {
    return _hasTvGuide;
  }

  public boolean isFree() {
    return _isFree;
  }

  public boolean isFreeSdMode() {
    return _isFreeSdMode;
  }

  public String getGroup() {
    return _group;
  }

  public String getTitle() {
    return _title;
  }

  public String getAlias() {
    return _alias;
  }

  public String getLogo() {
    return _logo;
  }

  public String getType() {
    return _type;
  }

  public String getUrl() {
    return _url;
  }

  public String getVodUrl() {
    return _vod_library_url;
  }

  public String getTags() {
    return _tags;
  }

  public boolean isVod() {
    // These checks ignore case, and a null type is neither vod nor vox.
    return _type != null && _type.equalsIgnoreCase("vod");
  }

  public boolean isVox() {
    return _type != null && _type.equalsIgnoreCase("vox");
  }

  public void setId(int id) {
    _id = id;
  }

  public void setContentRating(int contentRating) {
    _contentRating = contentRating;
  }

  public void setAdultContent(boolean adultContent) {
    _adultContent = adultContent;
  }

  public void setHasTvGuide(boolean hasTvGuide) {
    _hasTvGuide = hasTvGuide;
  }

  public void setFree(boolean isFree) {
    _isFree = isFree;
  }

  public void setFreeSdMode(boolean isFreeSdMode) {
    _isFreeSdMode = isFreeSdMode;
  }

  public void setGroup(String group) {
    _group = group;
    _tags = getTitle() + " " + group;
  }

  public void setTitle(String title) {
    _title = title;
    _tags = title + " " + getGroup();
  }

  public void setLogo(String logo) {
    _logo = logo;
  }

  public void setType(String type) {
    _type = type;
  }

  public void setUrl(String url) {
    _url = url;
  }

  public String getLogoBig() {
    return _logoBig;
  }

  public void setLogoBig(String _logoBig) {
    this._logoBig = _logoBig;
  }

  public boolean isSelected() {
    return _selected;
  }

  public void setSelected(boolean _selected) {
    this._selected = _selected;
  }

  public boolean isFake() {
    final String url = getUrl();

    // True only when the type is exactly "web", with the same case, and the URL is non-empty.
    return (getType().equals("web") && (url != null && url.length() > 0));

  }

  public boolean isWatchable() {
    boolean watchable = true;
    int contentRating = getBinaryContentRating(getContentRating());
    int settings = Settings.getInstance().getParentalControl().getAllowedContentRating();

    // If either value is 0 or -1, the check is skipped and the channel stays watchable.
    if (contentRating != 0 && settings != 0 && contentRating != -1 && settings != -1) {
      final int settingsLevel = (settings & 0x007f);
      final int contentLevel = (contentRating & 0x007f);
      final int settingsAttribute = (settings & 0xff00);
      final int contentAttribute = (contentRating & 0xff00);

      // The level uses the low 7 bits and the attributes use bits 8 to 15. The channel is blocked
      // when its level is higher or when any attribute bit is set on both sides. With settings
      // 0x0208, content 0x0104 passes, because 4 is at most 8 and no attribute bit is shared.
      // Content 0x0204 is blocked by the shared 0x0200 bit.
      if ((contentLevel > settingsLevel) || ((contentAttribute & settingsAttribute) != 0)) {
        watchable = false;
      }
    }

    return watchable;
  }

  // keeps the attribute bits and only the highest set level bit
  private int getBinaryContentRating(int contentRating) {
    int result = 0;

    if (contentRating > 0) {
      int level = (contentRating & 0x003f);
      boolean found = false;

      // Scans the level bits from 0x20 down to 0x01 and clears every bit below the first set one.
      // For 0x0116 the level 0x16 becomes 0x10, so the result is 0x0110. Bits 0x40, 0x80 and any
      // above 0xff00 are dropped, and zero or a negative input gives 0.
      for (int mask = 0x20; mask != 0; mask = mask >> 1) {
        if (found) {
          level = level & ~mask;
        } else {
          found = (mask & level) != 0;
        }
      }

      result = (0xff00 | level) & contentRating;
    }

    return result;
  }

  /**
   * Reads the exact field order written by toByteArray, so both methods must change together.
   * Alias, VOD URL, tags and the selected flag are not stored; tags is rebuilt from title and
   * group, and a string written for null comes back empty.
   * On short or bad data, fields read before the failure keep their new values, the rest keep
   * their old ones, and the error is only logged.
   */
  public void fromByteArray(byte[] data) {
    ByteArrayInputStream bin = new ByteArrayInputStream(data);
    DataInputStream din = new DataInputStream(bin);

    try {
      _id = din.readInt();
      _contentRating = din.readInt();
      _adultContent = din.readBoolean();
      _hasTvGuide = din.readBoolean();
      _isFree = din.readBoolean();
      _isFreeSdMode = din.readBoolean();
      _group = din.readUTF();
      _title = din.readUTF();
      _logo = din.readUTF();
      _logoBig = din.readUTF();
      _type = din.readUTF();
      _url = din.readUTF();
      _tags = _title + " " + _group;

      din.close();
    } catch (Exception e) {
      Log.d(e.getMessage());
    }
  }

  // from object to byte array
  public byte[] toByteArray() {
    // A null string is written as an empty one. writeUTF throws on text over 65535 encoded
    // bytes; the exception is logged, and only the bytes written before it are returned.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);

    try {
      // Layout: two 4-byte big-endian ints, four 1-byte booleans, then six strings, each as a
      // 2-byte length followed by modified UTF-8. With all strings empty this comes to 4+4+4+6*2 =
      // 24 bytes.
      dout.writeInt(_id);
      dout.writeInt(_contentRating);
      dout.writeBoolean(_adultContent);
      dout.writeBoolean(_hasTvGuide);
      dout.writeBoolean(_isFree);
      dout.writeBoolean(_isFreeSdMode);
      dout.writeUTF(_group != null ? _group : "");
      dout.writeUTF(_title != null ? _title : "");
      dout.writeUTF(_logo != null ? _logo : "");
      dout.writeUTF(_logoBig != null ? _logoBig : "");
      dout.writeUTF(_type != null ? _type : "");
      dout.writeUTF(_url != null ? _url : "");

      dout.close();

    } catch (Exception e) {
      Log.d(e.getMessage());
    }

    return bout.toByteArray();
  }

  @Override
  public String toString() {
    String type = getType();
    // A null or empty type prints as "default", giving for example 7: 'News' (default).
    if (type == null || type.length() <= 0) {
      type = "default";
    }

    return getId() + ": '" + getTitle() + "' (" + type + ")";
  }
}
