package ru.zenrenix.www.media;

/**
 * The events that have a sound of their own (SoundManager.playEvent).
 */
public enum SoundEvents
{
  /**
   * A new value here also needs its own sound in SoundManager.playEvent.
   */
  Message, 
  InternalMessage, 
  CachedPacket, 
  Disconnect, 
  IncomingOrder, 
  FreeOrder, 
  RefuseOrder, 
  PrizeOrder,
  LoseLocation,
  NewLocation
}
