package org.solvavel.drom.ru.auto;

import android.content.DialogInterface;

class ChoiceListener implements DialogInterface.OnClickListener {

  private final AutoCardFragment fragment;
  private final String query;

  public ChoiceListener(AutoCardFragment fragment, String query) {
    this.fragment = fragment;
    this.query = query;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Item 0 opens the answer dialog and item 1 deletes the question. Other indices do nothing.
    if (which == 1 ) {
      fragment.deleteQuestion(query);
    } else if (which == 0) {
      fragment.showAnswerDialog(query);
    }
  }

}
