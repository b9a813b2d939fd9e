/*
 * Holds a brand's name and its raw list of models; toString returns the name.
 */
package org.solvavel.drom.ru.moto;

import java.util.ArrayList;
import java.util.List;

public class Brand
{
  public String name = null;
  public final List models = new ArrayList();

  @Override
  public String toString() {
    return this.name;
  }
}
