package com.bellalix.account;

import com.pusher.rest.Pusher;
import com.pusher.rest.data.Result;
import com.pusher.rest.marshaller.DataMarshaller;

/**
 * Sends RET updates to Pusher's HTTP API, with the settings held by Stats.
 */
public class PushSender {

  /** Sends data, already JSON, as the event on the channel; a failure is logged. */
  static void triggerPush(String channel, String event, String data) {
    try (Pusher pusher = new Pusher(Stats.pusherAppId, Stats.pusherKey, Stats.pusherSecret)) {
      if (Stats.pusherHost != null) {
        pusher.setHost(Stats.pusherHost);
      }
      pusher.setDataMarshaller(new DataMarshaller() {
        public String marshal(Object o) {
          return (String)o;
        }
      });
      Result result = pusher.trigger(channel, event, data);
      if (result.getStatus() != Result.Status.SUCCESS) {
        Logger.log("Push to " + channel + " failed: " + result.getStatus() + " " + result.getMessage());
      }
    } catch (Exception e) {
      Logger.log("Push to " + channel + " failed", e);
    }
  }
}
