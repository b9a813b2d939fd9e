/*
 * Runnable that redraws the question-and-answer section of an AutoCardFragment when run.
 */
package org.solvavel.drom.ru.auto;

class QaRefresher implements Runnable {

  final AdLoadTask task;
  final AutoCardFragment frag;

  QaRefresher(AdLoadTask task, AutoCardFragment frag) {
    this.task = task;
    this.frag = frag;
  }

  @Override
  public void run() {
    // Set before updateQa so this refresh is drawn highlighted.
    frag.highlightQa = true;
    frag.updateQa();
  }
}
