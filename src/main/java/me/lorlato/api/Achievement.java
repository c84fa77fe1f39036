/*
 * Builds an achievement from a JSON object, holding its id and its completed and redeemed flags;
 * toString is the only place the completed flag is read.
 */
package me.lorlato.api;

import org.json.JSONObject;

/**
 * A class representing an achievement
 *
 */

public final class Achievement {

  public String  identifier;
  private boolean completed;
  public boolean redeemed;

  public Achievement(JSONObject json) {
    identifier = json.optString("id");
    completed = json.optBoolean("completed");
    redeemed = json.optBoolean("redeemed");
  }

  /** @hide */
  @Override
  public final String toString() {
    return String.format("[Achievement: identifier=%s completed=%s redeemed=%s]",
      this.identifier, this.completed, this.redeemed);
  }

}
