/*
 * Fans payment outcomes out to registered listeners: callers register through the static add and
 * remove methods, and payment code fires events through the singleton from getInstance. Each
 * on-method loops over the one shared static list and calls the matching listener method in
 * registration order, on the calling thread, with the same arguments.
 */
package com.selravan.sdk;

import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelravanPaymentEvents
{
   private static final SelravanPaymentEvents _self = new SelravanPaymentEvents();
   /**
    * Copy-on-write: a listener added or removed during a dispatch loop takes effect from the
    * next event, and the loop goes on over the listeners it started with.
    */
   private static final CopyOnWriteArrayList<SelravanPaymentEventListener> _listeners = new CopyOnWriteArrayList<>();

   private SelravanPaymentEvents()
   {
   }

   /**
    * Duplicates are allowed, so a listener added twice is notified twice; remove drops only one
    * copy per call.
    */
   public static void addEventListener(final SelravanPaymentEventListener listener)
   {
      _listeners.add(listener);
   }

   public static SelravanPaymentEvents getInstance()
   {
      return _self;
   }

   public static void removeEventListener(final SelravanPaymentEventListener listener)
   {
      _listeners.remove(listener);
   }

   public void onCancelPayment(final String paymentUUID)
   {
      // An exception thrown by a listener leaves this loop, so listeners after it get no call for
      // this event.
      for (final SelravanPaymentEventListener listener : _listeners)
      {
         listener.onCancelPayment(paymentUUID);
      }
   }

   public void onCompletePayment(final String paymentUUID)
   {
      for (final SelravanPaymentEventListener listener : _listeners)
      {
         listener.onCompletePayment(paymentUUID);
      }
   }

   public void onErrorFromGamePaymentHandlerServer(final String paymentUUID)
   {
      for (final SelravanPaymentEventListener listener : _listeners)
      {
         listener.onErrorFromGamePaymentHandlerServer(paymentUUID);
      }
   }

   public void onGenericPaymentFailure(final String paymentUUID, final String errorMessage)
   {
      for (final SelravanPaymentEventListener listener : _listeners)
      {
         listener.onGenericPaymentFailure(paymentUUID, errorMessage);
      }
   }

   /**
    * Each method receives the payment's UUID string; only the generic failure also carries an
    * error message.
    */
   public interface SelravanPaymentEventListener extends EventListener
   {
      void onCancelPayment(final String paymentUUID);

      void onCompletePayment(final String paymentUUID);

      void onErrorFromGamePaymentHandlerServer(final String paymentUUID);

      void onGenericPaymentFailure(final String paymentUUID, final String errorMessage);
   }
}
