/*
 * Holds the playback details for one channel: a high and a low stream, timeouts, guide and
 * interactive flags, and recording settings. The argument constructor stamps a start time in epoch
 * seconds. startRecording and stopRecording measure elapsed seconds from that time, moved back by
 * the forward offset, into a RecordingRequest. Only the latest request is kept.
 */
package com.nornenix.kmp.api.model;

public class ChannelInfo {

  private int _id;
  private ChannelStream _streamHigh;
  private ChannelStream _streamLow;
  private long _watchTimeout;
  private boolean _hasTvguide;
  private boolean _isInteractive;
  private int _startTimeout;
  private String _startTimeoutMessage;
  /**
   * Set only by the argument constructor. It stays 0 when the no-argument constructor is used.
   */
  private long _startTime;
  private boolean _isRecordable;
  private String _recordSlot;
  private long _minRecordTime;
  private RecordingRequest mRecordingRequest;
  /**
   * Seconds subtracted from the current time before a position is measured. It defaults to 0,
   * meaning no shift.
   */
  private long mForwardOffset = 0;

  public ChannelInfo() {}

  public ChannelInfo(int id, ChannelStream streamHigh, ChannelStream streamLow,
      long watchTimeout, boolean hasTvguide, boolean isInteractive, int startTimeout,
      String startTimeoutMessage, boolean isRecordable, String recordSlot, long minRecordTime) {
    this._id = id;
    this._streamHigh = streamHigh;
    this._streamLow = streamLow;
    setWatchTimeout(watchTimeout);
    this._hasTvguide = hasTvguide;
    this._isInteractive = isInteractive;
    this._startTimeout = startTimeout;
    this._startTimeoutMessage = startTimeoutMessage;
    _startTime = System.currentTimeMillis() / 1000;
    this._isRecordable = isRecordable;
    this._recordSlot = recordSlot;
    this._minRecordTime = minRecordTime;
  }

  public int getId() {
    return _id;
  }

  public void setId(int _id) {
    this._id = _id;
  }

  public ChannelStream getStreamHigh() {
    return _streamHigh;
  }

  public void setStreamHigh(ChannelStream _streamHigh) {
    this._streamHigh = _streamHigh;
  }

  public ChannelStream getStreamLow() {
    return _streamLow;
  }

  public void setStreamLow(ChannelStream _streamLow) {
    this._streamLow = _streamLow;
  }

  public long getWatchTimeout() {
    return _watchTimeout;
  }

  public void setWatchTimeout(long _watchTimeout) {
    // A negative timeout is stored as 0, so -5 becomes 0. The constructor also goes through this
    // setter.
    this._watchTimeout = _watchTimeout < 0 ? 0 : _watchTimeout;
  }

  public boolean isRecordable() {
    return _isRecordable;
  }

  public boolean isHasTvguide() {
    return _hasTvguide;
  }

  public void setHasTvguide(boolean _hasTvguide) {
    this._hasTvguide = _hasTvguide;
  }

  public boolean isInteractive() {
    return _isInteractive;
  }

  public void setInteractive(boolean _isInteractive) {
    this._isInteractive = _isInteractive;
  }

  public boolean isSeekable(String streamUrl) {
    // Seekable only when the URL contains the literal text "&sm=t"; a null or empty URL gives
    // false. The result depends only on the argument, not on this object's streams.
    return (streamUrl != null && streamUrl.length() > 0) ? streamUrl.contains("&sm=t") : false;
  }

  public boolean isLocal() {
    int timeout = getStartTimeout();
    String message = getStartTimeoutMessage();

    // True only when a positive start timeout comes with a non-empty message.
    return (timeout > 0 && message != null && message.length() > 0);
  }

  public int getStartTimeout() {
    return _startTimeout;
  }

  public void setStartTimeout(int _startTimeout) {
    this._startTimeout = _startTimeout;
  }

  public String getStartTimeoutMessage() {
    return _startTimeoutMessage;
  }

  public void setStartTimeoutMessage(String _startTimeoutMessage) {
    this._startTimeoutMessage = _startTimeoutMessage;
  }

  public long getStartTime() {
    return _startTime;
  }

  public void setForwardOffset(long offset) {
    mForwardOffset = offset;
  }

  public long getForwardOffset() {
    return mForwardOffset;
  }

  public void startRecording() {
    // A new request replaces any earlier one, so getLastRecording returns only the latest.
    // stopRecording before any start does nothing.
    mRecordingRequest = new RecordingRequest(_recordSlot, _minRecordTime);
    mRecordingRequest.setStartTime(getTimePosition());
  }

  public void stopRecording() {
    if (mRecordingRequest != null) {
      mRecordingRequest.setStopTime(getTimePosition());
    }
  }

  private long getTimePosition() {
    long nowTime = System.currentTimeMillis() / 1000;
    nowTime -= getForwardOffset();

    // Started at 1000 and now 1100 with offset 30, the position is 1100-30-1000 = 70. The abs
    // turns an offset larger than the elapsed time into a positive value too: offset 130 gives
    // |-30| = 30.
    return Math.abs(nowTime - _startTime);
  }

  public RecordingRequest getLastRecording() {
    return mRecordingRequest;
  }
}
