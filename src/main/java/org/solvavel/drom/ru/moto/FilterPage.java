/*
 * Search task for the moto section that loads results from a given URL.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.SearchTask;

public class FilterPage extends SearchTask {
    public FilterPage(String url) {
        super("moto", url);
    }
}
