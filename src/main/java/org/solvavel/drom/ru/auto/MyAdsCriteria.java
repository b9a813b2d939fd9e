/*
 * Search criteria for the user's own ads, reduced to one archive flag. The flag picks the URL and
 * the title, and it is stored as the text "true" or "false".
 */
package org.solvavel.drom.ru.auto;

import android.content.Context;

import org.solvavel.drom.ru.Criteria;

class MyAdsCriteria extends Criteria {
  private boolean archive = false;

  public MyAdsCriteria(boolean archive) {
    this.archive = archive;
  }

  @Override
  public String describe(Context ctx) {
    // Ignores the context and returns the same text as getTitle and getDescription.
    return getTitle();
  }

  /**
   * Round trip with serialize. Only the exact string "true" restores archive; any other string
   * means current ads.
   */
  @Override
  public void parse(String serialized) {
    // A null string throws NullPointerException here, because equals is called on it.
    archive = serialized.equals("true");
  }

  @Override
  public String getQuery() {
    // The archive flag chooses between the two "?my" listing URLs, and getTitle follows the same
    // flag.
    return (archive ? "http://auto.drom.ru/archive/all/?my" : "http://auto.drom.ru/all/?my");
  }

  @Override
  public String getCode() {
    return "auto";
  }

  @Override
  public String getTitle() {
    return (archive ? "Архив моих объявлений" : "Мои актуальные объявления");
  }

  @Override
  public String getDescription() {
    return getTitle();
  }

  @Override
  public String serialize() {
    // The output of serialize, fed back to parse, restores the same flag.
    return (archive ? "true" : "false");
  }

}
