package com.selravan.sdk;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * Singleton that fans payment events out to every listener registered in the static list.
 */
public class SelravanPaymentEvents
{
   private static final SelravanPaymentEvents _self = new SelravanPaymentEvents();
   /**
    * Plain ArrayList: adding or removing a listener during a dispatch loop throws
    * ConcurrentModificationException, and access is not synchronized.
    */
   private static final ArrayList<SelravanPaymentEventListener> _listeners = new ArrayList<>();

   private SelravanPaymentEvents()
   {
   }

   public static void addEventListener(final SelravanPaymentEventListener listener)
   {
      // Duplicates are allowed, so the same listener added twice is called twice per event.
      _listeners.add(listener);
   }

   public static SelravanPaymentEvents getInstance()
   {
      return _self;
   }

   public static void removeEventListener(final SelravanPaymentEventListener listener)
   {
      // Removes only the first matching entry.
      _listeners.remove(listener);
   }

   public void onCancelPayment(final String paymentUUID)
   {
      // Listeners run in the order they were added; an exception from one stops the rest.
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

   public void onErrorFromGamePaymentHandlerServer(final String paymentInitializationErrorJson)
   {
      for (final SelravanPaymentEventListener listener : _listeners)
      {
         listener.onErrorFromGamePaymentHandlerServer(paymentInitializationErrorJson);
      }
   }

   public void onGenericPaymentFailure(final String errorCode, final String url)
   {
      for (final SelravanPaymentEventListener listener : _listeners)
      {
         listener.onGenericPaymentFailure(errorCode, url);
      }
   }

   public interface SelravanPaymentEventListener extends EventListener
   {
      void onCancelPayment(final String paymentUUID);

      void onCompletePayment(final String paymentUUID);

      void onErrorFromGamePaymentHandlerServer(final String paymentInitializationErrorJson);

      void onGenericPaymentFailure(final String errorCode, final String url);
   }
}
