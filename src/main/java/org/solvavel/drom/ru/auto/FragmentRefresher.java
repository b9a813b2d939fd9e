package org.solvavel.drom.ru.auto;

class FragmentRefresher implements Runnable {

  final AdLoadTask t;
  final AutoCardFragment frag;

  FragmentRefresher(AdLoadTask t, AutoCardFragment frag) {
    this.t = t;
    this.frag = frag;
  }

  @Override
  public void run() {
    // Set before updateQa so this refresh is drawn highlighted.
    frag.highlightQa = true;
    frag.updateQa();
  }
}
