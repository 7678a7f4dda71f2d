package com.evlevan.ahmed;

import android.os.Binder;

/**
 * The binder a bound service returns: a client in the same process gets the service back from it.
 */
public class ServiceBinder<T> extends Binder
{
  /**
   * Handed out as is, so callers act on the service itself.
   */
  private final T service;

  public ServiceBinder(T service)
  {
    this.service = service;
  }

  public T getService()
  {
    return service;
  }
}
