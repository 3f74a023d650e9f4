/*
 * Keeps an ordered list of subscriptions with no repeats, using Subscription.equals, and totals
 * their prices with Joda-Money. The total's currency comes from the first subscription in the
 * list.
 */
package com.nornenix.kmp.api.model;

import com.nornenix.kmp.api.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;

public class Cart {
  private final List<Subscription> mSubscriptions = new ArrayList<>();

  public void reset() {
    mSubscriptions.clear();
  }

  public void addSubscription(Subscription subscription) {
    // The contains check keeps each subscription at most once, so adding an equal one again does
    // nothing.
    if (!mSubscriptions.contains(subscription)) {
      mSubscriptions.add(subscription);
    }
  }

  public void removeSubscription(Subscription subscription) {

    if (mSubscriptions.contains(subscription)) {
      mSubscriptions.remove(subscription);
    }
  }

  public boolean isSubscribed(Subscription subscription) {
    return subscription != null && mSubscriptions.contains(subscription);
  }

  public boolean isEmpty() {
    return mSubscriptions.isEmpty();
  }

  public Money getPrice() {
    Subscription anySub = null;

    try {
      if (!mSubscriptions.isEmpty()) {
        anySub = mSubscriptions.iterator().next();
      }
    } catch (Exception e) {
      Log.d("Cant get first value from cart!");
    }
    Money result;
    // An empty cart falls through to this branch and prices at zero US dollars.
    if (anySub == null) {
      Log.d("Cart price: return default price!");
      result = Money.of(CurrencyUnit.USD, 0.0);
    } else {
      // A price in a currency other than the first one makes plus throw. The catch below logs it
      // and leaves that price out, so 5 EUR followed by 3 USD totals 5 EUR.
      result = Money.zero(anySub.getPrice().getCurrencyUnit());
      for (Subscription sub : mSubscriptions) {
        try {
          if (sub != null)
            result = result.plus(sub.getPrice());// Joda doesn't support addition of Money objects
                                                 // with different currency
        } catch (Exception e) {
          Log.d("Cart get price: " + e.getMessage());
        }
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return mSubscriptions.toString();
  }
}
