/*
 * Handles a pick in the menu shown for one question on an ad card. It acts on the question id
 * fixed at construction.
 */
package org.solvavel.drom.ru.auto;

import android.content.DialogInterface;

class QaMenuListener implements DialogInterface.OnClickListener {

  private final AutoCardFragment fragment;
  /**
   * The question the menu was opened for, passed unchanged to whichever action is picked.
   */
  private final String questionId;

  public QaMenuListener(AutoCardFragment fragment, String questionId) {
    this.fragment = fragment;
    this.questionId = questionId;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Item 0 opens the answer dialog and item 1 deletes the question. Other indices do nothing.
    if (which == 1 ) {
      fragment.deleteQuestion(questionId);
    } else if (which == 0) {
      fragment.showAnswerDialog(questionId);
    }
  }

}
